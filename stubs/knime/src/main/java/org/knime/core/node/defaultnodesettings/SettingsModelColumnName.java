package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's SettingsModelColumnName: a column name or the row ID, saved as a sub-config under its key
 * with the entries "columnName" and "useRowID". The string value is null while the row ID is chosen.
 */
public class SettingsModelColumnName extends SettingsModelString {

	private boolean m_useRowID;

	public SettingsModelColumnName(final String configName, final String defaultValue) {
		super(configName, defaultValue);
	}

	public boolean useRowID() {
		return m_useRowID;
	}

	public void setSelection(final String columnName, final boolean useRowID) {
		m_useRowID = useRowID;
		setStringValue(useRowID ? null : columnName);
	}

	@Override
	protected SettingsModelColumnName createClone() {
		SettingsModelColumnName c = new SettingsModelColumnName(getConfigName(), getStringValue());
		c.m_useRowID = m_useRowID;
		return c;
	}

	@Override
	protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
		NodeSettingsRO s = settings.getNodeSettings(getConfigName());
		setSelection(s.getString("columnName"), s.getBoolean("useRowID"));
	}

	@Override
	protected void saveSettingsForModel(final NodeSettingsWO settings) {
		NodeSettingsWO s = settings.addNodeSettings(getConfigName());
		s.addString("columnName", getStringValue());
		s.addBoolean("useRowID", m_useRowID);
	}

	@Override
	protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
		try {
			loadSettingsForModel(settings);
		} catch (InvalidSettingsException e) {
			// keeps the current selection
		}
	}
}
