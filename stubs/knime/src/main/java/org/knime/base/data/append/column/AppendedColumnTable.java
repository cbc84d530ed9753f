package org.knime.base.data.append.column;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's AppendedColumnTable: here only the spec of a table with columns appended. */
public final class AppendedColumnTable {

	private AppendedColumnTable() {
	}

	public static DataTableSpec getTableSpec(final DataTableSpec spec, final DataColumnSpec... cols) {
		return new DataTableSpec(spec, new DataTableSpec(cols));
	}
}
