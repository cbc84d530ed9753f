package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.CredentialsProvider;

/** Stand-in for KNIME's NodeDialogPane: the tabs of a node's settings dialog. */
public abstract class NodeDialogPane {

	private final JTabbedPane m_tabs = new JTabbedPane();

	private final JPanel m_panel = new JPanel(new BorderLayout());

	/** The flow variables the node sees, by name; the host fills it. */
	final Map<String, FlowVariable> m_flowVariables = new LinkedHashMap<>();
	CredentialsProvider m_credentials = new CredentialsProvider();

	protected NodeDialogPane() {
		m_panel.add(m_tabs);
	}

	public final JPanel getPanel() {
		return m_panel;
	}

	protected final void addTab(final String title, final Component comp) {
		addTab(title, comp, true);
	}

	protected final void addTab(final String title, final Component comp, final boolean wrapInScrollPane) {
		m_tabs.addTab(title, wrapInScrollPane ? new JScrollPane(comp) : comp);
	}

	protected final void removeTab(final String title) {
		int i = m_tabs.indexOfTab(title);
		if (i >= 0) {
			m_tabs.removeTabAt(i);
		}
	}

	/** Loads the settings for the given input specs; by default passes the table specs on. */
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		DataTableSpec[] t = new DataTableSpec[specs.length];
		for (int i = 0; i < t.length; i++) {
			t[i] = specs[i] instanceof DataTableSpec ? (DataTableSpec) specs[i] : null;
		}
		loadSettingsFrom(settings, t);
	}

	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		throw new NotConfigurableException("NodeDialogPane.loadSettingsFrom() implementation missing!");
	}

	protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

	/** The flow variables the node sees, by name. */
	public final Map<String, FlowVariable> getAvailableFlowVariables() {
		return Collections.unmodifiableMap(m_flowVariables);
	}

	/** A model of which flow variable controls the setting under key. */
	public final FlowVariableModel createFlowVariableModel(final String key, final FlowVariable.Type type) {
		return new FlowVariableModel(this, key, type);
	}

	/** The workflow credentials. */
	protected final CredentialsProvider getCredentialsProvider() {
		return m_credentials;
	}

	/** The names of the workflow credentials. */
	protected final java.util.Collection<String> getCredentialsNames() {
		return m_credentials.listNames();
	}

	public void onOpen() {
	}

	public void onClose() {
	}
}
