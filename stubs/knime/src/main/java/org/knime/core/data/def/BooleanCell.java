package org.knime.core.data.def;

import org.knime.core.data.BooleanValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;

/** Stand-in for KNIME's BooleanCell: the two cells TRUE and FALSE, also numbers 1 and 0. */
public final class BooleanCell extends DataCell implements BooleanValue, IntValue, LongValue, DoubleValue {

	private static final long serialVersionUID = 1L;

	public static final DataType TYPE = DataType.getType(BooleanCell.class);

	public static final BooleanCell TRUE = new BooleanCell(true);

	public static final BooleanCell FALSE = new BooleanCell(false);

	private final boolean m_b;

	private BooleanCell(final boolean b) {
		m_b = b;
	}

	@Override
	public boolean getBooleanValue() {
		return m_b;
	}

	@Override
	public int getIntValue() {
		return m_b ? 1 : 0;
	}

	@Override
	public long getLongValue() {
		return getIntValue();
	}

	@Override
	public double getDoubleValue() {
		return getIntValue();
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((BooleanCell) dc).m_b == m_b;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(m_b);
	}

	@Override
	public String toString() {
		return Boolean.toString(m_b);
	}

	private Object readResolve() {
		return m_b ? TRUE : FALSE;
	}

	/** Stand-in for KNIME's BooleanCellFactory. */
	public static final class BooleanCellFactory {

		private BooleanCellFactory() {
		}

		public static BooleanCell create(final boolean b) {
			return b ? TRUE : FALSE;
		}
	}
}
