/*
 * Builds a titled "Structure output options" panel with a checkbox, a name text field and a type
 * combo box filled from StructureDataType type strings. The checkbox's item listener enables or
 * disables the two fields, which start disabled. loadSettingsFrom fills the controls from the keys
 * changeStructureOutput, structureName and structureType, falling back to false, DEFAULT_NAME and
 * DEFAULT_TYPE. saveSettingsTo writes the same keys back.
 */
package jp.co.selnevio.cheminfo.marvin.gui;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureDataTypeListCellRenderer;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public final class OutputOptionsPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 9000613827840431038L;

	public static final String DEFAULT_NAME = "Molecule";

	/**
	 * Used as the preselected combo entry when no structure type has been stored.
	 */
	public static final String DEFAULT_TYPE = MrvCellFactory.TYPE.getCellClass()
			.getSimpleName();

	private final JCheckBox m_changeStructureOutput;

	private final JTextField m_structureName;

	private final JComboBox m_structureType;

	/**
	 * The three controls are created before any layout, because createStructureOutputOptionsPanel
	 * attaches the listener to them and places them.
	 */
	public OutputOptionsPanel() {
		super();
		// Create Checkboxes
		m_changeStructureOutput = new JCheckBox("Change structure output");
		// Create Textboxes
		m_structureName = new JTextField("");
		// Create Comboboxes
		m_structureType = new JComboBox(StructureDataType.getTypeStrings()
				.toArray());

		// Create main collumn panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Create layout manager and constraint objects
		final JPanel optionsPanel = SwingUtil
				.createSubPanel("Structure output options");
		// The titled subpanel has a single grid cell; HORIZONTAL fill with a NORTHWEST anchor
		// stretches the inner panel across the width and pins it to the top left.
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);

		// Set the constraints
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		addComponent(optionsPanel, createStructureOutputOptionsPanel(), gridbag,
				c);
		add(optionsPanel);
	}

	/**
	 * Lays out three rows: the checkbox spans row 0, and rows 1 and 2 each hold a zero-weight
	 * label in column 0 and its control in column 1. Every constraint field is reset before each
	 * cell.
	 */
	private JPanel createStructureOutputOptionsPanel() {
		final JPanel panel = new JPanel();

		// Create layout manager and constraint objects
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);

		// The listener also fires on programmatic setSelected calls, so loading settings drives
		// the enabled state too.
		m_changeStructureOutput
				.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(
							final ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							m_structureName.setEnabled(true);
							m_structureType.setEnabled(true);
						} else if (e.getStateChange() == ItemEvent.DESELECTED) {
							m_structureName.setEnabled(false);
							m_structureType.setEnabled(false);
						}
					}
				});

		// Set the constraints

		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

		// Add checkbox
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(panel, m_changeStructureOutput, gridbag, c);
		// End of row

		// Add name and type
		c.gridwidth = 1;
		// With gridwidth back to 1, the label keeps its preferred width (weightx 0), and column 1
		// takes the extra space.
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(panel, "Structure name ", gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;

		m_structureName.setEnabled(false);
		// An empty text field has almost no preferred width, so a fixed 100x20 preferred and
		// minimum size keeps it usable when the grid shrinks.
		m_structureName.setPreferredSize(new Dimension(100, 20));
		m_structureName.setMinimumSize(new Dimension(100, 20));
		addComponent(panel, m_structureName, gridbag, c);
		// End of row

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(panel, "Structure type ", gridbag, c);

		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// Fill NONE keeps the combo at its preferred width even though its column is weighted.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

		m_structureType.setEnabled(false);
		m_structureType.setRenderer(new StructureDataTypeListCellRenderer());
		addComponent(panel, m_structureType, gridbag, c);

		return panel;
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings,
			final PortObjectSpec[] specs) throws NotConfigurableException {
		final boolean changeStructureOutput = settings.getBoolean(
				"changeStructureOutput", false);
		// If this changes the checkbox state, the listener runs: loading true enables both fields,
		// while loading false on a fresh panel leaves them disabled.
		m_changeStructureOutput.setSelected(changeStructureOutput);
		// Only a missing key falls back to DEFAULT_NAME; a stored empty string stays empty.
		final String structureName = settings.getString("structureName", null);
		m_structureName.setText(structureName == null ? DEFAULT_NAME
				: structureName);
		final String structureType = settings.getString("structureType", null);
		// A non-editable JComboBox ignores a stored value that is not among its items and keeps
		// its current selection.
		m_structureType
				.setSelectedItem(structureType == null ? DEFAULT_TYPE
						: structureType);
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		settings.addBoolean("changeStructureOutput",
				m_changeStructureOutput.isSelected());
		// The name is trimmed, so "  Mol  " is stored as "Mol".
		settings.addString("structureName", m_structureName.getText().trim());
		settings.addString("structureType", m_structureType.getSelectedItem()
				.toString());
	}
}
