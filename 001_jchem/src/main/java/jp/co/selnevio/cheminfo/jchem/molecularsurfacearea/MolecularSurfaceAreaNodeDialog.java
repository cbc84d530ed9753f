/*
 * Builds the settings dialog for the molecular surface area node: an options panel (surface area
 * type, solvent radius, increments, major microspecies and pH) stacked above a structure column
 * chooser, all under one "Options" tab. Item listeners tie field enabling to the choices: the
 * solvent radius field is editable only while "Solvent Accessible" is chosen, and the pH field
 * only while the major microspecies box is ticked. loadSettingsFrom fills every widget from stored
 * settings, falling back to defaults. saveSettingsTo parses the two text fields and writes
 * everything back under the same keys, so the key strings in both methods must stay identical.
 */
package jp.co.selnevio.cheminfo.jchem.molecularsurfacearea;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
 * <code>NodeDialog</code> for the "MolecularSurfaceArea" Node.
 */
final class MolecularSurfaceAreaNodeDialog extends MarvinNodeDialogPane
{
   // A button group for Surface Area Type
   private final ButtonGroup m_surfaceAreaType = new ButtonGroup();

   // text field for radius of the solvent
   private final JTextField m_solventRadius = new JTextField("");

   // checkbox for surface area increments
   private final JCheckBox m_increments = new JCheckBox("Show surface area increments");

   // checkbox for using the major microspecies at the given pH
   private final JCheckBox m_majormicro = new JCheckBox("Take major microspecies");

   // text field for pH
   private final JTextField m_pH = new JTextField("");

   // the structure column
   private final DialogComponentColumnNameSelection m_column = StructureColumnUtil.createStructureColumnNameSelection(MolecularSurfaceAreaNodeModel.createStructureColumnModel(), 0);

   /**
    * New pane for configuring the node dialog.
    */
   MolecularSurfaceAreaNodeDialog()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      /* start options panel */
      JPanel optionsPanel = SwingUtil.createSubPanel("Molecular Surface Area Options");

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      optionsPanel.setLayout(gridbag);

      // Row 0 holds the surface area radio panel; REMAINDER makes it span both grid columns above
      // the label and field rows.
      c.insets = new Insets(1, 1, 1, 1);
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridwidth = GridBagConstraints.REMAINDER;
      addComponent(optionsPanel, createSurfaceAreaPanel(), gridbag, c);

      // The constraints object is reused, so gridwidth must be reset from REMAINDER to 1, or the
      // label would swallow the whole row and push the text field onto a new line.
      c.gridwidth = 1;
      c.gridx = 0;
      c.gridy = 1;
      c.weightx = 0;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      addLabel(optionsPanel, "Solvent radius ", gridbag, c);
      c.gridx = 1;
      c.gridy = 1;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      // Disabled at first because "Van der Waals" is the default type; the solvent radio listener
      // enables it.
      m_solventRadius.setEnabled(false);
      m_solventRadius.setPreferredSize(new Dimension(100, 20));
      m_solventRadius.setMinimumSize(new Dimension(100, 20));
      addComponent(optionsPanel, m_solventRadius, gridbag, c);

      c.gridx = 0;
      c.gridy = 2;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = GridBagConstraints.REMAINDER;
      addComponent(optionsPanel, m_increments, gridbag, c);

      c.gridx = 0;
      c.gridy = 3;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = GridBagConstraints.REMAINDER;
      addComponent(optionsPanel, m_majormicro, gridbag, c);

      // Only real state changes produce events, so the pH field follows the box both when the user
      // clicks it and when loadSettingsFrom changes its selection.
      m_majormicro.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e)
         {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               m_pH.setEnabled(true);
            }
            else if (e.getStateChange() == ItemEvent.DESELECTED) {
               m_pH.setEnabled(false);
            }
         }
      });

      c.gridwidth = 1;
      c.gridx = 0;
      c.gridy = 4;
      c.weightx = 0;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      addLabel(optionsPanel, "at pH ", gridbag, c);
      c.gridx = 1;
      c.gridy = 4;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      // Starts disabled to match the unticked major microspecies box; a loaded value of true fires
      // the listener above and enables it.
      m_pH.setEnabled(false);
      m_pH.setPreferredSize(new Dimension(100, 20));
      m_pH.setMinimumSize(new Dimension(100, 20));
      addComponent(optionsPanel, m_pH, gridbag, c);

      panel.add(optionsPanel);
      /* end options panel */

      /* start column selection panel */
      JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
      // A fresh layout and constraints object keep the options panel's settings from leaking into
      // the column panel.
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
      /* end column selection panel */

      addTab("Options", panel);
   }

   /**
    * Creates Surface Area Panel
    * @return the panel
    */
   private JPanel createSurfaceAreaPanel()
   {
      JPanel panel = SwingUtil.createSubPanel("Surface area");
      panel.setLayout(new GridLayout(0, 1));

      JRadioButton vdw = new JRadioButton("Van der Waals");

      // The action command is the value stored under "surfaceAreaType", and loadSettingsFrom
      // selects a button by it, so these strings and the defaults there must match.
      vdw.setActionCommand("vdw");
      m_surfaceAreaType.add(vdw);
      panel.add(vdw);
      vdw.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e)
         {
            // No DESELECTED branch is needed: the group selects exactly one button at a time, and
            // the newly selected button's own listener sets the field state.
            if (e.getStateChange() == ItemEvent.SELECTED) {
               m_solventRadius.setEnabled(false);
            }
         }
      });

      JRadioButton solvent = new JRadioButton("Solvent Accessible");
      solvent.setActionCommand("solvent");
      m_surfaceAreaType.add(solvent);
      panel.add(solvent);
      solvent.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e)
         {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               m_solventRadius.setEnabled(true);
            }
         }
      });

      return panel;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException
   {
      // A missing key yields null, which falls back to "vdw", so older settings without this key
      // open with Van der Waals chosen.
      String surfaceAreaType = settings.getString("surfaceAreaType", null);
      setSelectedCommand(m_surfaceAreaType, surfaceAreaType == null ? "vdw" : surfaceAreaType);
      // Defaults of 1.4 and 7.4 show as "1.4" and "7.4" via Double.toString when the keys are
      // absent.
      double solventRadius = settings.getDouble("solventRadius", 1.4);
      m_solventRadius.setText(Double.toString(solventRadius));
      boolean increments = settings.getBoolean("increments", false);
      m_increments.setSelected(increments);
      boolean majormicro = settings.getBoolean("majormicro", false);
      m_majormicro.setSelected(majormicro);
      double pH = settings.getDouble("pH", 7.4);
      m_pH.setText(Double.toString(pH));
      // The column component reads its own key and checks it against the input specs.
      m_column.loadSettingsFrom(settings, specs);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException
   {
      try
      {
         // Both numbers are parsed even while their fields are disabled, so a non-numeric leftover
         // such as "abc" still blocks saving. Text is trimmed first, so " 7.4 " saves as 7.4.
         settings.addDouble("solventRadius", Double.parseDouble(m_solventRadius.getText().trim()));
         settings.addDouble("pH", Double.parseDouble(m_pH.getText().trim()));
      }
      catch (NumberFormatException e)
      {
         // Turning the parse error into InvalidSettingsException rejects the dialog input with the
         // parser's message. Because the throw happens before the later add calls, none of the
         // remaining settings are written on failure.
         throw new InvalidSettingsException(e.getMessage());
      }

      // Stores the action command of the chosen radio button, either "vdw" or "solvent", read back
      // by loadSettingsFrom.
      settings.addString("surfaceAreaType", getSelectionCommand(m_surfaceAreaType));
      settings.addBoolean("increments", m_increments.isSelected());
      settings.addBoolean("majormicro", m_majormicro.isSelected());
      m_column.saveSettingsTo(settings);
   }

}
