/*
 * Builds the settings dialog for the similarity node as one Options tab with three sections: a
 * column selector for the query fingerprint column of input port 0, one for the target fingerprint
 * column of port 1, and a panel with the metric combo box, a free-text options field and a
 * dissimilarity/similarity radio pair. The metric, options and output type are read and written
 * under the same keys the node model uses. The radio action commands are the lower-case strings
 * the model compares its output type against. A listener on the combo enables the options field
 * only for TVERSKY and fills in its default parameters, and loading selects the metric before
 * setting the options text so that stored options replace that default.
 */
package jp.co.selnevio.cheminfo.jchem.similaritycalculator;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.vector.bitvector.BitVectorValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * Dialog for the Similarity Calculator node.
 */
final class SimilarityCalculatorNodeDialog extends MarvinNodeDialogPane {
    /**
     * Bound to the model's query column setting; offers only bit-vector columns of the first input
     * table.
     */
    private final DialogComponentColumnNameSelection m_queryColumn;

    /**
     * Bound to the model's target column setting; offers only bit-vector columns of the second
     * input table.
     */
    private final DialogComponentColumnNameSelection m_targetColumn;

    /**
     * Lists the keys of SIMILARITY_METRICS in insertion order, so TANIMOTO comes first; the
     * selected key, not its lower-case mapped name, is what gets saved.
     */
    private final JComboBox m_similarityMetric;

    /**
     * Extra metric parameters that the model appends to the metric name; editable only while
     * TVERSKY is selected.
     */
    private final JTextField m_similarityOptions;

    /**
     * Groups the two output radio buttons so only one is selected; the selected button's action
     * command is saved as the output type.
     */
    private final ButtonGroup m_outputType;

    /** Constructor */
    SimilarityCalculatorNodeDialog() {
        m_queryColumn = new DialogComponentColumnNameSelection(
                SimilarityCalculatorNodeModel.createQueryFingerprintColumnModel(),
                "The query fingerprint column", SimilarityCalculatorNodeModel.IN_PORT_0,
                BitVectorValue.class);
        m_targetColumn = new DialogComponentColumnNameSelection(
                SimilarityCalculatorNodeModel.createTargetFingerprintColumnModel(),
                "The target fingerprint column", SimilarityCalculatorNodeModel.IN_PORT_1,
                BitVectorValue.class);
        m_similarityMetric = new JComboBox(SimilarityCalculatorNodeModel.SIMILARITY_METRICS.keySet()
                .toArray());
        m_similarityOptions = new JTextField("");
        m_outputType = new ButtonGroup();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Runs on every selection, including the programmatic one in loadSettingsFrom, since
        // JComboBox.setSelectedItem fires an action event; any text already in the options field
        // is replaced each time.
        m_similarityMetric.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox) e.getSource();
                final String config = (String) cb.getSelectedItem();

                if(config.equals("TVERSKY")) {
                    // Tversky with default options
                    m_similarityOptions.setText("0.5;0.5");
                    m_similarityOptions.setEnabled(true);
                } else {
                    // Every other metric gets no parameters from this dialog, so the field is
                    // emptied and locked; the model then passes only the metric name to the
                    // calculator.
                    m_similarityOptions.setText("");
                    m_similarityOptions.setEnabled(false);
                }
            }
        });

        JRadioButton dissimilarity = new JRadioButton("Dissimilarity");
        // The action command, not the label, is what gets saved; it must stay lower case because
        // the model compares against "Dissimilarity".toLowerCase().
        dissimilarity.setActionCommand("dissimilarity");
        m_outputType.add(dissimilarity);
        JRadioButton similarity = new JRadioButton("Similarity");
        similarity.setActionCommand("similarity");
        m_outputType.add(similarity);

        // Each section gets its own GridBagLayout and fresh constraints, so values set for one
        // panel do not carry over into the next.
        JPanel queryColumnPanel = SwingUtil.createSubPanel("Query fingerprint column");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        queryColumnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(queryColumnPanel, m_queryColumn.getComponentPanel(), gridbag, c);
        panel.add(queryColumnPanel);

        JPanel targetColumnPanel = SwingUtil.createSubPanel("Target fingerprint column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        targetColumnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(targetColumnPanel, m_targetColumn.getComponentPanel(), gridbag, c);
        panel.add(targetColumnPanel);

        JPanel optionsPanel = SwingUtil.createSubPanel("Similarity Options");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        // Zero weights keep the label column at its preferred width, while the controls in column
        // 1 take weight 1.0 and absorb the extra space.
        c.weightx = 0.;
        c.weighty = 0.;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(optionsPanel, "Similarity metric ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, m_similarityMetric, gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(optionsPanel, "Similarity options ", gridbag, c);
        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Starts disabled because the listener only reacts to later selections; loadSettingsFrom
        // re-selects the metric and so sets the matching state.
        m_similarityOptions.setEnabled(false);
        // Fixed preferred and minimum sizes give the field a usable width, since fill NONE leaves
        // it at its own size, which an empty field keeps small.
        m_similarityOptions.setPreferredSize(new Dimension(100, 20));
        m_similarityOptions.setMinimumSize(new Dimension(100, 20));
        addComponent(optionsPanel, m_similarityOptions, gridbag, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.;
        c.weighty = 0.;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(optionsPanel, "Output type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Both radio buttons sit in column 1, on rows 2 and 3, under the single Output type label.
        addComponent(optionsPanel, dissimilarity, gridbag, c);
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, similarity, gridbag, c);
        panel.add(optionsPanel);

        addTab("Options", panel);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        m_queryColumn.loadSettingsFrom(settings, specs);
        m_targetColumn.loadSettingsFrom(settings, specs);
        // A missing key yields null and falls back to TANIMOTO and dissimilarity, the same values
        // the model starts with.
        String similarityMetric = settings.getString("similarityMetric", null);
        // Selecting the metric first triggers the combo listener, which resets the options field;
        // the next step overwrites that text with the stored options, while the enabled state
        // stays as the listener left it.
        m_similarityMetric.setSelectedItem(similarityMetric == null ? "TANIMOTO" : similarityMetric);
        String similarityOptions = settings.getString("similarityOptions", null);
        m_similarityOptions.setText(similarityOptions == null ? "" : similarityOptions);
        String outputType = settings.getString("outputType", null);
        setSelectedCommand(m_outputType, outputType == null ? "dissimilarity" : outputType);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        // Saves the map key, such as TVERSKY; the model looks it up in SIMILARITY_METRICS to get
        // the name passed to the calculator.
        settings.addString("similarityMetric", m_similarityMetric.getSelectedItem().toString());
        // Trimmed so that whitespace-only input is saved as empty, which the model treats as no
        // options.
        settings.addString("similarityOptions", m_similarityOptions.getText().trim());
        settings.addString("outputType", getSelectionCommand(m_outputType));
    }
}
