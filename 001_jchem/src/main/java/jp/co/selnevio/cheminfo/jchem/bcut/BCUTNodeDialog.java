/*
 * Builds the options tab for the BCUT node: three labelled combo boxes, for the BCUT type and the
 * lowest and highest eigenvalue counts, above a structure column selector. The choices come from
 * collections on BCUTNodeModel. Each row is laid out in a GridBagLayout with the label in column 0
 * and a stretching box in column 1. loadSettingsFrom fills the controls from stored settings,
 * falling back to Burden, 2 and 2, and saveSettingsTo writes them back under the same keys.
 */
package jp.co.selnevio.cheminfo.jchem.bcut;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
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
 * Dialog pane implementation for the BCUT node.
 */
final class BCUTNodeDialog extends MarvinNodeDialogPane {

	/** BCUT type combo box. */
	private final JComboBox m_bcutType = new JComboBox(
			BCUTNodeModel.BCUT_TYPES.keySet().toArray());

	/** Lowest eigenvalues count combo box. */
	private final JComboBox m_lowestEigenvaluesCount = new JComboBox(
			BCUTNodeModel.LOWEST_EIGENVALUES_COUNT.toArray());

	/** Highest eigenvalues count combo box. */
	private final JComboBox m_highestEigenvaluesCount = new JComboBox(
			BCUTNodeModel.HIGHEST_EIGENVALUES_COUNT.toArray());

	/** Column selection component. */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(
					BCUTNodeModel.createStructureColumnModel(), 0);

	/**
	 * New pane for configuring the node.
	 */
	BCUTNodeDialog() {

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// One constraints object is changed and reused for every cell, so each field is reassigned
		// before every add to avoid leaking values from the previous cell.
		JPanel optionsPanel = SwingUtil.createSubPanel("BCUT Options");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		/** BCUT type combo box. */
		c.gridx = 0;
		// In the label cell, weight 0 and no fill keep the label at its natural width in column 0.
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(optionsPanel, "BCUT types ", gridbag, c);
		// In the box cell, weightx 1 with horizontal fill gives column 1 all the extra width.
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// The preferred and minimum sizes keep the box from shrinking below 100x20 when the dialog
		// is narrow.
		m_bcutType.setPreferredSize(new Dimension(100, 20));
		m_bcutType.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_bcutType, gridbag, c);

		/** Lowest eigenvalues count combo box. */
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(optionsPanel, "Lowest eigenvalues count ", gridbag, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_lowestEigenvaluesCount.setPreferredSize(new Dimension(100, 20));
		m_lowestEigenvaluesCount.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_lowestEigenvaluesCount, gridbag, c);

		/** Highest eigenvalues count combo box. */
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(optionsPanel, "Highest eigenvalues count ", gridbag, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_highestEigenvaluesCount.setPreferredSize(new Dimension(100, 20));
		m_highestEigenvaluesCount.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_highestEigenvaluesCount, gridbag, c);
		panel.add(optionsPanel);

		/** Column selection. */
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		// The column panel gets a fresh layout and constraints, so nothing set for the option rows
		// carries over.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);

		addTab("Options", panel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// A null default detects a missing key, so the box falls back to Burden.
		final String bcutType = settings.getString("bcutType", null);
		m_bcutType.setSelectedItem(bcutType == null ? "Burden" : bcutType);
		final int lowestEigenvaluesCount = settings.getInt(
				"lowestEigenvaluesCount", 2);
		// The int is boxed to an Integer, and a non-editable JComboBox changes its selection only
		// if an equal item is in its list.
		m_lowestEigenvaluesCount.setSelectedItem(lowestEigenvaluesCount);
		final int highestEigenvaluesCount = settings.getInt(
				"highestEigenvaluesCount", 2);
		m_highestEigenvaluesCount.setSelectedItem(highestEigenvaluesCount);
		m_column.loadSettingsFrom(settings, specs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// The type is stored as the toString of the selected item. The counts are parsed back to
		// int, so their items must print as decimal integers or parseInt throws
		// NumberFormatException.
		settings.addString("bcutType", m_bcutType.getSelectedItem().toString());
		settings.addInt("lowestEigenvaluesCount", Integer
				.parseInt(m_lowestEigenvaluesCount.getSelectedItem().toString()));
		settings
				.addInt("highestEigenvaluesCount", Integer
						.parseInt(m_highestEigenvaluesCount.getSelectedItem()
								.toString()));
		m_column.saveSettingsTo(settings);
	}
}
