/*
 * Creates the model and settings dialog of the standardizer node for KNIME; the node has a dialog
 * but no views.
 */
package jp.co.selnevio.cheminfo.jchem.standardizer;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/** 
 * <code>NodeFactory</code> for the "Standardizer" Node.
 * 
 *
 */
public final class StandardizerNodeFactory extends NodeFactory<StandardizerNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StandardizerNodeModel createNodeModel() {
		return new StandardizerNodeModel();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Matches createNodeView, which returns null because no view index is valid.
		return 0;
	}

	@Override
	public NodeView<StandardizerNodeModel> createNodeView(final int viewIndex,
			final StandardizerNodeModel nodeModel) {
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
		// Each call builds a new dialog with its own editor.
		return new StandardizerNodeDialog();
	}

}
