package org.knime.core.node;

/** Stand-in for KNIME's NodeFactory: creates a node's model, views and dialog. */
public abstract class NodeFactory<T extends NodeModel> {

	public abstract T createNodeModel();

	protected abstract int getNrNodeViews();

	public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

	public AbstractNodeView<T> createAbstractNodeView(final int viewIndex, final T nodeModel) {
		return createNodeView(viewIndex, nodeModel);
	}

	protected abstract boolean hasDialog();

	protected abstract NodeDialogPane createNodeDialogPane();
}
