/*
 * Builds the configuration dialog for the conformer node. It has a single "Options" tab holding a
 * conformer options panel, whose combo boxes list the keys of ConformersNodeModel's FORCE_FIELD,
 * ENERGY_UNIT and OPTIMIZATION_LIMIT maps, and a column panel for the structure column and an
 * optional extra input column. loadSettingsFrom fills every widget from the settings, using a
 * default when a key is absent, and saveSettingsTo writes the same keys back, so the two must stay
 * in step. Listeners keep the multi-fragment box enabled only while lowest-energy is checked and
 * the force field is not "Dreiding", and tie the extra column selector's enabled state to its
 * checkbox.
 */
package jp.co.selnevio.cheminfo.jchem.conformers;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;

final class ConformersNodeDialog extends MarvinNodeDialogPane {

	/**
	 * The combo holds the map keys themselves, so the selected key string is what saveSettingsTo
	 * stores and what loadSettingsFrom must match to reselect it.
	 */
	private final JComboBox m_forceField = new JComboBox(
			ConformersNodeModel.FORCE_FIELD.keySet().toArray());
	private final JComboBox m_energyUnit = new JComboBox(
			ConformersNodeModel.ENERGY_UNIT.keySet().toArray());
	private final JComboBox m_optimizationLimit = new JComboBox(
			ConformersNodeModel.OPTIMIZATION_LIMIT.keySet().toArray());
	private final JCheckBox m_lowestEnergy = new JCheckBox("Return only the lowest energy conformer found");
	/**
	 * Empty until loadSettingsFrom writes the stored or default number; free text is only checked
	 * when saving.
	 */
	private final JTextField m_maxConformers = new JTextField("");
	private final JTextField m_diversityLimit = new JTextField("");
	private final JTextField m_timeLimit = new JTextField("");
	private final JCheckBox m_prehydrogenize = new JCheckBox("Prehydrogenize");
	private final JCheckBox m_hyperfine = new JCheckBox("Hyperfine");
	private final JCheckBox m_multifrag = new JCheckBox("Multi-fragment optimization");
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(ConformersNodeModel.createStructureColumnModel(), 0);
	private final JCheckBox m_addInput = new JCheckBox("Add selected column to the output");
	/**
	 * Held as its own field because the add-input listener toggles the enabled state on this
	 * model, not on the dialog component.
	 */
	private final SettingsModelColumnName m_addColumnModel = ConformersNodeModel.createAddColumnModel();
	/**
	 * Port 0's table spec supplies the choices, and the DataValue filter admits columns of any
	 * type.
	 */
	private final DialogComponentColumnNameSelection m_addColumn = new DialogComponentColumnNameSelection(
			m_addColumnModel, "The input column", 0, new Class[]{DataValue.class});

	ConformersNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The enabled state follows the checkbox only on an actual state change; the model is
		// disabled further down to match the initially unchecked box, and setSelected in
		// loadSettingsFrom fires this only if the loaded value differs.
		m_addInput.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_addColumnModel.setEnabled(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_addColumnModel.setEnabled(false);
				}
			}
		});
		{
			// Option panel
			JPanel optionsPanel = SwingUtil.createSubPanel("Conformers Options");
			// One constraints object is reused for every cell, so each row sets all fields again;
			// any value left over, such as gridwidth, would carry into the next row.
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			optionsPanel.setLayout(gridbag);
			c.insets = new Insets(1, 1, 1, 1);

			c.gridx = 0;
			c.gridy = 0;
			// Labels get zero weight and fields weight 1, so extra width goes to the field column
			// rather than to the label column.
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Force field ", gridbag, c);
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addComponent(optionsPanel, m_forceField, gridbag, c);
			// Recomputes the multi-fragment box from both inputs: with force field "Dreiding" it
			// is disabled whatever the lowest-energy state; otherwise it follows the lowest-energy
			// checkbox, e.g. lowest-energy checked and a non-Dreiding key chosen enables it.
			m_forceField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox cb = (JComboBox) e.getSource();
					String forceField = (String) cb.getSelectedItem();
					if (forceField.equals("Dreiding")) {
						m_multifrag.setEnabled(false);
					} else {
						if (m_lowestEnergy.isSelected()) {
							m_multifrag.setEnabled(true);
						} else {
							m_multifrag.setEnabled(false);
						}
					}
				}
			});

			// Begin Energy unit
			c.gridx = 0;
			c.gridy = 1;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Energy unit ", gridbag, c);
			c.gridx = 1;
			c.gridy = 1;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addComponent(optionsPanel, m_energyUnit, gridbag, c);
			// end Energy unit

			// Begin Optimization limits
			c.gridx = 0;
			c.gridy = 2;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Optimization limit ", gridbag, c);
			c.gridx = 1;
			c.gridy = 2;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addComponent(optionsPanel, m_optimizationLimit, gridbag, c);
			// end Optimization limits
			c.gridx = 0;
			c.gridy = 3;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			// REMAINDER lets the checkbox span both columns of row 3.
			c.gridwidth = GridBagConstraints.REMAINDER;
			addComponent(optionsPanel, m_lowestEnergy, gridbag, c);
			// Mirrors the force field listener from the other side: checking enables
			// multi-fragment unless the force field is "Dreiding", and unchecking always disables
			// it.
			m_lowestEnergy.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String forceField = (String) m_forceField
								.getSelectedItem();
						if (forceField.equals("Dreiding")) {
							m_multifrag.setEnabled(false);
						} else {
							m_multifrag.setEnabled(true);
						}
					} else if (e.getStateChange() == ItemEvent.DESELECTED) {
						m_multifrag.setEnabled(false);
					}
				}
			});
			// Begin Maximal conformers numbers
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 4;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Maximum numbers of conformers ", gridbag, c);
			c.gridx = 1;
			c.gridy = 4;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			// HORIZONTAL fill with the 100x20 minimum size keeps the text field at least that wide
			// while letting it stretch with the dialog.
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			m_maxConformers.setPreferredSize(new Dimension(100, 20));
			m_maxConformers.setMinimumSize(new Dimension(100, 20));
			addComponent(optionsPanel, m_maxConformers, gridbag, c);
			// end Maximal conformers number
			// Begin Diversity limit
			c.gridx = 0;
			c.gridy = 5;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Diversity limit ", gridbag, c);
			c.gridx = 1;
			c.gridy = 5;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			m_diversityLimit.setPreferredSize(new Dimension(100, 20));
			m_diversityLimit.setMinimumSize(new Dimension(100, 20));
			addComponent(optionsPanel, m_diversityLimit, gridbag, c);
			// end Diversity limit
			// Begin time limit
			c.gridx = 0;
			c.gridy = 6;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			addLabel(optionsPanel, "Timelimit (s) ", gridbag, c);
			c.gridx = 1;
			c.gridy = 6;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			m_timeLimit.setPreferredSize(new Dimension(100, 20));
			m_timeLimit.setMinimumSize(new Dimension(100, 20));
			addComponent(optionsPanel, m_timeLimit, gridbag, c);
			// end time limit
			// Prehydrogenize
			c.gridx = 0;
			c.gridy = 7;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			addComponent(optionsPanel, m_prehydrogenize, gridbag, c);
			// Hyperfine
			c.gridx = 0;
			c.gridy = 8;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			addComponent(optionsPanel, m_hyperfine, gridbag, c);
			// Multi-fragment optimization
			c.gridx = 0;
			c.gridy = 9;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			// Starts disabled to match the unchecked lowest-energy box; only the two listeners
			// enable it later.
			m_multifrag.setEnabled(false);
			addComponent(optionsPanel, m_multifrag, gridbag, c);
			panel.add(optionsPanel);
		}
		{
			// Column panel
			JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            columnPanel.setLayout(gridbag);
            c.insets = new Insets(1, 1, 1, 1);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
			c.gridx = 0;
			c.gridy = 1;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			addComponent(columnPanel, m_addInput, gridbag, c);
			c.gridx = 0;
			c.gridy = 2;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			// Back to single-cell width so the strut in column 0 indents the add-column selector
			// in column 1 by 5 pixels under the checkbox.
			c.gridwidth = 1;
			addComponent(columnPanel, Box.createHorizontalStrut(5), gridbag, c);
			c.gridx = 1;
			c.gridy = 2;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			// Disabled at start to match the unchecked add-input box.
			m_addColumnModel.setEnabled(false);
			addComponent(columnPanel, m_addColumn.getComponentPanel(), gridbag, c);
			panel.add(columnPanel);
		}
		// Create general tab
		addTab("Options", panel);
	}

	/**
	 * Reads each key with a fallback: missing strings become "Dreiding", "kcal/mol" and "Normal",
	 * and missing numbers become 10 conformers, diversity limit 0.1 and 900 s, with prehydrogenize
	 * on and the other flags off. The force field is selected before lowest-energy is set, so the
	 * lowest-energy listener, if it fires, sees the loaded force field.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		String forceField = settings.getString("forceField", null);
		// The combo is not editable, so a stored name that is not among the map keys leaves the
		// previous selection unchanged.
		m_forceField.setSelectedItem((forceField == null) ? "Dreiding"
				: forceField);
		String energyUnit = settings.getString("energyUnit", null);
		m_energyUnit.setSelectedItem((energyUnit == null) ? "kcal/mol"
				: energyUnit);
		String optimizationLimit = settings.getString("optimizationLimit", null);
		m_optimizationLimit.setSelectedItem((optimizationLimit == null) ? "Normal"
				: optimizationLimit);
		boolean lowestEnergy = settings.getBoolean("lowestEnergy", false);
		m_lowestEnergy.setSelected(lowestEnergy);
		int maxConformers = settings.getInt("maxConformers", 10);
		m_maxConformers.setText(Integer.toString(maxConformers));
		double diversityLimit = settings.getDouble("diversityLimit", 0.1);
		m_diversityLimit.setText(Double.toString(diversityLimit));
		int timeLimit = settings.getInt("timeLimit", 900);
		m_timeLimit.setText(Integer.toString(timeLimit));
		boolean prehydrogenize = settings.getBoolean("prehydrogenize", true);
		m_prehydrogenize.setSelected(prehydrogenize);
		boolean hyperfine = settings.getBoolean("hyperfine", false);
		m_hyperfine.setSelected(hyperfine);
		boolean multifrag = settings.getBoolean("multifrag", false);
		m_multifrag.setSelected(multifrag);
		m_column.loadSettingsFrom(settings, specs);
		boolean addInput = settings.getBoolean("addInput", false);
		m_addInput.setSelected(addInput);
		m_addColumn.loadSettingsFrom(settings, specs);
	}

	/**
	 * Parses the three trimmed text fields first, so a bad number aborts before any other key is
	 * written; e.g. "12 " saves 12, while "10.5" for maxConformers throws NumberFormatException,
	 * rethrown as InvalidSettingsException with its message. A failure in the second or third
	 * parse leaves the earlier numbers already added.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		try {
			settings.addInt("maxConformers", Integer.parseInt(m_maxConformers.getText().trim()));
			settings.addDouble("diversityLimit", Double.parseDouble(m_diversityLimit.getText().trim()));
			settings.addInt("timeLimit", Integer.parseInt(m_timeLimit.getText().trim()));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		settings.addString("forceField", m_forceField.getSelectedItem().toString());
		settings.addString("energyUnit", m_energyUnit.getSelectedItem().toString());
		settings.addString("optimizationLimit", m_optimizationLimit.getSelectedItem().toString());
		settings.addBoolean("lowestEnergy", m_lowestEnergy.isSelected());
		settings.addBoolean("prehydrogenize", m_prehydrogenize.isSelected());
		settings.addBoolean("hyperfine", m_hyperfine.isSelected());
		settings.addBoolean("multifrag", m_multifrag.isSelected());
		m_column.saveSettingsTo(settings);
		settings.addBoolean("addInput", m_addInput.isSelected());
		m_addColumn.saveSettingsTo(settings);
	}

}
