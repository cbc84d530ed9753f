package org.knime.core.node;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's DataAwareNodeDialogPane: a dialog that can load its settings with the input data. */
public abstract class DataAwareNodeDialogPane extends NodeDialogPane {

	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObject[] input)
			throws NotConfigurableException {
		BufferedDataTable[] t = new BufferedDataTable[input.length];
		for (int i = 0; i < t.length; i++) {
			t[i] = input[i] instanceof BufferedDataTable ? (BufferedDataTable) input[i] : null;
		}
		loadSettingsFrom(settings, t);
	}

	/** By default loads with the specs of the tables. */
	protected void loadSettingsFrom(final NodeSettingsRO settings, final BufferedDataTable[] input)
			throws NotConfigurableException {
		PortObjectSpec[] specs = new PortObjectSpec[input.length];
		for (int i = 0; i < specs.length; i++) {
			specs[i] = input[i] == null ? null : input[i].getDataTableSpec();
		}
		loadSettingsFrom(settings, specs);
	}
}
