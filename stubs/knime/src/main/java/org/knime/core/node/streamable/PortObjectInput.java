package org.knime.core.node.streamable;

import org.knime.core.node.port.PortObject;

/** Stand-in for KNIME's PortObjectInput: a whole port object as input of a streamed node. */
public class PortObjectInput implements PortInput {

	private final PortObject m_object;

	public PortObjectInput(final PortObject object) {
		m_object = object;
	}

	public PortObject getPortObject() {
		return m_object;
	}
}
