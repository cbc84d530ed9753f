package jp.co.selnevio.cheminfo.jchem.marvintable;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import jp.co.selnevio.cheminfo.marvin.renderer.MarvinRendererFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvValueRenderer;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.node.NodeView;
import org.knime.core.node.tableview.TableContentModel;
import org.knime.core.node.tableview.TableView;
import org.knime.core.node.util.ViewUtils;

/**
 * <code>NodeView</code> for the "MarvinTable" Node.
 * 
 * Shows the input table in a table view with hilite. The structure columns are drawn as
 * structures (or, from the "Structure" menu, as their Marvin string) and open in the
 * {@link MarvinTableEditor}, whose viewer pane can be made editable.
 */
final class MarvinTableNodeView extends NodeView<MarvinTableNodeModel> {

	/** The table view over the model's content model. */
	private final TableView m_tableView;

	/** The editor of the structure cells. */
	private final MarvinTableEditor m_editor = new MarvinTableEditor();

	/** Draws the structure columns as Marvin strings instead of structures. */
	private final JRadioButtonMenuItem m_asString = new JRadioButtonMenuItem("Marvin String");

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: <code>MarvinTableNodeModel</code>)
	 */
	MarvinTableNodeView(final MarvinTableNodeModel nodeModel) {
		super(nodeModel);
		m_tableView = new TableView(nodeModel.getContentModel());
		getJMenuBar().add(m_tableView.createHiLiteMenu());

		final JMenu structureMenu = new JMenu("Structure");
		final JRadioButtonMenuItem asStructure = new JRadioButtonMenuItem("Marvin", true);
		final ButtonGroup group = new ButtonGroup();
		group.add(asStructure);
		group.add(m_asString);
		asStructure.addActionListener(e -> modelChanged());
		m_asString.addActionListener(e -> modelChanged());
		structureMenu.add(asStructure);
		structureMenu.add(m_asString);
		structureMenu.addSeparator();
		// The editor's viewer pane: 0 shows the structure only, otherwise a double click edits it.
		final JCheckBoxMenuItem editable = new JCheckBoxMenuItem("Editable", m_editor.getEditable() != 0);
		editable.addActionListener(e -> m_editor.setEditable(editable.isSelected() ? 1 : 0));
		structureMenu.add(editable);
		getJMenuBar().add(structureMenu);

		setComponent(m_tableView);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
		final TableContentModel contModel = getNodeModel().getContentModel();
		// Queued behind the model's own table events, which rebuild the columns.
		ViewUtils.invokeLaterInEDT(() -> {
			if (!contModel.hasData()) {
				return;
			}
			final JTable table = m_tableView.getContentTable();
			final DataTableSpec spec = contModel.getDataTableSpec();
			int rowHeight = table.getRowHeight();
			for (int i = 0; i < spec.getNumColumns(); i++) {
				final DataColumnSpec colSpec = spec.getColumnSpec(i);
				if (StructureColumnUtil.isStructureType(colSpec.getType())) {
					final DataValueRenderer structure = MarvinRendererFactory.createRenderer();
					final DataValueRenderer renderer = m_asString.isSelected()
							? new MrvValueRenderer.Factory().createRenderer(colSpec) : structure;
					final TableColumn column = table.getColumnModel().getColumn(table.convertColumnIndexToView(i));
					column.setCellRenderer(TableView.wrap(renderer));
					column.setCellEditor(m_editor);
					column.setPreferredWidth(structure.getPreferredSize().width);
					rowHeight = Math.max(rowHeight, structure.getPreferredSize().height);
				}
			}
			m_tableView.setRowHeight(rowHeight);
			table.repaint();
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
	}
}
