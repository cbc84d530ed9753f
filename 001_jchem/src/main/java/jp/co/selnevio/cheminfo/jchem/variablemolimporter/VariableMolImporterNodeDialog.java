/*
 * Provides the configuration dialog for a node that imports molecules from a file whose location
 * is held in a chosen flow variable. The constructor builds an "Options" tab (variable choice,
 * field-name scanning scope, optional name, comment and file-name columns) and an "Output options"
 * tab backed by an OutputOptionsPanel. Item listeners tie each text field's enabled state to its
 * check box and fill in a default column name when a box is ticked. loadSettingsFrom and
 * saveSettingsTo read and write the same keys, then hand the same settings object to the output
 * options panel.
 */
package jp.co.selnevio.cheminfo.jchem.variablemolimporter;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.workflow.FlowVariable;

/**
 * The dialog lets the user select the attribute (flow variable) which
 * belongs to the files to be imported.
 *
 */
final class VariableMolImporterNodeDialog
extends MarvinNodeDialogPane {

	/** Combo box where the user selects the flow variable */
	private final JComboBox m_variableName;
	/** Check if we should check the whole file or not */
	private final JCheckBox m_checkWholeFile;
	/** The number of records to check */
	private final JTextField m_numberOfRecords;
	/** Import the molecule name as a separate field */
	private final JCheckBox m_molName;
	/** The name of the column to import the molecule name to */
	private final JTextField m_molNameColumnName;
	/** Import the comment as a separate field */
	private final JCheckBox m_comment;
	/** The name of the column to import the comment to */
	private final JTextField m_commentColumnName;
	/** Add the file name as a seperate column */
	private final JCheckBox m_addFileName;
	/** The name of the column to import the file name to */
	private final JTextField m_fileNameColumnName;
	/** The output options panel */
	private final OutputOptionsPanel m_outputOptionsPanel;

	/**
	 * New pane for configuring the node dialog.
	 */
	VariableMolImporterNodeDialog() {
		// Stays empty until loadSettingsFrom fills it with the names of the flow variables
		// available at that time.
		m_variableName = new JComboBox();

		m_checkWholeFile = new JCheckBox(
				"Check whole file for field names in selected file");
		m_numberOfRecords = new JTextField("");

		m_molName = new JCheckBox("Read the molecule name");
		m_molNameColumnName = new JTextField("");
		m_comment = new JCheckBox("Read the comment");
		m_commentColumnName = new JTextField("");
		m_addFileName = new JCheckBox("Add the input file name");
		m_fileNameColumnName = new JTextField("");

		// panel of the options tab
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel,
				BoxLayout.Y_AXIS));
		// Disables the record count while the whole-file box is ticked and re-enables it when the
		// box is cleared; the field starts enabled, matching the unticked box.
		m_checkWholeFile.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_numberOfRecords.setEnabled(false);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_numberOfRecords.setEnabled(true);
				}
			}
		});

		m_molName.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_molNameColumnName.setEnabled(true);
					// A default is written only when the field is blank after trimming, so
					// whitespace counts as blank and a name the user typed survives when the box
					// is cleared and ticked again. Clearing the box only disables the field and
					// keeps its text, which saveSettingsTo still writes.
					if (m_molNameColumnName.getText().trim().length() == 0) {
						m_molNameColumnName.setText("MolName");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_molNameColumnName.setEnabled(false);
				}
			}
		});

		// Same pattern as the molecule-name listener, with "Comment" as the default column name.
		m_comment.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_commentColumnName.setEnabled(true);
					if (m_commentColumnName.getText().trim().length() == 0) {
						m_commentColumnName.setText("Comment");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_commentColumnName.setEnabled(false);
				}
			}
		});

		// Same pattern again, with "File name" as the default column name.
		m_addFileName.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_fileNameColumnName.setEnabled(true);
					if (m_fileNameColumnName.getText().trim().length() == 0) {
						m_fileNameColumnName.setText("File name");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_fileNameColumnName.setEnabled(false);
				}
			}
		});

		// flow variable selection
		JPanel filePanel = SwingUtil
				.createSubPanel("Select variable holding input file location");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		filePanel.setLayout(gridbag);
		// One constraints object is reused for every cell, so each cell below resets every field
		// it relies on rather than inheriting values from the previous cell.
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

		m_variableName.setRenderer(new ConvenientComboBoxRenderer());
		m_variableName.setEditable(false);
		// Fixing the preferred and minimum size at 300x20 keeps the combo from shrinking when fill
		// is NONE or the list is empty.
		m_variableName.setPreferredSize(new Dimension(300, 20));
		m_variableName.setMinimumSize(new Dimension(300, 20));
		addComponent(filePanel, m_variableName, gridbag, c);
		optionsPanel.add(filePanel);

		// input options
		JPanel inputPanel = SwingUtil.createSubPanel("Input file options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER lets the whole-file check box span the full first row above the label and
		// field.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_checkWholeFile, gridbag, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		// Placing the label in column 1 indents the record-count row under the check box that
		// controls it.
		addLabel(inputPanel, "Number of records to check ", gridbag, c);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_numberOfRecords.setPreferredSize(new Dimension(100, 20));
		m_numberOfRecords.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_numberOfRecords, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_molName, gridbag, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Starts disabled to match the unticked check box, because the listeners react only to
		// later changes. The same holds for the other two column-name fields.
		m_molNameColumnName.setEnabled(false);
		m_molNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_molNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_molNameColumnName, gridbag, c);

		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_comment, gridbag, c);
		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_commentColumnName.setEnabled(false);
		m_commentColumnName.setPreferredSize(new Dimension(100, 20));
		m_commentColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_commentColumnName, gridbag, c);

		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_addFileName, gridbag, c);
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_fileNameColumnName.setEnabled(false);
		m_fileNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_fileNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_fileNameColumnName, gridbag, c);

		optionsPanel.add(inputPanel);

		// Tabs appear in the order they are added: options first, then output options.
		addTab("Options", optionsPanel);

		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final PortObjectSpec[] specs) throws NotConfigurableException {
		// Clearing first stops names from being appended again each time settings are loaded into
		// the same dialog.
		m_variableName.removeAllItems();
		Map<String, FlowVariable> flowVariables = getAvailableFlowVariables();
		for (String name : flowVariables.keySet()) {
			m_variableName.addItem(name);
		}
		String variableName = settings.getString("variable_name", null);
		// On a non-editable JComboBox, an item that is not in the list (including "") leaves the
		// selection unchanged. That selection is the first name added, or nothing when no flow
		// variables exist.
		m_variableName.setSelectedItem(variableName == null ? "" : variableName);
		// we check whether the whole file or only part of the file is checked
		boolean checkWholeFile = settings.getBoolean("checkWholeFile", false);
		// setSelected fires the item listener only if the state actually changes, so the record
		// field's enabled state is updated only then.
		m_checkWholeFile.setSelected(checkWholeFile);
		int numberOfRecords = settings.getInt("numberOfRecords", 100);
		m_numberOfRecords.setText(Integer.toString(numberOfRecords));
		// molecule name
		boolean molName = settings.getBoolean("molName", false);
		m_molName.setSelected(molName);
		String molNameColumnName = settings.getString("molNameColumnName",
				null);
		// The text is set after the check box, so a saved name overrides any default the listener
		// just inserted. For example, molName true with a saved "" ends with an enabled but empty
		// field.
		m_molNameColumnName.setText(
				molNameColumnName == null ? "" : molNameColumnName);
		// comment
		boolean comment = settings.getBoolean("comment", false);
		m_comment.setSelected(comment);
		String commentColumnName = settings.getString("commentColumnName",
				null);
		m_commentColumnName
				.setText(commentColumnName == null ? "" : commentColumnName);
		// file name
		boolean addFileName = settings.getBoolean("addFileName", false);
		m_addFileName.setSelected(addFileName);
		String fileNameColumnName = settings.getString("fileNameColumnName",
				null);
		m_fileNameColumnName
				.setText(fileNameColumnName == null ? "" : fileNameColumnName);
		// The output options panel reads its own keys from the same settings object and also
		// receives the port specs.
		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// the number of records to check
		try {
			// Parsed first, so text such as "abc" or an empty field throws before any key is
			// written. " 250 " is stored as 250. The value is parsed even when the field is
			// disabled because the whole file is checked.
			settings.addInt("numberOfRecords",
					Integer.parseInt(m_numberOfRecords.getText().trim()));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		// getSelectedItem returns null when the combo is empty, and that null is what gets stored.
		// loadSettingsFrom maps it back to "".
		settings.addString("variable_name", (String) m_variableName.getSelectedItem());
		settings.addBoolean("checkWholeFile", m_checkWholeFile.isSelected());
		settings.addBoolean("molName", m_molName.isSelected());
		// Column names are saved trimmed, whether or not their check box is ticked.
		settings.addString("molNameColumnName",
				m_molNameColumnName.getText().trim());
		settings.addBoolean("comment", m_comment.isSelected());
		settings.addString("commentColumnName",
				m_commentColumnName.getText().trim());
		settings.addBoolean("addFileName", m_addFileName.isSelected());
		settings.addString("fileNameColumnName",
				m_fileNameColumnName.getText().trim());
		// Written last, after every options-tab key, into the same settings object that
		// loadSettingsFrom passes to the panel.
		m_outputOptionsPanel.saveSettingsTo(settings);
	}

}
