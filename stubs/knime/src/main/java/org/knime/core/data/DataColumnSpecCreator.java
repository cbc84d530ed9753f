package org.knime.core.data;

/** Stand-in for KNIME's DataColumnSpecCreator. Names are trimmed and must not be empty, as in KNIME. */
public final class DataColumnSpecCreator {

	private String m_name;

	private DataType m_type;

	public DataColumnSpecCreator(final String name, final DataType type) {
		setName(name);
		setType(type);
	}

	/**
	 * Copies only name and type, unlike KNIME, which also copies domain and properties.
	 */
	public DataColumnSpecCreator(final DataColumnSpec spec) {
		this(spec.getName(), spec.getType());
	}

	public void setName(final String name) {
		String n = name.trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Column name must not be empty!");
		}
		m_name = n;
	}

	public void setType(final DataType type) {
		if (type == null) {
			throw new NullPointerException("Column type must not be null!");
		}
		m_type = type;
	}

	public DataColumnSpec createSpec() {
		return new DataColumnSpec(m_name, m_type);
	}
}
