package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's SettingsModelFilterString: included and excluded column names, saved as a sub-config
 * with the string arrays InclList and ExclList and the flag keep_all_columns_selected.
 */
public class SettingsModelFilterString extends SettingsModel {

	private static final String INCL = "InclList";

	private static final String EXCL = "ExclList";

	private static final String KEEP_ALL = "keep_all_columns_selected";

	private final String m_key;

	private List<String> m_incl;

	private List<String> m_excl;

	private boolean m_keepAll;

	public SettingsModelFilterString(final String configName) {
		this(configName, new ArrayList<>(), new ArrayList<>());
	}

	public SettingsModelFilterString(final String configName, final String[] incl, final String[] excl) {
		this(configName, Arrays.asList(incl), Arrays.asList(excl));
	}

	public SettingsModelFilterString(final String configName, final Collection<String> incl,
			final Collection<String> excl) {
		this(configName, incl, excl, false);
	}

	public SettingsModelFilterString(final String configName, final Collection<String> incl,
			final Collection<String> excl, final boolean keepAll) {
		m_key = configName;
		m_incl = new ArrayList<>(incl);
		m_excl = new ArrayList<>(excl);
		m_keepAll = keepAll;
	}

	@Override
	public String getConfigName() {
		return m_key;
	}

	@Override
	protected SettingsModelFilterString createClone() {
		return new SettingsModelFilterString(m_key, m_incl, m_excl, m_keepAll);
	}

	public List<String> getIncludeList() {
		return List.copyOf(m_incl);
	}

	public List<String> getExcludeList() {
		return List.copyOf(m_excl);
	}

	public boolean isKeepAllSelected() {
		return m_keepAll;
	}

	public void setIncludeList(final Collection<String> incl) {
		setNewValues(incl, m_excl, m_keepAll);
	}

	public void setIncludeList(final String[] incl) {
		setIncludeList(Arrays.asList(incl));
	}

	public void setExcludeList(final Collection<String> excl) {
		setNewValues(m_incl, excl, m_keepAll);
	}

	public void setExcludeList(final String[] excl) {
		setExcludeList(Arrays.asList(excl));
	}

	public void setNewValues(final Collection<String> incl, final Collection<String> excl, final boolean keepAll) {
		m_incl = new ArrayList<>(incl);
		m_excl = new ArrayList<>(excl);
		m_keepAll = keepAll;
		notifyChangeListeners();
	}

	@Override
	protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
		ConfigRO c = settings.getConfig(m_key);
		setNewValues(Arrays.asList(c.getStringArray(INCL)), Arrays.asList(c.getStringArray(EXCL)), c.getBoolean(
				KEEP_ALL, false));
	}

	@Override
	protected void saveSettingsForModel(final NodeSettingsWO settings) {
		ConfigWO c = settings.addConfig(m_key);
		c.addStringArray(INCL, m_incl.toArray(new String[0]));
		c.addStringArray(EXCL, m_excl.toArray(new String[0]));
		c.addBoolean(KEEP_ALL, m_keepAll);
	}

	@Override
	protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
		try {
			loadSettingsForModel(settings);
		} catch (InvalidSettingsException e) {
			// keep the current lists
		}
	}
}
