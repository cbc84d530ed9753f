/*
 * Registers the molecule alignment node with KNIME. It creates an AlignmentNodeModel and an
 * AlignmentNodeDialog, and it declares no views.
 */
package jp.co.selnevio.cheminfo.jchem.alignment;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * {@link NodeFactory} implementation for molecule alignment.
 */
public final class AlignmentNodeFactory extends
		NodeFactory<AlignmentNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AlignmentNodeModel createNodeModel() {
		return new AlignmentNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<AlignmentNodeModel> createNodeView(final int viewIndex,
			final AlignmentNodeModel nodeModel) {
		// There are no views because getNrNodeViews returns 0, so no view index is ever valid and
		// null is returned.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new AlignmentNodeDialog();
	}

}
