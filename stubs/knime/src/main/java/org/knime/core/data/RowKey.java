package org.knime.core.data;

/** Stand-in for KNIME's RowKey: the string ID of a row. */
public final class RowKey {

	private final String m_key;

	public RowKey(final String key) {
		if (key == null) {
			throw new NullPointerException("Row key must not be null.");
		}
		m_key = key;
	}

	/** The key "Row" + index, as KNIME numbers new rows. */
	public static RowKey createRowKey(final long index) {
		return new RowKey("Row" + index);
	}

	public String getString() {
		return m_key;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof RowKey && ((RowKey) o).m_key.equals(m_key);
	}

	@Override
	public int hashCode() {
		return m_key.hashCode();
	}

	@Override
	public String toString() {
		return m_key;
	}
}
