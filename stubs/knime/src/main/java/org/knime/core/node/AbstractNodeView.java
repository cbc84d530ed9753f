package org.knime.core.node;

/** Stand-in for KNIME's AbstractNodeView: a view of a model, told about its changes; closed by closeView(). */
public abstract class AbstractNodeView<T extends NodeModel> {

	private final T m_model;

	Runnable m_onClosed;

	protected AbstractNodeView(final T nodeModel) {
		m_model = nodeModel;
	}

	protected T getNodeModel() {
		return m_model;
	}

	protected abstract void modelChanged();

	/** Called with the argument of the model's notifyViews; by default calls modelChanged(). */
	protected void updateModel(final Object arg) {
		modelChanged();
	}

	abstract void callOpenView(String title);

	abstract void callCloseView();

	/** Shows the view: tells it the model's state, then opens it. */
	public final void openView(final String title) {
		m_model.m_views.add(this);
		modelChanged();
		callOpenView(title);
	}

	public final void closeView() {
		if (m_model.m_views.remove(this)) {
			callCloseView();
			if (m_onClosed != null) {
				m_onClosed.run();
			}
		}
	}
}
