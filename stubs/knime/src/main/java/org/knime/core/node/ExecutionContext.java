package org.knime.core.node;

import java.util.concurrent.atomic.AtomicBoolean;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;

/** Stand-in for KNIME's ExecutionContext: a monitor that also makes the tables of a node. */
public class ExecutionContext extends ExecutionMonitor {

	public ExecutionContext() {
	}

	ExecutionContext(final AtomicBoolean canceled) {
		super(canceled);
	}

	public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
		return new BufferedDataContainer(spec);
	}

	public ExecutionContext createSubExecutionContext(final double fraction) {
		return new ExecutionContext(m_canceled);
	}

	/** The table whose rows are those of the input changed by the rearranger. */
	public BufferedDataTable createColumnRearrangeTable(final BufferedDataTable in, final ColumnRearranger rearranger,
			final ExecutionMonitor exec) throws CanceledExecutionException {
		BufferedDataContainer c = createDataContainer(rearranger.createSpec());
		long n = in.size();
		long i = 0;
		for (DataRow row : in) {
			exec.checkCanceled();
			c.addRowToTable(rearranger.apply(row));
			exec.setProgress(++i / (double) n);
		}
		c.close();
		return c.getTable();
	}
}
