package jp.co.selnevio.cheminfo.jchem.rxnsimilarity;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "RxnSimilarity" Node.
 * This node similarity calculator for reaction.
 * 
 *
 */
final class RxnSimilarityNodeDialog extends MarvinNodeDialogPane {

    private final DialogComponentColumnNameSelection m_queryColumn;
    private final DialogComponentColumnNameSelection m_targetColumn;
    private final JComboBox m_dissimilarityMetric;
    private final FingerprintsPanel m_fingerprintsPanel;

    /**
     * New pane for configuring the RxnSimilarity node dialog.
     */
    RxnSimilarityNodeDialog() {
        // The settings model comes from the node model's factory method, so the dialog reads and
        // writes the same "query_structure_column" key that the model validates and loads.
        m_queryColumn = StructureColumnUtil.createStructureColumnNameSelection(
                RxnSimilarityNodeModel.createQueryStructureColumnModel(), "The query structure column",
                RxnSimilarityNodeModel.IN_PORT_0);
        m_targetColumn = StructureColumnUtil.createStructureColumnNameSelection(
                RxnSimilarityNodeModel.createTargetStructureColumnModel(), "The target structure column",
                RxnSimilarityNodeModel.IN_PORT_1);
        // The items are the metric names in DISSIMILARITY_METRICS insertion order. If the static
        // initialiser of the model failed, the map and so this list are empty.
        m_dissimilarityMetric = new JComboBox(RxnSimilarityNodeModel.DISSIMILARITY_METRICS.keySet().toArray());

        JPanel panel = new JPanel();
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            JPanel queryColumnPanel = SwingUtil.createSubPanel("Query structure column");
            {
                GridBagLayout gridbag = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                queryColumnPanel.setLayout(gridbag);

                // Weight 1 with fill NONE keeps the selector at its preferred size, and WEST pins
                // it to the left of the spare space.
                c.insets = new Insets(1, 1, 1, 1);
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                addComponent(queryColumnPanel, m_queryColumn.getComponentPanel(), gridbag, c);
            }
            panel.add(queryColumnPanel);
            JPanel targetColumnPanel = SwingUtil.createSubPanel("Target structure column");
            {
                GridBagLayout gridbag = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                targetColumnPanel.setLayout(gridbag);

                c.insets = new Insets(1, 1, 1, 1);
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                addComponent(targetColumnPanel, m_targetColumn.getComponentPanel(), gridbag, c);
            }
            panel.add(targetColumnPanel);
            JPanel optionsPanel = SwingUtil.createSubPanel("Similarity Options");
            {
                GridBagLayout gridbag = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                optionsPanel.setLayout(gridbag);

                c.insets = new Insets(1, 1, 1, 1);
                c.gridx = 0;
                c.gridy = 0;
                // The label column takes no spare space. All extra width goes to the combo box in
                // column 1, which has weightx 1.
                c.weightx = 0;
                c.weighty = 0;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                addLabel(optionsPanel, "Dissimilarity metric ", gridbag, c);
                c.gridx = 1;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                addComponent(optionsPanel, m_dissimilarityMetric, gridbag, c);
            }
            panel.add(optionsPanel);
        }
        addTab("Options", panel);

        // The fingerprint options live on their own tab. The panel loads and saves its own
        // settings in the two methods below.
        m_fingerprintsPanel = new FingerprintsPanel();
        addTab("Fingerprints", m_fingerprintsPanel);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {

        // ATTENTION! Never store any node states in the dialog! There is no guarantee for the same
        // dialog instance being used in case another node is selected! The dialog CAN BE CLOSED during
        // an "apply" in which case a new instance is created that has to load the settings again!
        // Also the models are NOT AVAILABLE HERE!
        m_queryColumn.loadSettingsFrom(settings, specs);
        m_targetColumn.loadSettingsFrom(settings, specs);

        // A missing key is tolerated here and falls back to "ReactantTanimoto", the same default
        // the model field uses. The model itself requires the key.
        String dissimilarityMetric = settings.getString("dissimilarityMetric", null);
        m_dissimilarityMetric.setSelectedItem(dissimilarityMetric == null
                ? "ReactantTanimoto" : dissimilarityMetric);
        // The model's validateSettings requires "fingerprintLength", "maximumPatternLength" and
        // "numberOfBits", so this panel must write all three.
        m_fingerprintsPanel.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // ATTENTION! Never store any node states in the dialog! There is no guarantee for the same
        // dialog instance being used in case another node is selected! The dialog CAN BE CLOSED during
        // an "apply" in which case a new instance is created that has to load the settings again!
        // Also the models are NOT AVAILABLE HERE!
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        // The key must match the one the model reads in validateSettings and
        // loadValidatedSettingsFrom.
        settings.addString("dissimilarityMetric", m_dissimilarityMetric.getSelectedItem()
                .toString());
        m_fingerprintsPanel.saveSettingsTo(settings);
    }
}
