/*
 * Builds the configuration tab for the MarvinSpace node: a structure column selector and a
 * multicell check box, each in its own titled sub-panel, stacked vertically. Settings pass between
 * these widgets and the node settings under the same keys the model reads. For that reason the
 * column selector is built from the model's own settings model, and the check box uses the model's
 * multicell key.
 */
package jp.co.selnevio.cheminfo.marvin.marvinspace;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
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
 * Dialog for MarvinSpace node.
 * 
 */
final class MarvinSpaceNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Column selector bound to a fresh copy of the model's structure_column setting, so saving
	 * here and loading in the model use one key; the spec at IN_PORT supplies the choices.
	 */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(
					MarvinSpaceNodeModel.createStructureColumnModel(),
					MarvinSpaceNodeModel.IN_PORT);

	private final JCheckBox m_multicell = new JCheckBox("Multicell view");

	/**
	 * create and add the dialog components.
	 */
	MarvinSpaceNodeDialog() {
		// create main panel
		JPanel mainPanel = new JPanel();
		// Y_AXIS stacks the column panel above the options panel, in the order they are added.
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// add structure column panel
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		// A single cell at (0,0) with weights 1.0, fill NONE and a WEST anchor keeps the selector
		// at its preferred size, pinned to the left edge as the dialog grows.
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		mainPanel.add(columnPanel);

		// add options panel
		JPanel optionsPanel = SwingUtil.createSubPanel("MarvinSpace Options");
		// The second panel gets a fresh layout and constraints, set up the same way as the first:
		// one cell, anchored left.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(optionsPanel, m_multicell, gridbag, c);
		mainPanel.add(optionsPanel);

		addTab("Options", mainPanel);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		m_column.loadSettingsFrom(settings, specs);
		// Falls back to false when the key is absent, so settings saved without a multicell entry
		// still open in the dialog.
		final boolean multicell = settings.getBoolean(
				MarvinSpaceNodeModel.MULTICELL_CFGKEY,
				MarvinSpaceNodeModel.MULTICELL_DFTKEY);
		m_multicell.setSelected(multicell);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		m_column.saveSettingsTo(settings);
		settings.addBoolean(MarvinSpaceNodeModel.MULTICELL_CFGKEY,
				m_multicell.isSelected());
	}

}
