package org.knime.core.node;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

/** Stand-in for KNIME's BufferedDataTable: the rows of a node's table port, kept in memory. */
public final class BufferedDataTable implements DataTable, PortObject {

	public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(BufferedDataTable.class);

	public static final PortType TYPE_OPTIONAL = PortTypeRegistry.getInstance().getPortType(BufferedDataTable.class,
			true);

	private final DataTableSpec m_spec;

	private final List<DataRow> m_rows;

	BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
		m_spec = spec;
		m_rows = rows;
	}

	@Override
	public DataTableSpec getDataTableSpec() {
		return m_spec;
	}

	@Override
	public DataTableSpec getSpec() {
		return m_spec;
	}

	public int getRowCount() {
		return m_rows.size();
	}

	public long size() {
		return m_rows.size();
	}

	@Override
	public CloseableRowIterator iterator() {
		final Iterator<DataRow> it = m_rows.iterator();
		return new CloseableRowIterator() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public DataRow next() {
				return it.next();
			}

			// With the rows held in memory this close() has nothing to release and does nothing,
			// whereas KNIME's row iterators can hold open file resources that close() frees.
			@Override
			public void close() {
			}
		};
	}

	/** The same as iterator() (KNIME's variant that survives failures of the storage). */
	public CloseableRowIterator iteratorFailProve() {
		return iterator();
	}

	@Override
	public String getSummary() {
		return "Rows: " + m_rows.size() + ", Cols: " + m_spec.getNumColumns();
	}

	@Override
	public JComponent[] getViews() {
		Object[][] cells = new Object[m_rows.size()][];
		for (int r = 0; r < cells.length; r++) {
			DataRow row = m_rows.get(r);
			cells[r] = new Object[row.getNumCells() + 1];
			cells[r][0] = row.getKey();
			for (int c = 0; c < row.getNumCells(); c++) {
				cells[r][c + 1] = row.getCell(c);
			}
		}
		String[] names = new String[m_spec.getNumColumns() + 1];
		names[0] = "Row ID";
		System.arraycopy(m_spec.getColumnNames(), 0, names, 1, names.length - 1);
		JTable t = new JTable(cells, names);
		t.setDefaultEditor(Object.class, null);
		JComponent v = new JScrollPane(t);
		v.setName("Table");
		return new JComponent[] {v};
	}
}
