package org.knime.core.node.defaultnodesettings;

import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's DialogComponent: a panel that edits one settings model in a node dialog. */
public abstract class DialogComponent {

	private final SettingsModel m_model;

	private final JPanel m_panel = new JPanel();

	private PortObjectSpec[] m_specs;

	protected DialogComponent(final SettingsModel model) {
		m_model = model;
		model.addChangeListener(e -> {
			updateComponent();
			setEnabledComponents(model.isEnabled());
		});
	}

	public final JPanel getComponentPanel() {
		return m_panel;
	}

	public final SettingsModel getModel() {
		return m_model;
	}

	/** The table spec of the given port from the last load, null if none. */
	protected final DataTableSpec getLastTableSpec(final int index) {
		return m_specs != null && index < m_specs.length && m_specs[index] instanceof DataTableSpec
				? (DataTableSpec) m_specs[index] : null;
	}

	public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		checkConfigurabilityBeforeLoad(specs);
		m_specs = specs;
		m_model.loadSettingsForDialog(settings, specs);
		updateComponent();
	}

	public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		validateSettingsBeforeSave();
		m_model.saveSettingsForModel(settings);
	}

	public void setEnabled(final boolean enabled) {
		m_model.setEnabled(enabled);
		setEnabledComponents(enabled);
	}

	/**
	 * Sets the tip only on the whole panel; in KNIME this method is abstract, and each component
	 * puts the tip on its own controls.
	 */
	public void setToolTipText(final String text) {
		m_panel.setToolTipText(text);
	}

	protected abstract void updateComponent();

	protected abstract void validateSettingsBeforeSave() throws InvalidSettingsException;

	protected abstract void checkConfigurabilityBeforeLoad(PortObjectSpec[] specs) throws NotConfigurableException;

	protected abstract void setEnabledComponents(boolean enabled);
}
