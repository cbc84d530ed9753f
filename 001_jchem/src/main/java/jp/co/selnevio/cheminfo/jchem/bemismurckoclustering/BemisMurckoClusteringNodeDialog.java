/*
 * Builds the node's settings tab from two titled sub-panels stacked vertically: a text field for
 * the cluster level and a structure-column picker. loadSettingsFrom fills both from stored
 * settings and defaults the level to 3. saveSettingsTo writes them back under the same "level" key
 * the model reads. A level that is not a whole number is rejected here as invalid settings, while
 * the 1 to 3 range check is left to the model's validateSettings.
 */
package jp.co.selnevio.cheminfo.jchem.bemismurckoclustering;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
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

final class BemisMurckoClusteringNodeDialog extends MarvinNodeDialogPane {
    /**
     * Dialog component to edit the level of clusters.
     */
    private final JTextField m_level = new JTextField("");

    /**
     * Dialog component to select column containing structures.
     */
    private final DialogComponentColumnNameSelection m_column =
            StructureColumnUtil.createStructureColumnNameSelection(
                    BemisMurckoClusteringNodeModel.createStructureColumnModel(),
                    BemisMurckoClusteringNodeModel.IN_PORT);

    /**
     * Lays out the level row and the column picker, then registers both sub-panels as the single
     * "Options" tab.
     */
    BemisMurckoClusteringNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel optionsPanel = SwingUtil.createSubPanel("Bemis-Murcko Options");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;

        // The label cell gets zero weight, so any extra width goes to the field's cell, which has
        // weight 1.0.
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;

        addLabel(optionsPanel, "Level of clusters ", gridbag, c);

        c.gridx = 1;
        c.gridy = 0;

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER makes the text field the last cell of its row.
        c.gridwidth = GridBagConstraints.REMAINDER;

        // With fill NONE, GridBagLayout sizes the field from its preferred size, which is tiny for
        // empty text, so a fixed 100 by 20 preferred and minimum size keeps it usable.
        m_level.setPreferredSize(new Dimension(100, 20));
        m_level.setMinimumSize(new Dimension(100, 20));
        addComponent(optionsPanel, m_level, gridbag, c);

        panel.add(optionsPanel);

        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        // Fresh layout and constraints stop the level row's gridx 1 and REMAINDER values from
        // leaking into this panel.
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();

        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0;
        c.weighty = 1.0;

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
                                    DataTableSpec[] specs)
            throws NotConfigurableException {
        // A missing "level" key, as on a new node, falls back to 3.
        int level = settings.getInt("level", 3);

        m_level.setText(Integer.toString(level));
        // The picker loads its saved choice and lists columns from the given input specs.
        m_column.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {
        try {
            // Surrounding spaces are trimmed, so " 2 " saves as 2, while empty or non-numeric text
            // makes parseInt throw.
            settings.addInt("level", Integer.parseInt(m_level.getText().trim()));
        } catch (NumberFormatException e) {
            // Re-thrown as InvalidSettingsException so the dialog reports bad settings instead of
            // failing with a runtime error.
            throw new InvalidSettingsException(e.getMessage());
        }

        m_column.saveSettingsTo(settings);
    }
}
