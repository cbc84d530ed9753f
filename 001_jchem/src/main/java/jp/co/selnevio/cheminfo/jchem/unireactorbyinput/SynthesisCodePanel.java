/*
 * Builds a settings panel for a node dialog in which one checkbox turns synthesis code generation
 * on and gates three inputs: a column from the first input table, a column from the second input
 * table, and the name for the output column. The constructor creates the widgets, wires the
 * checkbox listener and nests the grid from createSynthesisCodeOptionsPanel inside a titled
 * sub-panel. loadSettingsFrom fills the widgets from stored settings and the input specs, and
 * saveSettingsTo writes them back under the same four keys. The checkbox listener is the only code
 * that enables the three inputs, so they start disabled and follow the checkbox after each
 * selection change.
 */
package jp.co.selnevio.cheminfo.jchem.unireactorbyinput;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.ColumnSelectionComboxBox;

final class SynthesisCodePanel extends MarvinNodePanel
{

    private static final long serialVersionUID = -3447032947921371919L;

    /**
     * When checked, the two column selectors and the output name field are enabled; when
     * unchecked, they are disabled.
     */
    private final JCheckBox m_synthesisCode;

    /**
     * A null border, passed to both column combo boxes when they are built.
     */
    private static final Border NO_BORDER = null;

    private final ColumnSelectionComboxBox m_reactionPropertiesColumn;

    private final ColumnSelectionComboxBox m_reactant1PropertiesColumn;
    
    private final JTextField m_synthesisCodeColumnName;

    SynthesisCodePanel()
    {
        this.m_synthesisCode = new JCheckBox();
        // Filtering on DataValue offers columns of any value type, since every KNIME cell value
        // type extends DataValue.
        this.m_reactionPropertiesColumn = new ColumnSelectionComboxBox(
                NO_BORDER, new Class[] { DataValue.class });
        this.m_reactant1PropertiesColumn = new ColumnSelectionComboxBox(
                NO_BORDER, new Class[] { DataValue.class });
        this.m_synthesisCodeColumnName = new JTextField("");

        this.setLayout(new javax.swing.BoxLayout(this,
                javax.swing.BoxLayout.Y_AXIS));
        this.m_synthesisCode.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // 1 and 2 are ItemEvent.SELECTED and ItemEvent.DESELECTED, so checking the box
                // enables the three inputs and unchecking disables them.
                if (e.getStateChange() == 1)
                {
                	m_reactionPropertiesColumn.setEnabled(true);
                	m_reactant1PropertiesColumn.setEnabled(true);
                	m_synthesisCodeColumnName.setEnabled(true);
                }
                else if (e.getStateChange() == 2)
                {
                	m_reactionPropertiesColumn.setEnabled(false);
                	m_reactant1PropertiesColumn.setEnabled(false);
                	m_synthesisCodeColumnName.setEnabled(false);
                }
            }
        });
        JPanel optionsPanel = SwingUtil
                .createSubPanel("Synthesis code options");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // fill 2 is HORIZONTAL and anchor 18 is NORTHWEST, so the inner grid stretches across the
        // titled panel and sits at its top left.
        c.fill = 2;
        c.anchor = 18;
        addComponent(optionsPanel, createSynthesisCodeOptionsPanel(), gridbag,
                c);
        add(optionsPanel);
    }

    private JPanel createSynthesisCodeOptionsPanel()
    {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        // Labels in column 0 get zero weight and anchor 17 (WEST), so spare width goes to the
        // input column on the right.
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.fill = 0;
        c.anchor = 17;

        addLabel(panel, "Generate synthesis code ", gridbag, c);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.fill = 0;
        c.anchor = 17;
        addComponent(panel, this.m_synthesisCode, gridbag, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.fill = 0;
        c.anchor = 17;

        addLabel(panel, "Field name in schema ", gridbag, c);

        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.fill = 2;
        c.anchor = 17;
        // All three inputs start disabled to match the unchecked box; loadSettingsFrom enables
        // them only if selecting the checkbox fires a change.
        this.m_reactionPropertiesColumn.setEnabled(false);
        // Preferred and minimum sizes of 100 by 20 stop GridBagLayout from collapsing the combo
        // box when the dialog is narrow.
        this.m_reactionPropertiesColumn
                .setPreferredSize(new java.awt.Dimension(100, 20));
        this.m_reactionPropertiesColumn.setMinimumSize(new java.awt.Dimension(
                100, 20));
        addComponent(panel, this.m_reactionPropertiesColumn, gridbag, c);
        
    	c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.fill = 0;
        c.anchor = 17;
        
        addLabel(panel, "Field name in reactant 1 ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.fill = 2;
        c.anchor = 17;
        this.m_reactant1PropertiesColumn.setEnabled(false);
        this.m_reactant1PropertiesColumn
        .setPreferredSize(new java.awt.Dimension(100, 20));
        this.m_reactant1PropertiesColumn.setMinimumSize(new java.awt.Dimension(
                100, 20));
        addComponent(panel, this.m_reactant1PropertiesColumn, gridbag, c);
        
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.fill = 0;
        c.anchor = 17;
        
        addLabel(panel, "Field name in Output ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.fill = 2;
        c.anchor = 17;
        this.m_synthesisCodeColumnName.setEnabled(false);
        this.m_synthesisCodeColumnName
        .setPreferredSize(new java.awt.Dimension(100, 20));
        this.m_synthesisCodeColumnName.setMinimumSize(new java.awt.Dimension(
                100, 20));
        addComponent(panel, this.m_synthesisCodeColumnName, gridbag, c);
        
        return panel;
    }

    protected void loadSettingsFrom(NodeSettingsRO settings,
            PortObjectSpec[] specs) throws NotConfigurableException
    {
        // If the stored value is true, setSelected fires a SELECTED event and the listener enables
        // the inputs. If it is false, no event fires and the inputs keep the disabled state set
        // when the panel was built.
        boolean synthesisCode = settings.getBoolean("synthesisCode", false);
        this.m_synthesisCode.setSelected(synthesisCode);

        String reaction_properties_column = settings.getString(
                "reaction_properties_column", null);
        // specs must hold at least two DataTableSpec entries: index 0 lists the columns for the
        // reaction properties and index 1 the columns for reactant 1. A missing setting is passed
        // on as an empty string.
        this.m_reactionPropertiesColumn.update((DataTableSpec) specs[0],
                reaction_properties_column == null ? ""
                        : reaction_properties_column);

        String reactant1_properties_column = settings.getString(
        		"reactant1_properties_column", null);
        this.m_reactant1PropertiesColumn.update((DataTableSpec) specs[1],
        		reactant1_properties_column == null ? ""
        				: reactant1_properties_column);
        
        String synthesisCodeColumnName = settings.getString(
                "synthesisCodeColumnName", null);
        // Without a stored name, the field shows the default "Synthesis Code".
        this.m_synthesisCodeColumnName
                .setText(synthesisCodeColumnName == null ? "Synthesis Code"
                        : synthesisCodeColumnName);
    }

    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException
    {
        // The keys match the ones read in loadSettingsFrom, so a save followed by a load restores
        // the same state.
        settings.addBoolean("synthesisCode", this.m_synthesisCode.isSelected());
        settings.addString("reaction_properties_column",
                this.m_reactionPropertiesColumn.getSelectedColumn());
        settings.addString("reactant1_properties_column",
                this.m_reactant1PropertiesColumn.getSelectedColumn());
        // The output name is trimmed, so "  Code " is stored as "Code". The column selections are
        // stored exactly as the combo boxes return them.
        settings.addString("synthesisCodeColumnName",
                this.m_synthesisCodeColumnName.getText().trim());
    }
}
