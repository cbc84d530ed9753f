package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** Stand-in for KNIME's JoinedRow: the cells of two rows with the same key side by side. */
public class JoinedRow implements DataRow {

	private final DataRow m_left;

	private final DataRow m_right;

	public JoinedRow(final DataRow left, final DataRow right) {
		if (!left.getKey().equals(right.getKey())) {
			throw new IllegalArgumentException("Row keys differ: " + left.getKey() + " vs. " + right.getKey());
		}
		m_left = left;
		m_right = right;
	}

	@Override
	public RowKey getKey() {
		return m_left.getKey();
	}

	@Override
	public int getNumCells() {
		return m_left.getNumCells() + m_right.getNumCells();
	}

	@Override
	public DataCell getCell(final int index) {
		int n = m_left.getNumCells();
		return index < n ? m_left.getCell(index) : m_right.getCell(index - n);
	}
}
