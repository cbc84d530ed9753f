/*
 * Builds a tab whose card layout holds one card for each descriptor with options, plus a "none"
 * card, and show() picks a card by descriptor name. Loading and saving ignore which card is
 * visible. loadSettingsFrom fills every field, refilling the file combo from
 * WardsNodeModel.PF_FILE_HISTORY before selecting the stored name. saveSettingsTo writes every key
 * and fails if the diameter text is not an integer. The Browse button appends the chosen file to
 * the combo and selects it.
 */
package jp.co.selnevio.cheminfo.jchem.wards;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Descriptors" tab of the Wards and MolSimilarity dialogs: the options of the chosen descriptor. Chemical
 * fingerprints ("cf"): "cfFingerprintLength", "maximumPatternLength", "numberOfBits"; ECFP ("ecfp"):
 * "ecfpFingerprintLength", "diameter"; pharmacophore fingerprints ("pf"): the XML configuration "file_name".
 * The other descriptors have no options. All keys are saved whichever descriptor is shown.
 */
public final class DescriptorsPanel extends MarvinNodePanel {

    private static final long serialVersionUID = 1L;

    /**
     * Card names with options; they must match the names used when the cards are added, and show()
     * maps any other name to "none".
     */
    private static final String[] CARDS = {"cf", "ecfp", "pf"};

    private final CardLayout m_cards = new CardLayout();

    private final JPanel m_options = new JPanel(m_cards);

    /**
     * A separate combo from the ECFP one on the same list, so the two lengths are chosen and saved
     * independently.
     */
    private final JComboBox m_cfFingerprintLength = new JComboBox(WardsNodeModel.FINGERPRINT_LENGTH.toArray());

    private final JComboBox m_maximumPatternLength = new JComboBox(WardsNodeModel.MAXIMUM_PATTERN_LENGTH.toArray());

    private final JComboBox m_numberOfBits = new JComboBox(WardsNodeModel.NUMBER_OF_BITS.toArray());

    private final JComboBox m_ecfpFingerprintLength = new JComboBox(WardsNodeModel.FINGERPRINT_LENGTH.toArray());

    private final JTextField m_diameter = new JTextField("");

    private final JComboBox m_fileName = new JComboBox();

    /**
     * New panel, showing the chemical fingerprint options.
     */
    public DescriptorsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // subPanel uses fill NONE, so preferred sizes set the widths; an empty text field would
        // otherwise be very narrow.
        m_diameter.setPreferredSize(new Dimension(100, 20));
        // Editable so a path can be typed; saveSettingsTo reads the editor rather than the
        // selection.
        m_fileName.setEditable(true);
        m_fileName.setPreferredSize(new Dimension(300, 20));
        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                AlchemistFileChooser chooser = new AlchemistFileChooser();
                // Only the xml filter is offered, with no "all files" choice.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileFilter(new FileNameExtensionFilter("xml", "Configuration file"));
                if (chooser.showOpenDialog(DescriptorsPanel.this) == JFileChooser.APPROVE_OPTION) {
                    String newFile = chooser.getSelectedFile().getAbsolutePath();
                    // Removing first keeps a path listed once, moved to the end, when it is chosen
                    // again.
                    m_fileName.removeItem(newFile);
                    m_fileName.addItem(newFile);
                    m_fileName.setSelectedItem(newFile);
                }
            }
        });
        // Being added first makes "cf" the card shown before show() is called.
        m_options.add(subPanel("Chemical Fingerprint Options", new String[]{"Fingerprint length ",
            "Maximum pattern length ", "Number of bits "}, m_cfFingerprintLength, m_maximumPatternLength,
            m_numberOfBits), "cf");
        m_options.add(subPanel("ECFP Options", new String[]{"Fingerprint length ", "Diameter "},
            m_ecfpFingerprintLength, m_diameter), "ecfp");
        // The empty label fills column 0 of row 1, so the button sits in column 1 under the combo.
        m_options.add(subPanel("Pharmacophore Fingerprint Options", new String[]{"Configuration file ", ""},
            m_fileName, browse), "pf");
        // The fallback card for descriptors without options.
        m_options.add(new JLabel("No options for this descriptor."), "none");
        add(m_options);
    }

    private JPanel subPanel(final String title, final String[] labels, final JComponent... components) {
        JPanel panel = SwingUtil.createSubPanel(title);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Component i goes in row i beside labels[i], so labels must be at least as long as
        // components.
        for (int i = 0; i < components.length; i++) {
            c.gridx = 0;
            c.gridy = i;
            c.weightx = 0.0;
            addLabel(panel, labels[i], gridbag, c);
            c.gridx = 1;
            c.weightx = 1.0;
            addComponent(panel, components[i], gridbag, c);
        }
        return panel;
    }

    /**
     * Shows the options of a descriptor.
     *
     * @param name the descriptor's short name ("cf", "ecfp", "pf", "maccs" ...)
     */
    public void show(final String name) {
        // E.g. "ecfp" shows its card, while "maccs" or null is not in CARDS and shows "none".
        m_cards.show(m_options, Arrays.asList(CARDS).contains(name) ? name : "none");
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        // Missing keys fall back to the models' defaults.
        m_cfFingerprintLength.setSelectedItem(settings.getInt("cfFingerprintLength", 1024));
        m_maximumPatternLength.setSelectedItem(settings.getInt("maximumPatternLength", 7));
        m_numberOfBits.setSelectedItem(settings.getInt("numberOfBits", 3));
        m_ecfpFingerprintLength.setSelectedItem(settings.getInt("ecfpFingerprintLength", 1024));
        // The diameter is kept as free text and checked only on save.
        m_diameter.setText(Integer.toString(settings.getInt("diameter", 4)));
        // Clearing before refilling from the history keeps repeated dialog openings from
        // duplicating entries.
        m_fileName.removeAllItems();
        for (String fileName : WardsNodeModel.PF_FILE_HISTORY.getHistory()) {
            m_fileName.addItem(fileName);
        }
        // An editable combo accepts a value that is not among its items, so a stored path absent
        // from the history still appears in the editor.
        m_fileName.setSelectedItem(settings.getString("file_name", ""));
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        settings.addInt("cfFingerprintLength", (Integer) m_cfFingerprintLength.getSelectedItem());
        settings.addInt("maximumPatternLength", (Integer) m_maximumPatternLength.getSelectedItem());
        settings.addInt("numberOfBits", (Integer) m_numberOfBits.getSelectedItem());
        settings.addInt("ecfpFingerprintLength", (Integer) m_ecfpFingerprintLength.getSelectedItem());
        try {
            // The text is trimmed and parsed, e.g. " 4 " saves 4; an empty or non-integer text
            // such as "4.5" aborts the save with the parser's message.
            settings.addInt("diameter", Integer.parseInt(m_diameter.getText().trim()));
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
        // The editor text, so a typed path is kept.
        settings.addString("file_name", m_fileName.getEditor().getItem().toString());
    }
}
