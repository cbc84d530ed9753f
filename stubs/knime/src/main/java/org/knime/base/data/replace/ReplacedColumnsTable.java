package org.knime.base.data.replace;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's ReplacedColumnsTable: here only the spec of a table with one column replaced. */
public final class ReplacedColumnsTable {

	private ReplacedColumnsTable() {
	}

	public static DataTableSpec createTableSpec(final DataTableSpec spec, final DataColumnSpec col, final int index) {
		DataColumnSpec[] cols = new DataColumnSpec[spec.getNumColumns()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = i == index ? col : spec.getColumnSpec(i);
		}
		return new DataTableSpec(cols);
	}
}
