/*
 * Builds the Markush viewer node's settings dialog, whose only option is the input column that
 * holds structures. The selector sits in a titled sub panel on an "Options" tab. It loads and
 * saves through a settings model made by the node model's own factory method, so the dialog and
 * the model share one key.
 */
package jp.co.selnevio.cheminfo.jchem.markushviewer;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "MarkushViewer" Node.
 * 
 * 
 */
final class MarkushViewerNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Built from MarkushViewerNodeModel.createStructureColumnModel, so the dialog and the model
	 * use the same key, "structure_column", and the same empty default.
	 */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(MarkushViewerNodeModel
					.createStructureColumnModel(), 0);

	MarkushViewerNodeDialog() {
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		final JPanel columnPanel = SwingUtil.createSubPanel("Structure column");

		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		// With fill NONE and anchor WEST, the selector keeps its preferred size and sits at the
		// left of its cell. The weights let the cell take any spare room.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);
		addTab("Options", panel);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		m_column.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		m_column.saveSettingsTo(settings);
	}
}
