package org.knime.core.node.port.flowvariable;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

/**
 * Stand-in for KNIME's FlowVariablePortObject: a connection that carries only flow variables. The
 * host gives such a port its variables from the var:NAME=VALUE arguments.
 */
public final class FlowVariablePortObject implements PortObject {

	public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(FlowVariablePortObject.class);

	public static final FlowVariablePortObject INSTANCE = new FlowVariablePortObject();

	private FlowVariablePortObject() {
	}

	@Override
	public String getSummary() {
		return "Variables connection";
	}

	@Override
	public PortObjectSpec getSpec() {
		return FlowVariablePortObjectSpec.INSTANCE;
	}

	@Override
	public JComponent[] getViews() {
		return new JComponent[0];
	}
}
