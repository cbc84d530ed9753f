/*
 * Builds the node's single Options tab and moves its four settings between Swing components and
 * node settings. A text field for the maximum structure count and two check boxes sit in one grid
 * subpanel, and a structure column selector sits in a second subpanel. Item listeners on the two
 * boxes stop them from being active together: selecting canonical form disables the count field
 * and the major-contributor box, and selecting major contributors disables the canonical box.
 * loadSettingsFrom and saveSettingsTo use the same keys as ResonanceNodeModel, so the model
 * validates and applies what this dialog writes.
 */
package jp.co.selnevio.cheminfo.jchem.resonance;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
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

final class ResonanceNodeDialog extends MarvinNodeDialogPane {

    /**
     * Holds the maximum count as free text, so any input is accepted while editing; it is parsed
     * only when settings are saved.
     */
    private final JTextField m_maxResonance = new JTextField("");

    private final JCheckBox m_canonical = new JCheckBox("Take canonical form");

    private final JCheckBox m_mcontrib = new JCheckBox("Take major contributors");

    /**
     * Built from the model's own settings factory, so dialog and model read and write the same
     * structure column entry.
     */
    private final DialogComponentColumnNameSelection m_column;

    @SuppressWarnings("unchecked")
    ResonanceNodeDialog() {
        super();

        m_column = StructureColumnUtil.createStructureColumnNameSelection(
                ResonanceNodeModel.createStructureColumnModel(),
                ResonanceNodeModel.IN_PORT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel optionsPanel = SwingUtil.createSubPanel("Resonance Options");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Row 0 puts the label in column 0. The field in column 1 gets all the horizontal weight
        // and fill, so it stretches while the label keeps its size.
        addLabel(optionsPanel, "Max. number of structures ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        // Preferred and minimum size both set the field to 100x20, so it keeps that width even
        // when the panel is narrow.
        m_maxResonance.setPreferredSize(new Dimension(100, 20));
        m_maxResonance.setMinimumSize(new Dimension(100, 20));
        addComponent(optionsPanel, m_maxResonance, gridbag, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER makes the box span both grid columns. The value stays set on c, so it also
        // applies to the major-contributor row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Starts disabled. A DESELECTED event from m_mcontrib or loaded settings enable it.
        m_canonical.setEnabled(false);
        addComponent(optionsPanel, m_canonical, gridbag, c);
        m_canonical.addItemListener(new ItemListener() {
            // While canonical form is selected, the count field and the major-contributor box are
            // disabled; deselecting it enables both again.
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_maxResonance.setEnabled(false);
                    m_mcontrib.setEnabled(false);
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    m_maxResonance.setEnabled(true);
                    m_mcontrib.setEnabled(true);
                }
            }
        });

        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(optionsPanel, m_mcontrib, gridbag, c);
        m_mcontrib.addItemListener(new ItemListener() {
            // Only the canonical box is toggled here; the count field's enabled state is left to
            // the canonical listener.
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_canonical.setEnabled(false);
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    m_canonical.setEnabled(true);
                }
            }
        });
        panel.add(optionsPanel);

        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        // Fresh constraints, so the REMAINDER width and weights left on the old object do not
        // carry over into the column panel.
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
        panel.add(columnPanel);

        addTab("Options", panel);
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException {
        // The defaults (1000, off, on) match the model's initial field values, so a node with no
        // saved settings shows what the model would run with.
        int maxResonance = settings.getInt(ResonanceNodeModel.CFGKEY_MAXRESONANCE, 1000); 
        m_maxResonance.setText(Integer.toString(maxResonance));

        boolean canonical = settings.getBoolean(ResonanceNodeModel.CFGKEY_CANONICAL, false);
        // setSelected fires the listeners only when the state actually changes, so the canonical
        // box's enabled state is also set explicitly below.
        m_canonical.setSelected(canonical);

        boolean mcontrib = settings.getBoolean(ResonanceNodeModel.CFGKEY_MCONTRIB, true);
        m_mcontrib.setSelected(mcontrib);
        // Derived from the loaded value rather than from listener events, so the canonical box is
        // right even when neither setSelected call changed any state.
        m_canonical.setEnabled(!mcontrib);

        m_column.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        try {
          // Surrounding whitespace is trimmed, so " 50 " saves 50. Text such as "abc", or an empty
          // field, becomes an InvalidSettingsException carrying the parse message. The range is
          // not checked here; the model's validateSettings rejects values below 1.
          settings.addInt(ResonanceNodeModel.CFGKEY_MAXRESONANCE,
                          Integer.parseInt(m_maxResonance.getText().trim()));
        } catch (NumberFormatException e) {
          throw new InvalidSettingsException(e.getMessage());
        }
        settings.addBoolean(ResonanceNodeModel.CFGKEY_CANONICAL, m_canonical.isSelected());
        settings.addBoolean(ResonanceNodeModel.CFGKEY_MCONTRIB, m_mcontrib.isSelected());
        m_column.saveSettingsTo(settings);
    }
}
