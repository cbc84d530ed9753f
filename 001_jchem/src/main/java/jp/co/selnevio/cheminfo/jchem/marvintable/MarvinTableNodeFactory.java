/*
 * Creates the Marvin table node's model and its one view; the node has no settings dialog.
 */
package jp.co.selnevio.cheminfo.jchem.marvintable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MarvinTable" Node.
 * 
 * 
 */
public final class MarvinTableNodeFactory extends
		NodeFactory<MarvinTableNodeModel> {

	@Override
	public MarvinTableNodeModel createNodeModel() {
		return new MarvinTableNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	@Override
	public NodeView<MarvinTableNodeModel> createNodeView(final int viewIndex,
			final MarvinTableNodeModel nodeModel) {
		return new MarvinTableNodeView(nodeModel);
	}

	@Override
	public boolean hasDialog() {
		return false;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
        // hasDialog returns false, so this is not expected to be called; if it is, it throws
        // InternalError.
        throw new InternalError();
	}
}
