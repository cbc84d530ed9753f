/*
 * Builds the node's configuration dialog as one "Options" tab with two titled subpanels:
 * simulation options (force field, integrator and five numeric text fields) and structure column
 * choices. loadSettingsFrom fills the widgets from stored settings, using defaults for missing
 * keys. saveSettingsTo reads them back, parsing the text fields into numbers. The same string keys
 * are used in both methods, so a key renamed on one side alone breaks the round trip. A checkbox
 * listener enables or disables the add-column model, so the constructor's initial disable and the
 * later load of the checkbox state decide whether that selector is usable.
 */
package jp.co.selnevio.cheminfo.jchem.moleculardynamics;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

/**
 * <code>NodeDialog</code> for the "MolecularDynamics" Node.
 */
final class MolecularDynamicsNodeDialog extends MarvinNodeDialogPane {

    /**
     * Choices come from the key sets of the model's maps, so the saved string is a key of those
     * maps; the order shown follows each map's own iteration order.
     */
    private final JComboBox m_forceField = new JComboBox(MolecularDynamicsNodeModel.FORCE_FIELD.keySet().toArray());
    private final JComboBox m_integrator = new JComboBox(MolecularDynamicsNodeModel.INTEGRATOR.keySet().toArray());
    /**
     * Numeric fields start empty and receive text only in loadSettingsFrom, so they are parsed
     * only after a load has filled them.
     */
    private final JTextField m_stepno = new JTextField("");
    private final JTextField m_steptime = new JTextField("");
    private final JTextField m_temperature = new JTextField("");
    private final JTextField m_samplingStart = new JTextField("");
    private final JTextField m_samplingInterval = new JTextField("");
    /**
     * Structure column picker for input port 0, built from the node model's own settings model.
     */
    private final DialogComponentColumnNameSelection m_column = StructureColumnUtil.createStructureColumnNameSelection(MolecularDynamicsNodeModel.createStructureColumnModel(), 0);
    private final JCheckBox m_addInput = 
            new JCheckBox("Add selected column to the output");
    /**
     * Kept as a field so the checkbox listener and the constructor can change its enabled state
     * directly.
     */
    private final SettingsModelColumnName m_addColumnModel = MolecularDynamicsNodeModel.createAddColumnModel();
    /**
     * Accepts a column of any type from port 0, since every cell value is a DataValue.
     */
    private final DialogComponentColumnNameSelection m_addColumn = 
            new DialogComponentColumnNameSelection(
            m_addColumnModel, "The input column", 0, new Class[]{DataValue.class});

    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Analytics Platform.
     */
    MolecularDynamicsNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The listener fires only on an actual state change, so setSelected with the current value
        // leaves the model's enabled state as it is.
        m_addInput.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Selecting the checkbox enables the add-column selector bound to this model, and
                // deselecting disables it; other state changes are ignored.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    m_addColumnModel.setEnabled(true);
                else if (e.getStateChange() == ItemEvent.DESELECTED)
                    m_addColumnModel.setEnabled(false);
            }
        });
        JPanel optionsPanel = SwingUtil.createSubPanel("Molecular Dynamics Options");
        // The same constraints object is reused for every cell, so each cell resets all its
        // fields; a skipped field would keep the previous cell's value.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        
            c.insets = new Insets(1, 1, 1, 1);
            c.gridx = 0;
            c.gridy = 0;
            // Labels in column 0 get weight 0 and inputs in column 1 get weight 1, so extra width
            // goes to the input column and labels keep their natural size.
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Force field ", gridbag, c);

            c.gridx = 1;
            c.gridy = 0;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            // Combo boxes use fill NONE and keep their preferred width; text fields below use
            // HORIZONTAL fill.
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addComponent(optionsPanel, m_forceField, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Integrator ", gridbag, c);

            c.gridx = 1;
            c.gridy = 1;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addComponent(optionsPanel, m_integrator, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 2;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Simulation steps ", gridbag, c);
            c.gridx = 1;
            c.gridy = 2;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            // Setting both preferred and minimum size to 100 by 20 stops GridBagLayout from
            // shrinking the field to near zero width when space is tight.
            m_stepno.setPreferredSize(new Dimension(100, 20));
            m_stepno.setMinimumSize(new Dimension(100, 20));

            addComponent(optionsPanel, m_stepno, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 3;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Step time (fs) ", gridbag, c);
            
            c.gridx = 1;
            c.gridy = 3;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            m_steptime.setPreferredSize(new Dimension(100, 20));
            m_steptime.setMinimumSize(new Dimension(100, 20));

            addComponent(optionsPanel, m_steptime, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 4;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Initial temperature (K) ", gridbag, c);
            
            c.gridx = 1;
            c.gridy = 4;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            m_temperature.setPreferredSize(new Dimension(100, 20));
            m_temperature.setMinimumSize(new Dimension(100, 20));

            addComponent(optionsPanel, m_temperature, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 5;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Start time of display (fs) ", gridbag, c);
            
            c.gridx = 1;
            c.gridy = 5;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            m_samplingStart.setPreferredSize(new Dimension(100, 20));
            m_samplingStart.setMinimumSize(new Dimension(100, 20));

            addComponent(optionsPanel, m_samplingStart, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 6;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            addLabel(optionsPanel, "Frame interval (fs) ", gridbag, c);
            
            c.gridx = 1;
            c.gridy = 6;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            m_samplingInterval.setPreferredSize(new Dimension(100, 20));
            m_samplingInterval.setMinimumSize(new Dimension(100, 20));

            addComponent(optionsPanel, m_samplingInterval, gridbag, c); 
            
        panel.add(optionsPanel);
        
        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        
        // A fresh layout and constraints object keeps the options panel's settings out of this
        // panel.
        c.insets = new Insets(1, 1, 1, 1);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            // REMAINDER makes the picker span the whole row, so it does not share columns with the
            // indented row below.
            c.gridwidth = GridBagConstraints.REMAINDER;
            addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
            
            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            addComponent(columnPanel, m_addInput, gridbag, c);
            
            c.gridx = 0;
            c.gridy = 2;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
        // A 5-pixel strut in column 0 indents the add-column selector under the checkbox in column
        // 1.
        addComponent(columnPanel, Box.createHorizontalStrut(5), gridbag, c);
            c.gridx = 1;
            c.gridy = 2;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            // Starts disabled to match the unchecked checkbox; loadSettingsFrom re-enables it
            // through the listener when addInput is true.
            m_addColumnModel.setEnabled(false);
            addComponent(columnPanel, m_addColumn.getComponentPanel(), gridbag, c);
            
        panel.add(columnPanel);
        
        
        addTab("Options", panel);
    }

    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

        // A null default lets a missing key fall back to a fixed name. For an uneditable combo
        // box, setSelectedItem with a value not in the list leaves the current selection
        // unchanged.
        String forceField = settings.getString("forceField", null);
        m_forceField.setSelectedItem(forceField==null ? "Dreiding" : forceField);
        String integrator = settings.getString("integrator", null);
        m_integrator.setSelectedItem(integrator==null ? "Velocity Verlet" : integrator);
        // Defaults apply when a key is absent. For example, a new node shows 1000 steps, "0.1" fs,
        // "300.0" K (Double.toString of 300), "0.0" and "10.0".
        int stepno = settings.getInt("stepno", 1000);
        m_stepno.setText(Integer.toString(stepno));
        double steptime = settings.getDouble("steptime", 0.1);
        m_steptime.setText(Double.toString(steptime));
        double temperature = settings.getDouble("temperature", 300);
        m_temperature.setText(Double.toString(temperature));
        double samplingStart = settings.getDouble("samplingStart", 0.0);
        m_samplingStart.setText(Double.toString(samplingStart));
        double samplingInterval = settings.getDouble("samplingInterval", 10);
        m_samplingInterval.setText(Double.toString(samplingInterval));
        // The column components read their own keys from the same settings object and check them
        // against the input specs.
        m_column.loadSettingsFrom(settings, specs);
        // The checkbox is set before the add-column selector is loaded, so the listener has
        // already set the model's enabled state.
        boolean addInput = settings.getBoolean("addInput", false);
        m_addInput.setSelected(addInput);
        m_addColumn.loadSettingsFrom(settings, specs);
    }

    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Numbers are parsed first. If any text is not a number, the method fails before the
        // strings, column choices and flag are written.
        try
        {
            // Trimming allows surrounding spaces. Step count must be an integer, so "1000" parses
            // but "1000.0" or an empty field throws.
            settings.addInt("stepno", Integer.parseInt(m_stepno.getText().trim()));
            settings.addDouble("steptime", Double.parseDouble(m_steptime.getText().trim()));
            settings.addDouble("temperature", Double.parseDouble(m_temperature.getText().trim()));
            settings.addDouble("samplingStart", Double.parseDouble(m_samplingStart.getText().trim()));
            settings.addDouble("samplingInterval", Double.parseDouble(m_samplingInterval.getText().trim()));
            
        } catch (NumberFormatException e)
        {
            // Converts the parse error into the framework's settings error. The message is the
            // parser's own, such as "For input string: ..." for bad text.
            throw new InvalidSettingsException(e.getMessage());
        }
        // Stores the display string, which is also the model map key chosen in the combo box.
        settings.addString("forceField", m_forceField.getSelectedItem().toString());
        settings.addString("integrator", m_integrator.getSelectedItem().toString());
        m_column.saveSettingsTo(settings);
        settings.addBoolean("addInput", m_addInput.isSelected());
        m_addColumn.saveSettingsTo(settings);
    }
}
