package org.knime.base.node.preproc.filter.row;

import org.knime.base.node.preproc.filter.row.rowfilter.RowFilter;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.RowIterator;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;

/** Stand-in for KNIME's RowFilterIterator: the rows of a table the filter matches, cancellable. */
public class RowFilterIterator extends RowIterator {

	private final RowIterator m_it;

	private final ExecutionMonitor m_exec;

	public RowFilterIterator(final DataTable table, final RowFilter filter, final ExecutionMonitor exec) {
		m_it = new RowFilterTable(table, filter).iterator();
		m_exec = exec;
	}

	@Override
	public boolean hasNext() {
		return m_it.hasNext();
	}

	@Override
	public DataRow next() {
		try {
			m_exec.checkCanceled();
		} catch (CanceledExecutionException e) {
			throw new RuntimeCanceledExecutionException(e);
		}
		return m_it.next();
	}

	/** A cancellation thrown out of {@link #next()}; the cause is the CanceledExecutionException. */
	public static class RuntimeCanceledExecutionException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public RuntimeCanceledExecutionException(final CanceledExecutionException cause) {
			super(cause);
		}
	}
}
