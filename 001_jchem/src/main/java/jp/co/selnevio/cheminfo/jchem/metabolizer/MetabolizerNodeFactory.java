/*
 * Connects the metabolizer node to KNIME. It creates a new MetabolizerNodeModel for each node and
 * a new MetabolizerNodeDialog for each dialog request. It declares zero views, which is why
 * createNodeView returns null.
 */
package jp.co.selnevio.cheminfo.jchem.metabolizer;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Metabolizer" Node.
 */
public final class MetabolizerNodeFactory extends NodeFactory<MetabolizerNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MetabolizerNodeModel createNodeModel() {
		return new MetabolizerNodeModel();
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
	public NodeView<MetabolizerNodeModel> createNodeView(final int viewIndex, final MetabolizerNodeModel nodeModel) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog() {
		// Must stay true for the framework to request the dialog from createNodeDialogPane.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new MetabolizerNodeDialog();
	}

}
