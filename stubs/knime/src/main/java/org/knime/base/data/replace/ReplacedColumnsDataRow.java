/*
 * Wraps a row: getCell gives the new cell at the replaced index and delegates everything else to
 * the wrapped row.
 */
package org.knime.base.data.replace;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** Stand-in for KNIME's ReplacedColumnsDataRow: a row with the cell at one index replaced. */
public class ReplacedColumnsDataRow implements DataRow {

	private final DataRow m_row;

	private final DataCell m_cell;

	private final int m_index;

	public ReplacedColumnsDataRow(final DataRow row, final DataCell cell, final int index) {
		m_row = row;
		m_cell = cell;
		m_index = index;
	}

	@Override
	public RowKey getKey() {
		return m_row.getKey();
	}

	@Override
	public int getNumCells() {
		return m_row.getNumCells();
	}

	@Override
	public DataCell getCell(final int index) {
		return index == m_index ? m_cell : m_row.getCell(index);
	}
}
