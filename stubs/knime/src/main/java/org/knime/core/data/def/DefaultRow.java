package org.knime.core.data.def;

import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** Stand-in for KNIME's DefaultRow: a key and an array of cells. */
public class DefaultRow implements DataRow {

	private final RowKey m_key;

	private final DataCell[] m_cells;

	public DefaultRow(final RowKey key, final DataCell... cells) {
		if (key == null) {
			throw new NullPointerException("Row key must not be null.");
		}
		for (DataCell c : cells) {
			if (c == null) {
				throw new NullPointerException("Cell must not be null.");
			}
		}
		m_key = key;
		m_cells = cells.clone();
	}

	public DefaultRow(final String key, final DataCell... cells) {
		this(new RowKey(key), cells);
	}

	public DefaultRow(final RowKey key, final List<? extends DataCell> cells) {
		this(key, cells.toArray(new DataCell[0]));
	}

	/** A copy of the row's cells under a new key. */
	public DefaultRow(final RowKey key, final DataRow row) {
		this(key, toArray(row));
	}

	private static DataCell[] toArray(final DataRow row) {
		DataCell[] c = new DataCell[row.getNumCells()];
		for (int i = 0; i < c.length; i++) {
			c[i] = row.getCell(i);
		}
		return c;
	}

	@Override
	public RowKey getKey() {
		return m_key;
	}

	@Override
	public int getNumCells() {
		return m_cells.length;
	}

	@Override
	public DataCell getCell(final int index) {
		return m_cells[index];
	}

	@Override
	public String toString() {
		return m_key + ": " + java.util.Arrays.toString(m_cells);
	}
}
