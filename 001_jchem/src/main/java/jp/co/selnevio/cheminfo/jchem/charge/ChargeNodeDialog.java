/*
 * Provides the options dialog of the charge node, with a charge type, three flags, a pH value and
 * a structure column. Two listeners keep dependent widgets in step: choosing the "Pi" type
 * disables the implicit-hydrogen box, and the pH field is enabled only while the
 * major-microspecies box is checked. loadSettingsFrom applies defaults for missing keys.
 * saveSettingsTo checks the pH text before it writes anything.
 */
package jp.co.selnevio.cheminfo.jchem.charge;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * Puts an options section and a structure-column section on one "Options" tab.
 */
final class ChargeNodeDialog extends MarvinNodeDialogPane {
	private final JComboBox m_type;
	private final JCheckBox m_implicitH;
	private final JCheckBox m_resonant;
	private final JCheckBox m_majormicro;
	private final JTextField m_pH;
	private final DialogComponentColumnNameSelection m_column;
	
	ChargeNodeDialog() {
		super();
		// The combo box lists the keys of ChargeNodeModel.TYPE in that map's iteration order.
		this.m_type = new JComboBox(ChargeNodeModel.TYPE.keySet().toArray());
		this.m_implicitH = new JCheckBox("Charges of implicit hydrogens");
		this.m_resonant = new JCheckBox("Take resonant structures");
		this.m_majormicro = new JCheckBox("Take major microspecies");
		this.m_pH = new JTextField("");
		// The column selector is backed by the settings model from ChargeNodeModel and reads the
		// spec of input port 0.
		this.m_column = StructureColumnUtil.createStructureColumnNameSelection(ChargeNodeModel.createStructureColumnModel(),
																					0);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel optionsPanel = SwingUtil.createSubPanel("Charge Options");
		GridBagLayout gridbag = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(optionsPanel, "Type ", gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor =  GridBagConstraints.WEST;
		addComponent(optionsPanel, this.m_type, gridbag, c);
		// Disables the implicit-hydrogen box when "Pi" is chosen and enables it for any other
		// type. The value in the box stays as it was and is still saved.
		this.m_type.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				String type = (String) cb.getSelectedItem();
				if (type.equals("Pi")) {
					m_implicitH.setEnabled(false);
				}else {
					m_implicitH.setEnabled(true);
				}
			}
		});
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_implicitH, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_resonant, gridbag, c);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_majormicro, gridbag, c);
		// Keeps the pH field enabled only while major microspecies is checked. Setting the box in
		// loadSettingsFrom fires this when the state changes.
		this.m_majormicro.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED)
				m_pH.setEnabled(true);
			else if (e.getStateChange() == ItemEvent.DESELECTED)
				m_pH.setEnabled(false);
			}
		});
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor =  GridBagConstraints.WEST;
		addLabel(optionsPanel, "at pH ", gridbag, c);
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor =  GridBagConstraints.WEST;
		// Starts disabled to match the unchecked major-microspecies box.
		this.m_pH.setEnabled(false);
		this.m_pH.setPreferredSize(new Dimension(100, 20));
		this.m_pH.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_pH, gridbag, c);
		panel.add(optionsPanel);
		// Gets a fresh layout and fresh constraints, so grid rows in this section count from 0
		// again.
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, this.m_column.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);
		addTab("Options", panel);
	}
	
	/**
	 * Defaults for missing keys are type "Total", implicit hydrogens and resonant structures on,
	 * major microspecies off, and pH 7.4. The pH goes back into the field as text, so the default
	 * shows as "7.4".
	 */
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		String type = settings.getString("type", null);
		// The combo box is not editable, so a stored type that is not among its items leaves the
		// current selection unchanged.
		this.m_type.setSelectedItem(type == null ? "Total" : type);
		boolean implicitH = settings.getBoolean("implicitH", true);
		this.m_implicitH.setSelected(implicitH);
		boolean resonant = settings.getBoolean("resonant", true);
		this.m_resonant.setSelected(resonant);
		boolean majormicro = settings.getBoolean("majormicro", false);
		this.m_majormicro.setSelected(majormicro);
		double pH = settings.getDouble("pH", 7.4);
		this.m_pH.setText(Double.toString(pH));
		this.m_column.loadSettingsFrom(settings, specs);
	}
	
	/**
	 * The pH is parsed first, so text that is not a number, such as "abc" or an empty field,
	 * raises InvalidSettingsException before any key is written. The text is parsed and saved even
	 * while the field is disabled.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		try {
			settings.addDouble("pH", Double.parseDouble(this.m_pH.getText().trim()));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		settings.addString("type", this.m_type.getSelectedItem().toString());
		settings.addBoolean("implicitH", this.m_implicitH.isSelected());
		settings.addBoolean("resonant", this.m_resonant.isSelected());
		settings.addBoolean("majormicro", this.m_majormicro.isSelected());
		this.m_column.saveSettingsTo(settings);
	}
}
