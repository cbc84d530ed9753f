package jp.co.selnevio.cheminfo.jchem.variablemolimporter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the node which imports molecules from the
 * files named by the selected flow variable.
 *
 */
public final class VariableMolImporterNodeFactory
extends NodeFactory<VariableMolImporterNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VariableMolImporterNodeModel createNodeModel() {
		return new VariableMolImporterNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// With zero views, createNodeView is never given a valid index, which is why it returns
		// null.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<VariableMolImporterNodeModel> createNodeView(final int viewIndex,
			final VariableMolImporterNodeModel nodeModel) {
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
		// A new dialog is built on each call. Its contents come only from loadSettingsFrom.
		return new VariableMolImporterNodeDialog();
	}

}
