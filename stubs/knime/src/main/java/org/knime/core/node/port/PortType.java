package org.knime.core.node.port;

/** Stand-in for KNIME's PortType: the class of the objects a port carries, optional or not. */
public final class PortType {

	private final Class<? extends PortObject> m_class;

	private final boolean m_optional;

	PortType(final Class<? extends PortObject> cl, final boolean optional) {
		m_class = cl;
		m_optional = optional;
	}

	public Class<? extends PortObject> getPortObjectClass() {
		return m_class;
	}

	public boolean isOptional() {
		return m_optional;
	}

	public String getName() {
		return m_class.getSimpleName();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof PortType && ((PortType) o).m_class == m_class && ((PortType) o).m_optional == m_optional;
	}

	@Override
	public int hashCode() {
		return m_class.hashCode() + (m_optional ? 1 : 0);
	}

	@Override
	public String toString() {
		return getName() + (m_optional ? " (optional)" : "");
	}
}
