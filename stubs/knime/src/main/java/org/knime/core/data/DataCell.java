package org.knime.core.data;

import java.io.Serializable;

/**
 * Stand-in for KNIME's DataCell: an immutable table cell. Its type is derived from the cell class; equality of
 * two cells of one class goes to {@link #equalsDataCell(DataCell)}, of different classes to
 * {@link #equalContent(DataValue)}.
 */
public abstract class DataCell implements DataValue, Serializable {

	private static final long serialVersionUID = 1L;

	public DataType getType() {
		return DataType.getType(getClass());
	}

	public boolean isMissing() {
		return false;
	}

	protected abstract boolean equalsDataCell(DataCell dc);

	protected boolean equalContent(final DataValue otherValue) {
		return false;
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof DataCell)) {
			return false;
		}
		DataCell c = (DataCell) o;
		if (isMissing() || c.isMissing()) {
			return isMissing() && c.isMissing();
		}
		return c.getClass() == getClass() ? equalsDataCell(c) : equalContent(c);
	}

	@Override
	public abstract int hashCode();

	@Override
	public abstract String toString();
}
