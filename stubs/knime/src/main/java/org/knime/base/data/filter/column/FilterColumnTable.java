package org.knime.base.data.filter.column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's FilterColumnTable: here only the spec of a table with some columns kept or left out. */
public final class FilterColumnTable {

	private FilterColumnTable() {
	}

	/**
	 * @param spec a table spec
	 * @param include true to keep only the given columns, false to leave them out
	 * @param columns column indexes
	 * @return the filtered spec, columns in their order in spec
	 */
	public static DataTableSpec createFilterTableSpec(final DataTableSpec spec, final boolean include,
			final int... columns) {
		List<DataColumnSpec> kept = new ArrayList<>();
		for (int i = 0; i < spec.getNumColumns(); i++) {
			final int index = i;
			if (Arrays.stream(columns).anyMatch(c -> c == index) == include) {
				kept.add(spec.getColumnSpec(i));
			}
		}
		return new DataTableSpec(kept.toArray(new DataColumnSpec[0]));
	}
}
