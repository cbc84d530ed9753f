package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.streamable.StreamableFunction;

/**
 * Stand-in for KNIME's ColumnRearranger: a list of output columns, each an input column or a column of a cell
 * factory; every factory runs once per row.
 */
public final class ColumnRearranger {

	private final DataTableSpec m_in;

	/** Per output column: {input index} or {factory output index} with its factory. */
	private final List<Object[]> m_cols = new ArrayList<>();

	public ColumnRearranger(final DataTableSpec inSpec) {
		m_in = inSpec;
		for (int i = 0; i < inSpec.getNumColumns(); i++) {
			m_cols.add(new Object[] {i, null});
		}
	}

	private List<Object[]> produced(final CellFactory f) {
		List<Object[]> l = new ArrayList<>();
		for (int i = 0; i < f.getColumnSpecs().length; i++) {
			l.add(new Object[] {i, f});
		}
		return l;
	}

	public void append(final CellFactory f) {
		m_cols.addAll(produced(f));
	}

	public void insertAt(final int index, final CellFactory f) {
		m_cols.addAll(index, produced(f));
	}

	/** Puts the factory's columns in place of the given ones (one new column per replaced one). */
	public void replace(final CellFactory f, final int... indexes) {
		List<Object[]> p = produced(f);
		for (int i = 0; i < indexes.length; i++) {
			m_cols.set(indexes[i], p.get(i));
		}
	}

	public void replace(final CellFactory f, final String... names) {
		replace(f, indexesOf(names));
	}

	public void remove(final int... indexes) {
		int[] s = indexes.clone();
		Arrays.sort(s);
		for (int i = s.length - 1; i >= 0; i--) {
			m_cols.remove(s[i]);
		}
	}

	public void remove(final String... names) {
		remove(indexesOf(names));
	}

	public int indexOf(final String name) {
		for (int i = 0; i < m_cols.size(); i++) {
			if (spec(m_cols.get(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private int[] indexesOf(final String... names) {
		int[] r = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			r[i] = indexOf(names[i]);
			if (r[i] < 0) {
				throw new IllegalArgumentException("No such column: " + names[i]);
			}
		}
		return r;
	}

	private DataColumnSpec spec(final Object[] col) {
		int i = (Integer) col[0];
		return col[1] == null ? m_in.getColumnSpec(i) : ((CellFactory) col[1]).getColumnSpecs()[i];
	}

	public DataTableSpec createSpec() {
		return new DataTableSpec(m_cols.stream().map(this::spec).toArray(DataColumnSpec[]::new));
	}

	/** The output row for an input row (host use). */
	public DataRow apply(final DataRow row) {
		Map<CellFactory, DataCell[]> done = new IdentityHashMap<>();
		DataCell[] cells = new DataCell[m_cols.size()];
		for (int c = 0; c < cells.length; c++) {
			Object[] col = m_cols.get(c);
			int i = (Integer) col[0];
			cells[c] = col[1] == null ? row.getCell(i)
					: done.computeIfAbsent((CellFactory) col[1], f -> f.getCells(row))[i];
		}
		return new DefaultRow(row.getKey(), cells);
	}

	public StreamableFunction createStreamableFunction() {
		return new StreamableFunction() {
			@Override
			public DataRow compute(final DataRow input) {
				return apply(input);
			}
		};
	}
}
