package org.knime.base.node.preproc.filter.row;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.knime.base.node.preproc.filter.row.rowfilter.EndOfTableException;
import org.knime.base.node.preproc.filter.row.rowfilter.IncludeFromNowOn;
import org.knime.base.node.preproc.filter.row.rowfilter.RowFilter;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;

/** Stand-in for KNIME's RowFilterTable: a view of a table with the rows the filter matches. */
public class RowFilterTable implements DataTable {

	private final DataTable m_table;

	private final RowFilter m_filter;

	public RowFilterTable(final DataTable table, final RowFilter filter) {
		m_table = table;
		m_filter = filter;
	}

	@Override
	public DataTableSpec getDataTableSpec() {
		return m_table.getDataTableSpec();
	}

	@Override
	public RowIterator iterator() {
		final Iterator<DataRow> it = m_table.iterator();
		return new RowIterator() {
			private int m_index;

			private boolean m_all;

			private DataRow m_next = advance();

			private DataRow advance() {
				while (it.hasNext()) {
					DataRow r = it.next();
					try {
						if (m_all || m_filter.matches(r, m_index++)) {
							return r;
						}
					} catch (EndOfTableException e) {
						return null;
					} catch (IncludeFromNowOn e) {
						m_all = true;
						return r;
					}
				}
				return null;
			}

			@Override
			public boolean hasNext() {
				return m_next != null;
			}

			@Override
			public DataRow next() {
				if (m_next == null) {
					throw new NoSuchElementException();
				}
				DataRow r = m_next;
				m_next = advance();
				return r;
			}
		};
	}
}
