/*
 * Ties the node together by creating its model, one view over that model, and its settings dialog.
 */
package jp.co.selnevio.cheminfo.marvin.marvinview;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Marvin view" Node.
 * 
 */
public final class MarvinViewNodeFactory extends NodeFactory<MarvinViewNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MarvinViewNodeModel createNodeModel() {
		return new MarvinViewNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 1;
	}
	
	@Override
	public NodeView<MarvinViewNodeModel> createNodeView(final int viewIndex,
			final MarvinViewNodeModel nodeModel) {
		// Only one view exists, so the view index is not consulted and each view is bound to the
		// given model.
		return new MarvinViewNodeView(nodeModel);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new MarvinViewNodeDialog();
	}

}
