package org.knime.core.node.tableview;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.RowKey;
import org.knime.core.data.property.ColorAttr;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DataValueRendererFactory;

/**
 * Stand-in for KNIME's TableView: a scroll pane with the content table (a {@link JTable} over a
 * {@link TableContentModel}) and the row keys as its row header. Each column is drawn by the
 * default renderer its type's plug-ins register (else as text); hilited rows are drawn in the
 * hilite colour; the hilite menu hilites and unhilites the selected rows. When the model allows
 * sorting, a click on a column header sorts by the cells' text.
 */
public class TableView extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final TableContentModel m_model;

	private final JTable m_table, m_header;

	public TableView(final TableContentModel model) {
		m_model = model;
		m_table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(final TableCellRenderer r, final int row, final int col) {
				return colour(super.prepareRenderer(r, row, col), this, row);
			}
		};
		m_header = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return m_model.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public String getColumnName(final int col) {
				return "Row ID";
			}

			@Override
			public Object getValueAt(final int row, final int col) {
				return m_model.getRowKey(m_table.convertRowIndexToModel(row));
			}
		}) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(final TableCellRenderer r, final int row, final int col) {
				return colour(super.prepareRenderer(r, row, col), this, row);
			}
		};
		m_header.setSelectionModel(m_table.getSelectionModel());
		m_header.setPreferredScrollableViewportSize(new java.awt.Dimension(100, 0));
		m_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
		model.addTableModelListener(e -> {
			((AbstractTableModel) m_header.getModel()).fireTableDataChanged();
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				m_table.setAutoCreateRowSorter(m_model.isSortingAllowed());
				for (int c = 0; c < m_model.getColumnCount(); c++) {
					final DataColumnSpec spec = m_model.getDataTableSpec().getColumnSpec(c);
					final DataValue.UtilityFactory u = DataType.getUtilityFor(spec.getType().getPreferredValueClass());
					final DataValueRendererFactory f = u instanceof ExtensibleUtilityFactory
							? ((ExtensibleUtilityFactory) u).getDefaultRenderer() : null;
					if (f != null) {
						m_table.getColumnModel().getColumn(c).setCellRenderer(wrap(f.createRenderer(spec)));
					}
				}
			}
		});
		setViewportView(m_table);
		setRowHeaderView(m_header);
	}

	/** Colours a cell by the row's selection and hilite state. */
	private Component colour(final Component c, final JTable t, final int row) {
		final boolean hilit = m_model.isHiLit(m_table.convertRowIndexToModel(row));
		final boolean sel = t.isRowSelected(row);
		c.setBackground(hilit ? sel ? ColorAttr.SELECTED_HILITE : ColorAttr.HILITE
				: sel ? ColorAttr.SELECTED : Color.WHITE);
		return c;
	}

	/**
	 * @param r a data value renderer
	 * @return it as a renderer of table cells
	 */
	public static TableCellRenderer wrap(final DataValueRenderer r) {
		return (t, v, sel, focus, row, col) -> r.getRendererComponent(v);
	}

	/** @return the content table */
	public JTable getContentTable() {
		return m_table;
	}

	/** @return the content model */
	public TableContentModel getContentModel() {
		return m_model;
	}

	/** @param h the height of each row, in pixels */
	public void setRowHeight(final int h) {
		m_table.setRowHeight(h);
		m_header.setRowHeight(h);
	}

	/** @return a menu "HiLite" that hilites, unhilites the selected rows, or clears hiliting */
	public JMenu createHiLiteMenu() {
		final JMenu menu = new JMenu("HiLite");
		final JMenuItem hilite = new JMenuItem("HiLite Selected");
		hilite.addActionListener(e -> m_model.getHiLiteHandler().fireHiLiteEvent(selected()));
		final JMenuItem unhilite = new JMenuItem("UnHiLite Selected");
		unhilite.addActionListener(e -> m_model.getHiLiteHandler().fireUnHiLiteEvent(selected()));
		final JMenuItem clear = new JMenuItem("Clear HiLite");
		clear.addActionListener(e -> m_model.getHiLiteHandler().fireClearHiLiteEvent());
		menu.add(hilite);
		menu.add(unhilite);
		menu.add(clear);
		return menu;
	}

	private Set<RowKey> selected() {
		final Set<RowKey> keys = new HashSet<>();
		for (final int r : m_table.getSelectedRows()) {
			keys.add(m_model.getRowKey(m_table.convertRowIndexToModel(r)));
		}
		return keys;
	}
}
