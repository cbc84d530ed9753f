/*
 * Creates the node model and its configuration dialog for the multi-file PDB importer. The node
 * has a dialog but no views.
 */
package jp.co.selnevio.cheminfo.jchem.multiplepdbimporter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Node factory for the MultiplePdbImporter node.
 */
public final class MultiplePdbImporterNodeFactory extends NodeFactory<MultiplePdbImporterNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MultiplePdbImporterNodeModel createNodeModel() {
		return new MultiplePdbImporterNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Zero views are declared, which is why createNodeView returns null.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<MultiplePdbImporterNodeModel> createNodeView(final int viewIndex,
			final MultiplePdbImporterNodeModel nodeModel) {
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
		return new MultiplePdbImporterNodeDialog();
	}
}
