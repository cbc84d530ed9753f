package org.knime.core.node;

/** Stand-in for KNIME's ExternalApplicationNodeView: a view that opens its own window in onOpen(title). */
public abstract class ExternalApplicationNodeView<T extends NodeModel> extends AbstractNodeView<T> {

	protected ExternalApplicationNodeView(final T nodeModel) {
		super(nodeModel);
	}

	protected abstract void onOpen(String title);

	protected abstract void onClose();

	@Override
	void callOpenView(final String title) {
		onOpen(title);
	}

	@Override
	void callCloseView() {
		onClose();
	}
}
