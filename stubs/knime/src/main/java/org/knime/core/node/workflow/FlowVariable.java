package org.knime.core.node.workflow;

/** Stand-in for KNIME's FlowVariable: a named value that flows along a workflow's connections. */
public final class FlowVariable {

	/** The value types. */
	public enum Type {
		STRING, DOUBLE, INTEGER
	}

	private final String m_name;

	private final String m_value;

	/** A string variable. */
	public FlowVariable(final String name, final String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public Type getType() {
		return Type.STRING;
	}

	public String getStringValue() {
		return m_value;
	}

	@Override
	public String toString() {
		return m_name + "=" + m_value;
	}
}
