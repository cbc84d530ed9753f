/*
 * Displays the rows of the model's input table as molecules in a Marvin table pane and mirrors the
 * input port's hilite state by coloring each record's ID cell. modelChanged registers this view as
 * listener on the current hilite handler and passes either the full document source or a
 * hilite-filtered copy to showGUI through update, which runs it on the Swing event thread. The
 * HiLite menu actions fire events on the handler, which calls back hiLite, unHiLite or
 * unHiLiteAll; these either recolor only the affected records or rebuild the filtered view. The
 * "Show Color Information" toggle decides whether hilite and selection colors sit in the ID cell's
 * foreground, with the row color as background, or in its background.
 */
package jp.co.selnevio.cheminfo.marvin.marvinview;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.marvin.view.swing.TableOptions;
import chemaxon.marvin.view.swing.TableSupport;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import jp.co.selnevio.cheminfo.marvin.util.RowIDsRowFilter;

import org.knime.base.node.preproc.filter.row.RowFilterTable;
import org.knime.base.node.preproc.filter.row.rowfilter.NegRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.RowFilter;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.RowKey;
import org.knime.core.data.property.ColorAttr;
import org.knime.core.node.NodeView;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteListener;
import org.knime.core.node.property.hilite.KeyEvent;

/**
 * <code>NodeView</code> for the "MarvinView" Node.
 *
 * Shows the molecules of the input table in a Marvin table view and
 * keeps the record colors in sync with the hilite state.
 */
public final class MarvinViewNodeView extends NodeView<MarvinViewNodeModel> implements HiLiteListener, PropertyChangeListener {
	/**
	 * Layout type handed to the table options' view handler when the pane is built.
	 */
	public static int DEFAULT_LAYOUT = 0;

	/**
	 * Marvin pane showing one record per table row; its record ID cells carry the hilite,
	 * selection and, optionally, row colors.
	 */
	private final MViewPane viewPane = new MViewPane();
	private final TableSupport tblsup;
	private final TableOptions tblopts;
	/**
	 * Handler this view is registered with; modelChanged swaps it when the model supplies a
	 * different one, and onClose unregisters from it.
	 */
	private HiLiteHandler m_hiliteHandler;
	/**
	 * The three filter items share one button group, so only one is selected at a time; that
	 * choice decides whether hilite events recolor records in place or rebuild a filtered source.
	 */
	private final JRadioButtonMenuItem m_showAll;
	private final JRadioButtonMenuItem m_showHilite;
	private final JRadioButtonMenuItem m_showUnHilite;
	/**
	 * When selected, hilite and selection colors go to the record ID foreground and the row's
	 * color attribute to the background; when clear, hilite colors go to the background.
	 */
	private final JCheckBoxMenuItem m_showColor;
	/**
	 * Unfiltered source from the model; every filtered view is built from it, and showGUI uses its
	 * record count to reset leftover record cells.
	 */
	private DataTableMDocSource m_docSource;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link MarvinViewNodeModel})
     */
    MarvinViewNodeView(final MarvinViewNodeModel nodeModel) {
        super(nodeModel);

		// Selection changes in the pane reach propertyChange, which moves the SELECTED marker
		// between records.
		viewPane.addPropertyChangeListener("selectedIndex", this);
		viewPane.setBorderWidth(1);
		tblsup = viewPane.getTableSupport();
		tblopts = tblsup.getTableOptions();
		tblopts.setViewHandlerType(DEFAULT_LAYOUT);

		// Save-as and save-image entries are added to the bar's first menu.
		viewPane.makeSaveAsMenu(getJMenuBar().getMenu(0));
		viewPane.getCommonActions().getSaveImageAction().addTo(getJMenuBar().getMenu(0));


		//Create HiLite menu
		JMenu hiliteMenu = createHiliteMenu();
		JMenu filterSubMenu = new JMenu("Filter");
		m_showAll = new JRadioButtonMenuItem(getShowAllAction());
		m_showHilite = new JRadioButtonMenuItem(getShowHiliteAction());
		m_showUnHilite = new JRadioButtonMenuItem(getShowUnHiliteAction());
		ButtonGroup filterGroup = new ButtonGroup();
		filterGroup.add(m_showAll);
		filterGroup.add(m_showHilite);
		filterGroup.add(m_showUnHilite);
		// Show All starts selected, so the first modelChanged displays the full table.
		m_showAll.setSelected(true);
		filterSubMenu.add(m_showAll);
		filterSubMenu.add(m_showHilite);
		filterSubMenu.add(m_showUnHilite);
		hiliteMenu.add(filterSubMenu);
		getJMenuBar().add(hiliteMenu);

		//Create edit menu
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic('e');
		viewPane.makeEditMenu(editMenu);
		getJMenuBar().add(editMenu);

		//Create view menu
		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic('v');
		viewPane.makeViewMenu(viewMenu);
		m_showColor = new JCheckBoxMenuItem(getShowColorAction());
		viewMenu.add(m_showColor);
		getJMenuBar().add(viewMenu);

		//Create table menu
		JMenu tableMenu = new JMenu("Table");
		tableMenu.setMnemonic('t');
		tblsup.makeTableMenu(tableMenu);
		getJMenuBar().add(tableMenu);

		//Create structure menu
		JMenu structureMenu = new JMenu("Structure");
		structureMenu.setMnemonic('s');
		viewPane.makeStructureMenu(structureMenu);
		getJMenuBar().add(structureMenu);

		viewPane.addToolsMenu(getJMenuBar());
		viewPane.addHelpMenu(getJMenuBar());

        setComponent(viewPane);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
		// Called when the model has new data.
		MarvinViewNodeModel nodeModel = getNodeModel();
		assert nodeModel != null;

		// register to new HiLiteHandler
		if (m_hiliteHandler != nodeModel.getInHiLiteHandler(0)) {
			if (m_hiliteHandler != null)
				m_hiliteHandler.removeHiLiteListener(this);
			
			m_hiliteHandler = nodeModel.getInHiLiteHandler(0);
			
			if (m_hiliteHandler != null)
				m_hiliteHandler.addHiLiteListener(this);
		}
		m_docSource = nodeModel.getDocSource();
		assert m_docSource != null;
		// With no data nothing is shown; in a filter mode the view changes only if the filtered
		// source has data, so an empty filter result leaves the previous display in place.
		if (m_docSource.hasData()) {
			if (m_showAll.isSelected()) {
				update(m_docSource);
			} else {
				DataTableMDocSource newSource = createFilterMDocSource(m_docSource, m_showHilite.isSelected());
				if (newSource.hasData()) {
					update(newSource);
				}
			}
		}
    }

	/**
	 * Colors every record of the given source from the current hilite keys and selection, resets
	 * records past its end, then hands the source to the table support for display.
	 */
	private void showGUI(DataTableMDocSource docSource) {
		int index = viewPane.getSelectedIndex();
		boolean showColor = m_showColor.isSelected();
		Set<RowKey> hiLitKeys = m_hiliteHandler.getHiLitKeys();
		int i = 0;

		// Example: with selected index 2 and row 2 hilited, record 2 gets SELECTED_HILITE; an
		// unhilited, unselected row 0 gets no marker color.
		for (DataRow row : docSource.getDataTable()) {
			// The row color is written to the background only in color mode; the marker then goes
			// to the foreground via setRecordIDColor.
			if (showColor)
				viewPane.setRecordIDBackground(i, docSource.getDataTableSpec().getRowColor(row).getColor());
			if (hiLitKeys.contains(row.getKey())) {
				if (i == index)
					setRecordIDColor(i, ColorAttr.SELECTED_HILITE, showColor);
				else
					setRecordIDColor(i, ColorAttr.HILITE, showColor);
			} else {
				if (i == index)
					setRecordIDColor(i, ColorAttr.SELECTED, showColor);
				else
					setRecordIDColor(i, null, showColor);
			}
			i++;
		}
		// Records from the shown row count up to the full source's count are reset; for a filtered
		// view of 3 rows out of 10, records 3 through 9 lose their old colors.
		for (int j = i; j < m_docSource.getRecordCountMax(); j++) {
			viewPane.setRecordIDForeground(j, null);
			viewPane.setRecordIDBackground(j, null);
		}
		
		// A selection beyond the last shown row is dropped.
		if (index >= i)
			viewPane.setSelectedIndex(-1);
		// If all shown rows fit into the visible cells, the pane scrolls back to the first one.
		if (viewPane.getVisibleCellCount() >= i)
			viewPane.setTopLeftIndex(0);
		
		tblopts.setSingleCellLabelShown(true);
		
		tblsup.start(docSource, docSource.getTableName());
	}

	/**
	 * Swing components are to be touched on the event dispatch thread, so calls from other threads
	 * are queued there while calls already on it run at once.
	 */
	private void update(final DataTableMDocSource docSource) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					showGUI(docSource);
				}
			});
		} else
			showGUI(docSource);
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
		// The listener is removed from the handler it was registered with.
		if (m_hiliteHandler != null)
			m_hiliteHandler.removeHiLiteListener(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
		// Display called, make sure the table is laid out correctly
		viewPane.setPreferredSize(tblsup.getDefaultSize());
    }

	/**
	 * In Show All mode only the records whose keys were hilited are recolored, the selected one
	 * getting SELECTED_HILITE; in a filter mode the filtered source is rebuilt from the handler's
	 * current keys.
	 */
	public void hiLite(KeyEvent key_event) {
		if (m_showAll.isSelected()) {
			// Read back from the pane rather than m_docSource, so the indexes refer to the records
			// actually displayed.
			final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
			if (docSource != null && docSource.hasData()) {
				// Maps the event's row keys to record positions in that source.
				int[] indexes = docSource.getRowKeyIndexes(key_event.keys());
				int index = viewPane.getSelectedIndex();
				boolean showColor = m_showColor.isSelected();
				for (int i = 0; i < indexes.length; i++) {
					if (indexes[i] == index)
						setRecordIDColor(indexes[i], ColorAttr.SELECTED_HILITE, showColor);
					else
						setRecordIDColor(indexes[i], ColorAttr.HILITE, showColor);
				}
			}
		} else {
			if (m_docSource.hasData()) {
				DataTableMDocSource newSource = createFilterMDocSource(m_docSource, m_showHilite.isSelected());
				if (newSource.hasData()) {
					update(newSource);
				}
			}
		}
    }

	/**
	 * Mirror of hiLite: the selected record falls back to SELECTED, the other affected records to
	 * no marker color.
	 */
	public void unHiLite(KeyEvent key_event) {
		if (m_showAll.isSelected()) {
			final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
			if (docSource != null && docSource.hasData()) {
				int[] indexes = docSource.getRowKeyIndexes(key_event.keys());
				int index = viewPane.getSelectedIndex();
				boolean showColor = m_showColor.isSelected();
				for (int i = 0; i < indexes.length; i++) {
					if (indexes[i] == index)
						setRecordIDColor(indexes[i], ColorAttr.SELECTED, showColor);
					else
						setRecordIDColor(indexes[i], null, showColor);
				}
			}
		} else {
			if (m_docSource.hasData()) {
				DataTableMDocSource newSource = createFilterMDocSource(m_docSource, m_showHilite.isSelected());
				if (newSource.hasData()) {
					update(newSource);
				}
			}
		}
    }

	/**
	 * Every record up to the source's count is reset, except that the selected one keeps SELECTED.
	 */
	public void unHiLiteAll(KeyEvent key_event) {
		if (m_showAll.isSelected()) {
			final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
			if (docSource != null && docSource.hasData()) {
				int index = viewPane.getSelectedIndex();
				boolean showColor = m_showColor.isSelected();
				for (int i=0; i< docSource.getRecordCountMax(); i++) {
					if (i == index)
						setRecordIDColor(i, ColorAttr.SELECTED, showColor);
					else
						setRecordIDColor(i, null, showColor);
				}
			}
		} else {
			if (m_docSource.hasData()) {
				DataTableMDocSource newSource = createFilterMDocSource(m_docSource, m_showHilite.isSelected());
				if (newSource.hasData()) {
					update(newSource);
				}
			}
		}
    }

	private JMenu createHiliteMenu() {
		JMenu menu = new JMenu("HiLite");
		menu.add(getHiliteAction());
		menu.add(getUnhiliteAction());
		menu.add(getClearHiliteAction());

		return menu;
	}
	
	/**
	 * Fires a hilite for the key of the selected record on the input handler; the action itself
	 * recolors nothing, the change arrives through the hiLite callback.
	 */
	private Action getHiliteAction() {
		return new AbstractAction("HiLite selected") {
			private static final long serialVersionUID = -5688322314408692412L;

			public void actionPerformed(final ActionEvent e) {
				int index = viewPane.getSelectedIndex();
				// An index of -1 means nothing is selected; the count check below keeps the index
				// inside the source.
				if (index > -1) {
					final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
					if (docSource != null && docSource.hasData() && docSource.getRecordCountMax() > index) {
						getNodeModel().getInHiLiteHandler(0).fireHiLiteEvent(new RowKey[] {docSource.getRowKey(index)});
					}
				}
			}
		};
	}

	/**
	 * Same checks as the hilite action, firing an unhilite for the selected record's key.
	 */
	private Action getUnhiliteAction() {
		return new AbstractAction("UnHiLite selected") {
			private static final long serialVersionUID = 4832460620300494862L;

			public void actionPerformed(final ActionEvent e) {
				int index = viewPane.getSelectedIndex();
				if (index > -1) {
					final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
					if (docSource != null && docSource.hasData() && docSource.getRecordCountMax() > index) {
						getNodeModel().getInHiLiteHandler(0).fireUnHiLiteEvent(new RowKey[] {docSource.getRowKey(index)});
					}
				}
			}
		};
	}

	/**
	 * Clears every hilite on the input handler; registered views receive it through unHiLiteAll.
	 */
	private Action getClearHiliteAction() {
		return new AbstractAction("Clear HiLite") {
			private static final long serialVersionUID = 5374302870087005304L;

			public void actionPerformed(final ActionEvent e) {
				getNodeModel().getInHiLiteHandler(0).fireClearHiLiteEvent();
			}
		};
	}

	/**
	 * Redisplays the unfiltered source from the model.
	 */
	private Action getShowAllAction() {
		return new AbstractAction("Show All") {
			private static final long serialVersionUID = -8173660388919294500L;

			public void actionPerformed(final ActionEvent e) {
				if (m_docSource.hasData()) {
					update(m_docSource);
				}
			}
		};
	}

	/**
	 * Shows only hilited rows, and only if at least one row remains after filtering.
	 */
	private Action getShowHiliteAction() {
		return new AbstractAction("Show Hilited Only") {
			private static final long serialVersionUID = -5820989811725783857L;

			public void actionPerformed(final ActionEvent e) {
				if (m_docSource.hasData()) {
					DataTableMDocSource newSource = createFilterMDocSource(m_docSource, true);
					if (newSource.hasData()) {
						update(newSource);
					}
				}
			}
		};
	}

	/**
	 * Shows only rows that are not hilited, and only if at least one remains.
	 */
	private Action getShowUnHiliteAction() {
		return new AbstractAction("Show UnHilited Only") {
			private static final long serialVersionUID = -1048285406992337381L;

			public void actionPerformed(final ActionEvent e) {
				if (m_docSource.hasData()) {
					DataTableMDocSource newSource = createFilterMDocSource(m_docSource, false);
					if (newSource.hasData()) {
						update(newSource);
					}
				}
			}
		};
	}

	/**
	 * Builds a new source over a row-filtered view of the given table, using the hilited keys
	 * taken from the handler at call time: isHiLit true keeps hilited rows, false keeps the rest
	 * through NegRowFilter.
	 */
	private DataTableMDocSource createFilterMDocSource(DataTableMDocSource docSource, boolean isHiLit) {
		DataTableMDocSource newSource = new DataTableMDocSource();

		RowFilter filter = (isHiLit ? new RowIDsRowFilter(m_hiliteHandler.getHiLitKeys()) : new NegRowFilter(new RowIDsRowFilter(m_hiliteHandler.getHiLitKeys())));
		final DataTable newTable = new RowFilterTable(docSource.getDataTable(), filter);
		newSource.setDataTable(newTable);
		// The selected molecule index is copied over to the new source.
		newSource.setSelectedMolIndex(docSource.getSelectedMolIndex());
		
		return newSource;
	}

	/**
	 * On a selection change, the old record goes SELECTED_HILITE to HILITE, keeps HILITE, or
	 * otherwise loses its marker; the new one goes HILITE or SELECTED_HILITE to SELECTED_HILITE,
	 * otherwise SELECTED. Example: moving from hilited record 4 to plain record 7 turns 4 back to
	 * HILITE and 7 to SELECTED.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if (name.equals("selectedIndex")) {
				boolean showColor = m_showColor.isSelected();

			// An old or new value of -1 means no selection on that side, so that record is left
			// untouched.
			int oldIndex = (Integer) evt.getOldValue();
			if (oldIndex > -1) {
				if (getRecordIDColor(oldIndex, showColor) == null)
					setRecordIDColor(oldIndex, null, showColor);
				else if (getRecordIDColor(oldIndex, showColor).equals(ColorAttr.SELECTED_HILITE))
					setRecordIDColor(oldIndex, ColorAttr.HILITE, showColor);
				else if (getRecordIDColor(oldIndex, showColor).equals(ColorAttr.HILITE))
					setRecordIDColor(oldIndex, ColorAttr.HILITE, showColor);
				else if (getRecordIDColor(oldIndex, showColor).equals(ColorAttr.SELECTED))
					setRecordIDColor(oldIndex, null, showColor);
				else
					setRecordIDColor(oldIndex, null, showColor);
			}
			int newIndex = (Integer) evt.getNewValue();
			if (newIndex > -1) {
				if (getRecordIDColor(newIndex, showColor) == null)
					setRecordIDColor(newIndex, ColorAttr.SELECTED, showColor);
				else if (getRecordIDColor(newIndex, showColor).equals(ColorAttr.HILITE))
					setRecordIDColor(newIndex, ColorAttr.SELECTED_HILITE, showColor);
				else if (getRecordIDColor(newIndex, showColor).equals(ColorAttr.SELECTED_HILITE))
					setRecordIDColor(newIndex, ColorAttr.SELECTED_HILITE, showColor);
				else if (getRecordIDColor(newIndex, showColor).equals(ColorAttr.SELECTED))
					setRecordIDColor(newIndex, ColorAttr.SELECTED, showColor);
				else
					setRecordIDColor(newIndex, ColorAttr.SELECTED, showColor);
			}
		}
	}

	/**
	 * The check box has already toggled when this runs, so selected means color was just turned
	 * on. On, each record's background marker moves to the foreground and the row color fills the
	 * background; off, the foreground marker moves back to the background and the foreground is
	 * cleared, keeping markers on the channel setRecordIDColor uses.
	 */
	private Action getShowColorAction() {
		return new AbstractAction("Show Color Information") {
			private static final long serialVersionUID = -8173660388919294500L;

			public void actionPerformed(final ActionEvent e) {
				final DataTableMDocSource docSource = (DataTableMDocSource) viewPane.getDocStorage().getDocSource();
				if (docSource != null && docSource.hasData()) {
					if (m_showColor.isSelected()) {
						int i = 0;
						for (DataRow row : docSource.getDataTable()) {
							Color bgColor = viewPane.getRecordIDBackground(i);
							viewPane.setRecordIDForeground(i, bgColor);
							viewPane.setRecordIDBackground(i, docSource.getDataTableSpec().getRowColor(row).getColor());
							i++;
						}
					} else {
						for (int i=0; i< docSource.getRecordCountMax(); i++) {
							Color fgColor = viewPane.getRecordIDForeground(i);
							viewPane.setRecordIDBackground(i, fgColor);
							viewPane.setRecordIDForeground(i, (Color) null);
						}
					}
				}
			}
		};
	}

	/**
	 * Every caller passes showColor as foreground, so the marker lands in the foreground only when
	 * color information is on.
	 */
	private void setRecordIDColor(int index, Color color, boolean foreground) {
		if (foreground)
			viewPane.setRecordIDForeground(index, color);
		else
			viewPane.setRecordIDBackground(index, color);
	}

	/**
	 * Reads from the same channel setRecordIDColor writes to, so propertyChange compares markers
	 * where they were stored.
	 */
	private Color getRecordIDColor(int index, boolean foreground) {
		if (foreground)
			return viewPane.getRecordIDForeground(index);
		else
			return viewPane.getRecordIDBackground(index);
	}
}
