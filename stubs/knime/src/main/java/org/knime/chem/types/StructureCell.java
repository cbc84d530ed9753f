package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.StringValue;

/** Common part of the structure cells of this package: a text, compared as text. */
abstract class StructureCell extends DataCell implements StringValue {

	private static final long serialVersionUID = 1L;

	private final String m_value;

	StructureCell(final String value) {
		if (value == null) {
			throw new NullPointerException("Value must not be null.");
		}
		m_value = value;
	}

	@Override
	public String getStringValue() {
		return m_value;
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((StructureCell) dc).m_value.equals(m_value);
	}

	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	@Override
	public String toString() {
		return m_value;
	}
}
