package org.knime.core.node.defaultnodesettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's SettingsModel: one setting shared by a node model and its dialog components. Validation
 * loads the settings into a clone.
 */
public abstract class SettingsModel {

	private final List<ChangeListener> m_listeners = new CopyOnWriteArrayList<>();

	private boolean m_enabled = true;

	public abstract String getConfigName();

	protected abstract SettingsModel createClone();

	protected abstract void loadSettingsForModel(NodeSettingsRO settings) throws InvalidSettingsException;

	protected abstract void saveSettingsForModel(NodeSettingsWO settings);

	/** Loads for a dialog: missing or broken entries keep the current value. */
	protected abstract void loadSettingsForDialog(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException;

	public final void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		loadSettingsForModel(settings);
	}

	public final void saveSettingsTo(final NodeSettingsWO settings) {
		saveSettingsForModel(settings);
	}

	/**
	 * Loads the settings into a throwaway clone, so this model keeps its values; KNIME instead
	 * calls an abstract validateSettingsForModel that each model implements.
	 */
	public final void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		createClone().loadSettingsForModel(settings);
	}

	@SuppressWarnings("unchecked")
	public final <T extends SettingsModel> T createCloneWithValidatedValue(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		SettingsModel c = createClone();
		c.loadSettingsForModel(settings);
		return (T) c;
	}

	public void addChangeListener(final ChangeListener l) {
		if (!m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}

	public void removeChangeListener(final ChangeListener l) {
		m_listeners.remove(l);
	}

	protected void notifyChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		m_listeners.forEach(l -> l.stateChanged(e));
	}

	public void setEnabled(final boolean enabled) {
		boolean changed = enabled != m_enabled;
		m_enabled = enabled;
		if (changed) {
			notifyChangeListeners();
		}
	}

	public boolean isEnabled() {
		return m_enabled;
	}
}
