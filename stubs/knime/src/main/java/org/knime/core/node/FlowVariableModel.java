package org.knime.core.node;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.workflow.FlowVariable;

/**
 * Stand-in for KNIME's FlowVariableModel: which flow variable, if any, controls one setting of a dialog. A
 * {@link FlowVariableModelButton} chooses it from the dialog's available variables.
 */
public class FlowVariableModel {

	private final NodeDialogPane m_pane;

	private final String m_key;

	private final FlowVariable.Type m_type;

	private final List<ChangeListener> m_listeners = new CopyOnWriteArrayList<>();

	private String m_variable;

	FlowVariableModel(final NodeDialogPane pane, final String key, final FlowVariable.Type type) {
		m_pane = pane;
		m_key = key;
		m_type = type;
	}

	public String[] getKeys() {
		return new String[] {m_key};
	}

	public FlowVariable.Type getType() {
		return m_type;
	}

	public String getInputVariableName() {
		return m_variable;
	}

	/** Sets the controlling variable (null: none) and tells the listeners. */
	public void setInputVariableName(final String name) {
		m_variable = name;
		for (ChangeListener l : m_listeners) {
			l.stateChanged(new ChangeEvent(this));
		}
	}

	public boolean isVariableReplacementEnabled() {
		return m_variable != null;
	}

	/** The controlling variable as the dialog sees it, empty if none is chosen or it is not available. */
	public Optional<FlowVariable> getVariableValue() {
		return Optional.ofNullable(m_variable == null ? null : m_pane.getAvailableFlowVariables().get(m_variable));
	}

	public void addChangeListener(final ChangeListener l) {
		m_listeners.add(l);
	}

	public void removeChangeListener(final ChangeListener l) {
		m_listeners.remove(l);
	}

	NodeDialogPane getPane() {
		return m_pane;
	}
}
