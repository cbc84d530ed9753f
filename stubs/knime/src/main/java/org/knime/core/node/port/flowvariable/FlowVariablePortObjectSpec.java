package org.knime.core.node.port.flowvariable;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's FlowVariablePortObjectSpec: the spec of a flow variable connection. */
public final class FlowVariablePortObjectSpec implements PortObjectSpec {

	public static final FlowVariablePortObjectSpec INSTANCE = new FlowVariablePortObjectSpec();

	private FlowVariablePortObjectSpec() {
	}

	@Override
	public JComponent[] getViews() {
		return new JComponent[0];
	}
}
