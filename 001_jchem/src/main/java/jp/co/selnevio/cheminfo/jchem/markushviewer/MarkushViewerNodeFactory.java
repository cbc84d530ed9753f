/*
 * Creates the Markush viewer node's model, its settings dialog and one view. The view comes from
 * createAbstractNodeView, which wraps the given model in a new MarkushViewerNodeView.
 */
package jp.co.selnevio.cheminfo.jchem.markushviewer;

import org.knime.core.node.AbstractNodeView;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MarkushViewer" Node.
 * 
 * 
 */
public final class MarkushViewerNodeFactory extends
		NodeFactory<MarkushViewerNodeModel> {

	@Override
	public MarkushViewerNodeModel createNodeModel() {
		return new MarkushViewerNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 1;
	}

	@SuppressWarnings("unused")
	@Override
	public NodeView<MarkushViewerNodeModel> createNodeView(final int viewIndex,
			final MarkushViewerNodeModel nodeModel) {
		return null;
	}

	@Override
	public AbstractNodeView<MarkushViewerNodeModel> createAbstractNodeView(
			final int viewIndex, final MarkushViewerNodeModel nodeModel) {
		// viewIndex is not consulted, since getNrNodeViews reports a single view.
		return new MarkushViewerNodeView(nodeModel);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new MarkushViewerNodeDialog();
	}
}
