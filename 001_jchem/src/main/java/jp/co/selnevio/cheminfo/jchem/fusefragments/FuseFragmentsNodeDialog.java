/*
 * Builds the settings pane for the fragment-fusing node and moves its values to and from the node
 * settings, under the same keys the model reads. Two radio buttons choose between a fixed count of
 * molecules per fused output and a target number of outputs, and their listeners enable only the
 * matching spinner. A checkbox turns on 2D lattice arrangement and enables the free-text column
 * count, and a column selector picks the input structure column. Loading fills each widget with a
 * default when its key is absent; saving turns a blank column count into -1 and rejects text that
 * is not an integer.
 */
package jp.co.selnevio.cheminfo.jchem.fusefragments;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "FuseFragments" Node.
 * 
 * @see jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane
 */
final class FuseFragmentsNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Holds both mode radio buttons, so at most one is selected; the action command of the
	 * selected one is stored as "outputType".
	 */
	private final ButtonGroup m_outputType = new ButtonGroup();
	
	/**
	 * Group size used in "fragsPerMol" mode; the model fixes 10 as its default and 1 as its
	 * minimum.
	 */
	private final JSpinner m_fragsPerMol = new JSpinner(
			new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 5));
	
	/**
	 * Target output count used in the other mode; the model later caps it at the input row count.
	 */
	private final JSpinner m_numOfFuseMols = new JSpinner(
			new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 10));
	
	private final JCheckBox m_arrange = new JCheckBox(
			"Arrange molecules in a 2D square lattice");

	/**
	 * Free text rather than a spinner, so it can be left blank; blank is saved as -1.
	 */
	private final JTextField m_columsNumber = new JTextField("");
	
	/**
	 * Built from the model's own settings factory and port index, so the selected column is stored
	 * under the key the model loads.
	 */
	private final DialogComponentColumnNameSelection m_column =
		StructureColumnUtil.createStructureColumnNameSelection(
				FuseFragmentsNodeModel.createStructureColumnModel(),
				FuseFragmentsNodeModel.IN_PORT);
	
    /**
     *  New pane for configuring node dialog.
     */
    FuseFragmentsNodeDialog() {
    	JPanel optionsTab = new JPanel();
    	optionsTab.setLayout(new BoxLayout(optionsTab, BoxLayout.Y_AXIS));
    	
    	// The action command must equal the literal the model compares in execute; any other
    	// stored value selects count mode there.
    	JRadioButton fragsPerMol = new JRadioButton("Fragments per molecule");
    	fragsPerMol.setActionCommand("fragsPerMol");
    	m_outputType.add(fragsPerMol);
    	// Only SELECTED events act; the DESELECTED event fired on the other button of the group is
    	// ignored, so each mode switch changes enablement once.
    	fragsPerMol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_fragsPerMol.setEnabled(true);
					m_numOfFuseMols.setEnabled(false);
				}
			}
		});

    	JRadioButton numOfFuseMols = new JRadioButton("No. of fuse molecules");
    	numOfFuseMols.setActionCommand("numOfFuseMols");
    	m_outputType.add(numOfFuseMols);
    	numOfFuseMols.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_fragsPerMol.setEnabled(false);
					m_numOfFuseMols.setEnabled(true);
				}
			}
		});
    	
    	JPanel optionsPanel = SwingUtil.createSubPanel("Fuse Fragments Options");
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
		addComponent(optionsPanel, fragsPerMol, gridbag, c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(optionsPanel, m_fragsPerMol, gridbag, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(optionsPanel, numOfFuseMols, gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Starts disabled because "fragsPerMol" is the default mode and its spinner is the one
		// enabled.
		m_numOfFuseMols.setEnabled(false);
		addComponent(optionsPanel, m_numOfFuseMols, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER lets the checkbox span the whole row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_arrange, gridbag, c);
		
		// Keeps the column-count field usable only while lattice arrangement is on.
		m_arrange.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_columsNumber.setEnabled(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_columsNumber.setEnabled(false);
				}
			}
		});
		
		
		
		// Resets the span set for the checkbox; without this the label would also take the whole
		// row and push the text field onto a new line.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(optionsPanel, "Number of columns ", gridbag, c);

		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// Fixes the field at 100 by 20 so it keeps its width when the panel is narrow.
		m_columsNumber.setPreferredSize(new Dimension(100, 20));
		m_columsNumber.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_columsNumber, gridbag, c);

		
		optionsTab.add(optionsPanel);
    	
    	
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
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
    	
		
    	optionsTab.add(columnPanel);
    	
    	addTab("Options", optionsTab);    	
    }

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		// A null default tells an absent key apart from a stored mode, so old or empty settings
		// fall back to "fragsPerMol".
		String outputType = settings.getString("outputType", null);
		setSelectedCommand(m_outputType, 
				outputType == null ? "fragsPerMol" : outputType);
		int fragsPerMol = settings.getInt("fragsPerMol", 10);
		m_fragsPerMol.setValue(fragsPerMol);
		int numOfFuseMols = settings.getInt("numOfFuseMols", 10);
		m_numOfFuseMols.setValue(numOfFuseMols);
		// The default of true matches the model's initial m_arrange.
		boolean arrange = settings.getBoolean("arrange", true);
		m_arrange.setSelected(arrange);
		// Set explicitly because setSelected fires no ItemEvent when the box already has that
		// state, so the listener alone might leave the field enabled wrongly.
		m_columsNumber.setEnabled(arrange);
		// -1 stands for "not set" and is shown as an empty field; for example a stored 4 shows as
		// "4", a stored -1 as "".
		int columsNumber = settings.getInt("columsNumber", -1);
		m_columsNumber.setText(columsNumber < 0 ? "" : Integer.toString(columsNumber));
		m_column.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) 
		throws InvalidSettingsException {
		// The column count is parsed first, so invalid text aborts saving before any other key is
		// written.
		try {
			String columsNumber = m_columsNumber.getText().trim();
			// Whitespace is trimmed first, so a field of only spaces also counts as blank and
			// saves -1.
			if(columsNumber.length() == 0) {
				settings.addInt("columsNumber",-1);
			} else {
				settings.addInt("columsNumber", Integer.parseInt(columsNumber));
			}
		}
		catch (NumberFormatException e) {
			// Turns parse failures such as "abc" into a settings error, which keeps the dialog
			// from applying them.
			throw new InvalidSettingsException(e.getMessage());
		}
		settings.addString("outputType", getSelectionCommand(m_outputType));
		settings.addInt("fragsPerMol", (Integer)m_fragsPerMol.getValue());
		settings.addInt("numOfFuseMols", (Integer)m_numOfFuseMols.getValue());
		settings.addBoolean("arrange", m_arrange.isSelected());
		m_column.saveSettingsTo(settings);
	}
}
