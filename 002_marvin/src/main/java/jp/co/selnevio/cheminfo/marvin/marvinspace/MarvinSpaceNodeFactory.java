/*
 * Wires the MarvinSpace node together by creating its model, its configuration dialog and its
 * single view. The view is an external window, so it is supplied through createAbstractNodeView,
 * and createNodeView returns null.
 */
package jp.co.selnevio.cheminfo.marvin.marvinspace;

import org.knime.core.node.AbstractNodeView;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * The factory for MarvinSpace node.
 * 
 */
public final class MarvinSpaceNodeFactory extends
		NodeFactory<MarvinSpaceNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MarvinSpaceNodeModel createNodeModel() {
		return new MarvinSpaceNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<MarvinSpaceNodeModel> createNodeView(final int viewIndex,
			final MarvinSpaceNodeModel nodeModel) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractNodeView<MarvinSpaceNodeModel> createAbstractNodeView(
			final int viewIndex, final MarvinSpaceNodeModel nodeModel) {
		// Each call builds a new external-window view bound to the given model; viewIndex is not
		// used because there is only one view.
		return new MarvinSpaceNodeView(nodeModel);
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
		return new MarvinSpaceNodeDialog();
	}

}
