/*
 * Lets the user pick which input column holds the structures to display, on a single "Options"
 * tab. The column selector is built from the node model's own settings model, so it reads and
 * writes the same "structure_column" setting that the model validates and loads. Loading fills the
 * selector from the current input table specs, and saving writes the chosen column name back.
 */
package jp.co.selnevio.cheminfo.marvin.marvinview;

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
 * <code>NodeDialog</code> for the "Marvin view" Node.
 * 
 */
final class MarvinViewNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Sharing the settings model factory with the node model keeps the setting key and default
	 * empty value identical on both sides.
	 */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(MarvinViewNodeModel
					.createStructureColumnModel(), 0);

	/**
	 * New pane for configuring the node dialog.
	 */
	MarvinViewNodeDialog() {
		super();

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		// One cell at the top left that keeps its preferred size and sits at the left edge, so the
		// selector is not stretched across the panel.
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(),
				gridbag, c);
		panel.add(columnPanel);
		addTab("Options", panel);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// The specs supply the columns the selector can offer, so the choice is limited to the
		// current input table.
		m_column.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		m_column.saveSettingsTo(settings);
	}
}
