/*
 * Builds the synthesis-code settings section of a node dialog and moves its values to and from
 * node settings. The constructor builds the widgets and ties their enabled state to the checkbox.
 * loadSettingsFrom fills each column selector from the input spec at the matching index and
 * records whether a fourth spec exists. saveSettingsTo writes the same keys back and relies on
 * that record, so a load must come before a save. Every selector and the name field start
 * disabled, matching the unchecked box, and change only through the checkbox listener.
 */
package jp.co.selnevio.cheminfo.jchem.bireactorbyinput;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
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

/**
 * Panel for the synthesis-code option. The checkbox switches three column selectors and the output
 * name field on or off. A fourth input spec (three reactant tables) adds a third reactant selector.
 */
public final class SynthesisCodePanel extends MarvinNodePanel {
  private static final long serialVersionUID = -3447032947921371919L;
  private final JCheckBox m_synthesisCode;
  /**
   * Passed as the border argument of every column selector built in the constructor.
   */
  private static final Border NO_BORDER = null;
  private final ColumnSelectionComboxBox m_reactionPropertiesColumn;
  private final ColumnSelectionComboxBox m_reactant1PropertiesColumn;
  private final ColumnSelectionComboxBox m_reactant2PropertiesColumn;
  private final JLabel m_reactant3Label = new JLabel("Field name in reactant 3 ");
  private final ColumnSelectionComboxBox m_reactant3PropertiesColumn;
  /**
   * Set only by loadSettingsFrom and read by saveSettingsTo; it stays false until the first load.
   */
  private boolean m_hasReactant3;
  private final JTextField m_synthesisCodeColumnName;
  
  public SynthesisCodePanel() {
    super();
    this.m_synthesisCode = new JCheckBox();
    // DataValue is the base interface of KNIME cell values, so each selector lists every column of
    // its table, whatever its type.
    this.m_reactionPropertiesColumn
        = new ColumnSelectionComboxBox(NO_BORDER, DataValue.class);
    this.m_reactant1PropertiesColumn
        = new ColumnSelectionComboxBox(NO_BORDER, DataValue.class);
    this.m_reactant2PropertiesColumn
        = new ColumnSelectionComboxBox(NO_BORDER, DataValue.class);
    this.m_reactant3PropertiesColumn
        = new ColumnSelectionComboxBox(NO_BORDER, DataValue.class);
    this.m_synthesisCodeColumnName = new JTextField("");
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // Enables the four selectors and the name field together when the box is checked and disables
    // them when it is unchecked. Because setSelected in loadSettingsFrom fires this listener
    // whenever it changes the state, loaded settings also set the enabled state. The reactant 3
    // selector is switched here even while it is hidden.
    this.m_synthesisCode.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          m_reactionPropertiesColumn.setEnabled(true);
          m_reactant1PropertiesColumn.setEnabled(true);
          m_reactant2PropertiesColumn.setEnabled(true);
          m_reactant3PropertiesColumn.setEnabled(true);
          m_synthesisCodeColumnName.setEnabled(true);
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
          m_reactionPropertiesColumn.setEnabled(false);
          m_reactant1PropertiesColumn.setEnabled(false);
          m_reactant2PropertiesColumn.setEnabled(false);
          m_reactant3PropertiesColumn.setEnabled(false);
          m_synthesisCodeColumnName.setEnabled(false);
        }
      }
    });
    
    // The titled sub-panel takes weight 1.0 and horizontal fill, so the inner grid stretches with
    // the dialog's width.
    JPanel optionsPanel = SwingUtil.createSubPanel("Synthesis code options");
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    optionsPanel.setLayout(gridbag);
    c.insets = new Insets(1, 1, 1, 1);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    addComponent(optionsPanel, createSynthesisCodeOptionsPanel(), gridbag, c);
    add(optionsPanel);
  }
  
  /**
   * Lays out a two-column grid: labels in column 0 with weight 0, inputs in column 1 with weight
   * 1.0, so the inputs take the spare width. Rows are 0 checkbox, 1 schema field, 2 reactant 1, 3
   * reactant 2, 4 output name and 5 reactant 3. The one constraints object is reused, so each row
   * resets the fields it relies on.
   */
  private JPanel createSynthesisCodeOptionsPanel() {
    JPanel panel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(gridbag);
    c.insets = new Insets(1, 1, 1, 1);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    addLabel(panel, "Generate synthesis code ", gridbag, c);
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor =  GridBagConstraints.WEST;
    addComponent(panel, this.m_synthesisCode, gridbag, c);
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    addLabel(panel, "Field name in schema ", gridbag, c);
    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
// Starts disabled to match the unchecked checkbox. The equal preferred and minimum size of 100 by
// 20 keep the selector from shrinking when the dialog is narrow.
this.m_reactionPropertiesColumn.setEnabled(false);
this.m_reactionPropertiesColumn.setPreferredSize(new Dimension(100, 20));
this.m_reactionPropertiesColumn.setMinimumSize(new Dimension(100, 20));
    addComponent(panel, this.m_reactionPropertiesColumn, gridbag, c);
    c.gridx = 0;
    c.gridy = 2;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    addLabel(panel, "Field name in reactant 1 ", gridbag, c);
    c.gridx = 1;
    c.gridy = 2;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
this.m_reactant1PropertiesColumn.setEnabled(false);
this.m_reactant1PropertiesColumn.setPreferredSize(new Dimension(100, 20));
this.m_reactant1PropertiesColumn.setMinimumSize(new Dimension(100, 20));
    addComponent(panel, this.m_reactant1PropertiesColumn, gridbag, c);
    c.gridx = 0;
    c.gridy = 3;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    addLabel(panel, "Field name in reactant 2 ", gridbag, c);
    c.gridx = 1;
    c.gridy = 3;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
this.m_reactant2PropertiesColumn.setEnabled(false);
this.m_reactant2PropertiesColumn.setPreferredSize(new Dimension(100, 20));
this.m_reactant2PropertiesColumn.setMinimumSize(new Dimension(100, 20));
    addComponent(panel, this.m_reactant2PropertiesColumn, gridbag, c);
    // The reactant 3 row goes at gridy 5, below the output-name row at 4, even though it is added
    // first, because the grid position sets the placement, not the order of adding. Weighty and
    // anchor are not reset here, so they carry over from row 3 as 1.0 and WEST.
    c.gridx = 0;
    c.gridy = 5;
    c.weightx = 0.0D;
    c.fill = GridBagConstraints.NONE;
    // Added with addComponent rather than addLabel because this label is a field whose visibility
    // loadSettingsFrom switches.
    addComponent(panel, this.m_reactant3Label, gridbag, c);
    c.gridx = 1;
    c.weightx = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    this.m_reactant3PropertiesColumn.setEnabled(false);
    addComponent(panel, this.m_reactant3PropertiesColumn, gridbag, c);
    c.gridx = 0;
    c.gridy = 4;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    addLabel(panel, "Field name in Output ", gridbag, c);
    c.gridx = 1;
    c.gridy = 4;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
this.m_synthesisCodeColumnName.setEnabled(false);
this.m_synthesisCodeColumnName.setPreferredSize(new Dimension(100, 20));
this.m_synthesisCodeColumnName.setMinimumSize(new Dimension(100, 20));
    addComponent(panel, this.m_synthesisCodeColumnName, gridbag, c);
    return panel;
  }
  
  /**
   * Expects specs 0 to 2 to be table specs for the schema, reactant 1 and reactant 2, and an
   * optional spec 3 for reactant 3. Missing keys fall back to false for the checkbox, an empty
   * column name for the selectors and "Synthesis Code" for the output name.
   */
  public void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
    boolean synthesisCode = settings.getBoolean("synthesisCode", false);
    this.m_synthesisCode.setSelected(synthesisCode);
    String reaction_properties_column = settings.getString("reaction_properties_column", null);
    // A null stored name becomes "", so update always gets a non-null column name.
    this.m_reactionPropertiesColumn
        .update((DataTableSpec) specs[0],
                reaction_properties_column == null ? "" : reaction_properties_column);
    String reactant1_properties_column = settings.getString("reactant1_properties_column", null);
    this.m_reactant1PropertiesColumn
        .update((DataTableSpec) specs[1],
                reactant1_properties_column == null ? "" : reactant1_properties_column);
    String reactant2_properties_column = settings.getString("reactant2_properties_column", null);
    this.m_reactant2PropertiesColumn
        .update((DataTableSpec) specs[2],
                reactant2_properties_column == null ? "" : reactant2_properties_column);
    // With four specs, for example, the reactant 3 row is shown and its stored column is loaded.
    // With three specs the row is hidden and that key is never read.
    this.m_hasReactant3 = specs.length > 3;
    this.m_reactant3Label.setVisible(this.m_hasReactant3);
    this.m_reactant3PropertiesColumn.setVisible(this.m_hasReactant3);
    if (this.m_hasReactant3) {
      String reactant3_properties_column = settings.getString("reactant3_properties_column", null);
      this.m_reactant3PropertiesColumn
          .update((DataTableSpec) specs[3],
                  reactant3_properties_column == null ? "" : reactant3_properties_column);
    }
    String synthesisCodeColumnName = settings.getString("synthesisCodeColumnName", null);
    this.m_synthesisCodeColumnName.setText(synthesisCodeColumnName == null ? "Synthesis Code" : synthesisCodeColumnName);
  }
  
  /**
   * Writes every column choice even when the checkbox is unchecked, so the choices survive
   * switching the option off. The reactant 3 key is written only if the last load saw a fourth
   * spec, so a node with two reactant tables never gets that key.
   */
  public void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    settings.addBoolean("synthesisCode", this.m_synthesisCode.isSelected());
    settings.addString("reaction_properties_column", this.m_reactionPropertiesColumn.getSelectedColumn());
    settings.addString("reactant1_properties_column", this.m_reactant1PropertiesColumn.getSelectedColumn());
    settings.addString("reactant2_properties_column", this.m_reactant2PropertiesColumn.getSelectedColumn());
    if (this.m_hasReactant3) {
      settings.addString("reactant3_properties_column", this.m_reactant3PropertiesColumn.getSelectedColumn());
    }
    // Trimmed so that surrounding spaces don't become part of the column name; for example " Code
    // " is saved as "Code".
    settings.addString("synthesisCodeColumnName", this.m_synthesisCodeColumnName.getText().trim());
  }
}
