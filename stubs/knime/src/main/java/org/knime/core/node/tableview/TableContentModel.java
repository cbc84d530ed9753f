package org.knime.core.node.tableview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteListener;
import org.knime.core.node.property.hilite.KeyEvent;
import org.knime.core.node.util.ViewUtils;

/**
 * Stand-in for KNIME's TableContentModel: a read-only Swing table model over a data table (cells
 * as {@link DataCell}s, column names from the spec), which knows the rows' hilite state from a
 * hilite handler and tells its listeners when it changes. The sorting flag is kept for the view.
 */
public class TableContentModel extends AbstractTableModel implements HiLiteListener {

	private static final long serialVersionUID = 1L;

	private DataTable m_data;

	private final List<DataRow> m_rows = new ArrayList<>();

	private HiLiteHandler m_hilite;

	private boolean m_sorting;

	/** @param table the table to show, or null for none */
	public void setDataTable(final DataTable table) {
		m_data = table;
		m_rows.clear();
		if (table != null) {
			table.forEach(m_rows::add);
		}
		ViewUtils.runOrInvokeLaterInEDT(this::fireTableStructureChanged);
	}

	public DataTable getDataTable() {
		return m_data;
	}

	public boolean hasData() {
		return m_data != null;
	}

	public DataTableSpec getDataTableSpec() {
		return m_data == null ? null : m_data.getDataTableSpec();
	}

	/** @param hdl the handler that holds the rows' hilite state, or null for none */
	public void setHiLiteHandler(final HiLiteHandler hdl) {
		if (m_hilite != null) {
			m_hilite.removeHiLiteListener(this);
		}
		m_hilite = hdl;
		if (hdl != null) {
			hdl.addHiLiteListener(this);
		}
		changed();
	}

	public HiLiteHandler getHiLiteHandler() {
		return m_hilite;
	}

	public void setSortingAllowed(final boolean allowed) {
		m_sorting = allowed;
	}

	public boolean isSortingAllowed() {
		return m_sorting;
	}

	@Override
	public int getRowCount() {
		return m_rows.size();
	}

	@Override
	public int getColumnCount() {
		return m_data == null ? 0 : m_data.getDataTableSpec().getNumColumns();
	}

	@Override
	public String getColumnName(final int col) {
		return m_data.getDataTableSpec().getColumnSpec(col).getName();
	}

	@Override
	public Class<?> getColumnClass(final int col) {
		return DataCell.class;
	}

	@Override
	public DataCell getValueAt(final int row, final int col) {
		return m_rows.get(row).getCell(col);
	}

	public RowKey getRowKey(final int row) {
		return m_rows.get(row).getKey();
	}

	public boolean isHiLit(final int row) {
		return m_hilite != null && m_hilite.isHiLit(getRowKey(row));
	}

	private void changed() {
		ViewUtils.runOrInvokeLaterInEDT(this::fireTableDataChanged);
	}

	@Override
	public void hiLite(final KeyEvent event) {
		changed();
	}

	@Override
	public void unHiLite(final KeyEvent event) {
		changed();
	}

	@Override
	public void unHiLiteAll(final KeyEvent event) {
		changed();
	}
}
