package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's SettingsModelString: a string setting, saved as a string entry under its key. */
public class SettingsModelString extends SettingsModel {

	private final String m_key;

	private String m_value;

	public SettingsModelString(final String configName, final String defaultValue) {
		if (configName == null || configName.isEmpty()) {
			throw new IllegalArgumentException("The configName must be a non-empty string");
		}
		m_key = configName;
		m_value = defaultValue;
	}

	@Override
	public String getConfigName() {
		return m_key;
	}

	@Override
	protected SettingsModelString createClone() {
		return new SettingsModelString(m_key, m_value);
	}

	public String getStringValue() {
		return m_value;
	}

	public void setStringValue(final String value) {
		boolean changed = !Objects.equals(value, m_value);
		m_value = value;
		if (changed) {
			notifyChangeListeners();
		}
	}

	@Override
	protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
		setStringValue(settings.getString(m_key));
	}

	@Override
	protected void saveSettingsForModel(final NodeSettingsWO settings) {
		settings.addString(m_key, m_value);
	}

	@Override
	protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
		setStringValue(settings.getString(m_key, m_value));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " ('" + m_key + "')";
	}
}
