/*
 * Builds a tab of three labelled combo boxes filled from the option lists in
 * RxnSimilarityNodeModel, and copies their selected integers to and from three int settings.
 * loadSettingsFrom selects the stored numbers, with fixed fallbacks for missing keys.
 * saveSettingsTo casts each selection back to Integer, so these lists must hold Integer items.
 */
package jp.co.selnevio.cheminfo.jchem.rxnsimilarity;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Fingerprints" tab of the RxnSimilarity dialog: the chemical fingerprint options of the reaction
 * fingerprint, stored under "fingerprintLength", "maximumPatternLength" and "numberOfBits".
 */
final class FingerprintsPanel extends MarvinNodePanel {

    private static final long serialVersionUID = 1L;

    /**
     * The items are whatever the model's list yields through toArray, in the list's order.
     */
    private final JComboBox m_fingerprintLength = new JComboBox(
        RxnSimilarityNodeModel.FINGERPRINT_LENGTH.toArray());

    private final JComboBox m_maximumPatternLength = new JComboBox(
        RxnSimilarityNodeModel.MAXIMUM_PATTERN_LENGTH.toArray());

    private final JComboBox m_numberOfBits = new JComboBox(
        RxnSimilarityNodeModel.NUMBER_OF_BITS.toArray());

    FingerprintsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel optionsPanel = SwingUtil.createSubPanel("Reaction Fingerprint Options");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        String[] labels = {"Fingerprint length ", "Maximum pattern length ", "Number of bits "};
        // labels[i] and combos[i] share row i: the label in column 0, the combo in column 1 taking
        // the spare width but not stretched, since fill stays NONE.
        JComboBox[] combos = {m_fingerprintLength, m_maximumPatternLength, m_numberOfBits};
        for (int i = 0; i < combos.length; i++) {
            c.gridx = 0;
            c.gridy = i;
            c.weightx = 0.0;
            addLabel(optionsPanel, labels[i], gridbag, c);
            c.gridx = 1;
            c.weightx = 1.0;
            addComponent(optionsPanel, combos[i], gridbag, c);
        }
        add(optionsPanel);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        // Missing keys fall back to the model's defaults.
        m_fingerprintLength.setSelectedItem(settings.getInt("fingerprintLength", 2048));
        // The int is boxed and compared by equals; a value not among a non-editable combo's items
        // leaves its selection unchanged.
        m_maximumPatternLength.setSelectedItem(settings.getInt("maximumPatternLength", 6));
        m_numberOfBits.setSelectedItem(settings.getInt("numberOfBits", 2));
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The cast requires the selected item to be an Integer, which holds while the items come
        // from the model's lists.
        settings.addInt("fingerprintLength", (Integer) m_fingerprintLength.getSelectedItem());
        settings.addInt("maximumPatternLength", (Integer) m_maximumPatternLength.getSelectedItem());
        settings.addInt("numberOfBits", (Integer) m_numberOfBits.getSelectedItem());
    }
}
