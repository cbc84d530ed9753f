package org.knime.core.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/**
 * Stand-in for KNIME's BufferedDataContainer: collects rows into a table. Like KNIME it refuses rows whose cell
 * count differs from the spec and duplicate row keys.
 */
public class BufferedDataContainer {

	private final DataTableSpec m_spec;

	/**
	 * Every added row stays in this list in memory, and the table built by close() uses the same
	 * list; KNIME's container can instead write rows to disk when memory runs short.
	 */
	private final List<DataRow> m_rows = new ArrayList<>();

	private final Set<Object> m_keys = new HashSet<>();

	private BufferedDataTable m_table;

	BufferedDataContainer(final DataTableSpec spec) {
		m_spec = spec;
	}

	public void addRowToTable(final DataRow row) {
		if (m_table != null) {
			throw new IllegalStateException("Container is closed.");
		}
		if (row.getNumCells() != m_spec.getNumColumns()) {
			throw new IllegalArgumentException("Cell count in row \"" + row.getKey() + "\" is not equal to length "
					+ "of column names array: " + row.getNumCells() + " vs. " + m_spec.getNumColumns());
		}
		if (!m_keys.add(row.getKey())) {
			throw new IllegalArgumentException("Encountered duplicate row ID \"" + row.getKey() + "\"");
		}
		m_rows.add(row);
	}

	public DataTableSpec getTableSpec() {
		return m_spec;
	}

	public long size() {
		return m_rows.size();
	}

	public void close() {
		if (m_table == null) {
			m_table = new BufferedDataTable(m_spec, m_rows);
		}
	}

	public BufferedDataTable getTable() {
		if (m_table == null) {
			throw new IllegalStateException("Cannot get table: container is not closed.");
		}
		return m_table;
	}
}
