/*
 * Connects the MarvinSketch node to KNIME. The factory creates a MarvinSketchNodeModel for
 * execution and a MarvinSketchNodeDialog for configuration, and it declares no views.
 */
package jp.co.selnevio.cheminfo.marvin.marvinsketch;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MarvinSketch" node.
 * 
 */
public final class MarvinSketchNodeFactory extends
		NodeFactory<MarvinSketchNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MarvinSketchNodeModel createNodeModel() {
		return new MarvinSketchNodeModel();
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
	public NodeView<MarvinSketchNodeModel> createNodeView(final int viewIndex,
			final MarvinSketchNodeModel nodeModel) {
		// getNrNodeViews reports zero views, so no view index is valid and null is returned.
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
		// A new dialog instance is returned on each call, with its own sketch pane and output
		// options panel.
		return new MarvinSketchNodeDialog();
	}

}
