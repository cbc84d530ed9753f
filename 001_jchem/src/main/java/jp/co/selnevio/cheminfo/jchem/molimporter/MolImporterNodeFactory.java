/*
 * Creates the importer's node model, with or without a creation context, and its settings dialog.
 * It reports zero views and returns null from createNodeView, while hasDialog is true and every
 * createNodeDialogPane call builds a fresh MolImporterNodeDialog.
 */
package jp.co.selnevio.cheminfo.jchem.molimporter;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MolImporter" Node. Reads compounds from
 * structure files.
 * 
 */
public final class MolImporterNodeFactory extends
		ContextAwareNodeFactory<MolImporterNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MolImporterNodeModel createNodeModel() {
		return new MolImporterNodeModel();
	}

	@Override
	public MolImporterNodeModel createNodeModel(NodeCreationContext context) {
		// Hands the creation context straight to the model's context constructor.
		return new MolImporterNodeModel(context);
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
	public NodeView<MolImporterNodeModel> createNodeView(final int viewIndex,
			final MolImporterNodeModel nodeModel) {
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
		return new MolImporterNodeDialog();
	}

}
