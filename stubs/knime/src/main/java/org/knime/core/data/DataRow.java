package org.knime.core.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stand-in for KNIME's DataRow: a row key and a fixed number of cells. */
public interface DataRow extends Iterable<DataCell> {

	RowKey getKey();

	int getNumCells();

	DataCell getCell(int index);

	@Override
	default Iterator<DataCell> iterator() {
		return new Iterator<DataCell>() {
			private int m_i;

			@Override
			public boolean hasNext() {
				return m_i < getNumCells();
			}

			@Override
			public DataCell next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getCell(m_i++);
			}
		};
	}
}
