package org.knime.core.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.knime.core.data.property.ColorAttr;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's DataTableSpec: the ordered columns of a table; names must be unique. */
public final class DataTableSpec implements PortObjectSpec, Iterable<DataColumnSpec> {

	private final String m_name;

	private final DataColumnSpec[] m_cols;

	private final Map<String, Integer> m_index = new HashMap<>();

	public DataTableSpec(final DataColumnSpec... cols) {
		this("default", cols);
	}

	public DataTableSpec(final String name, final DataColumnSpec... cols) {
		m_name = name;
		m_cols = cols.clone();
		for (int i = 0; i < cols.length; i++) {
			if (m_index.put(cols[i].getName(), i) != null) {
				throw new IllegalArgumentException("Duplicate column name \"" + cols[i].getName() + "\"");
			}
		}
	}

	/** The columns of both specs, first the one then the other. */
	public DataTableSpec(final DataTableSpec spec1, final DataTableSpec spec2) {
		this(concat(spec1.m_cols, spec2.m_cols));
	}

	private static DataColumnSpec[] concat(final DataColumnSpec[] a, final DataColumnSpec[] b) {
		DataColumnSpec[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public String getName() {
		return m_name;
	}

	public int getNumColumns() {
		return m_cols.length;
	}

	public DataColumnSpec getColumnSpec(final int index) {
		return m_cols[index];
	}

	public DataColumnSpec getColumnSpec(final String name) {
		int i = findColumnIndex(name);
		return i < 0 ? null : m_cols[i];
	}

	public int findColumnIndex(final String name) {
		Integer i = m_index.get(name);
		return i == null ? -1 : i;
	}

	public boolean containsName(final String name) {
		return m_index.containsKey(name);
	}

	/** The name, or the name with " (#i)" appended for the first i that is not a column of the spec. */
	/** Whether a column's type is compatible with the value class. */
	public boolean containsCompatibleType(final Class<? extends DataValue> valueClass) {
		return Arrays.stream(m_cols).anyMatch(c -> c.getType().isCompatible(valueClass));
	}

	public static String getUniqueColumnName(final DataTableSpec spec, final String name) {
		String n = name;
		for (int i = 1; spec != null && spec.containsName(n); i++) {
			n = name + " (#" + i + ")";
		}
		return n;
	}

	public String[] getColumnNames() {
		return Arrays.stream(m_cols).map(DataColumnSpec::getName).toArray(String[]::new);
	}

	/** The colour of a row; the stand-in has no colour handler, so always the default. */
	public ColorAttr getRowColor(final DataRow row) {
		return ColorAttr.DEFAULT;
	}

	@Override
	public Iterator<DataColumnSpec> iterator() {
		return Arrays.asList(m_cols).iterator();
	}

	@Override
	public JComponent[] getViews() {
		String[][] rows = Arrays.stream(m_cols).map(c -> new String[] {c.getName(), c.getType().toString()})
				.toArray(String[][]::new);
		return new JComponent[] {new JScrollPane(new JTable(rows, new String[] {"Column", "Type"}))};
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DataTableSpec && Arrays.equals(((DataTableSpec) o).m_cols, m_cols);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_cols);
	}

	@Override
	public String toString() {
		return "name=" + m_name + ",columns=" + Arrays.toString(m_cols);
	}
}
