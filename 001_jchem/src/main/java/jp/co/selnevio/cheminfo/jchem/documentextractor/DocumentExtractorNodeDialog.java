/*
 * Builds the settings dialog of the document extractor node across three tabs and keeps the
 * enabled state of its fields consistent with the user's choices. Every check box is created
 * through check, which records it under its settings key, with a default, in two parallel maps.
 * loadSettingsFrom and saveSettingsTo iterate those maps, so a box added through check is loaded
 * and saved without further code. Two listeners, m_source and m_enable, recompute which fields are
 * enabled; they run on each relevant change and once more at the end of loading. The file name can
 * be typed, picked from history, browsed for, or supplied by the "file_name" flow variable.
 */
package jp.co.selnevio.cheminfo.jchem.documentextractor;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.workflow.FlowVariable;

/**
 * <code>NodeDialog</code> for the "DocumentExtractor" Node: the document (a file or a web
 * location), what to look for in it, the output columns and the structure output. The keys and
 * defaults are those the model reads.
 */
final class DocumentExtractorNodeDialog extends MarvinNodeDialogPane {

    /**
     * The extensions accepted by the Browse dialog's file filter.
     */
    private static final String[] EXTENSIONS = {"pdf", "html", "htm", "txt", "xml", "doc", "docx", "xls",
            "xlsx", "ppt", "pptx", "odt"};

    /**
     * Holds the File and Web radio buttons. Their action commands, "file" and "web", are the
     * values stored under "documentType".
     */
    private final ButtonGroup m_documentType = new ButtonGroup();
    private final JComboBox<String> m_fileName = new JComboBox<>();
    private final JButton m_browse = new JButton("Browse...");
    private final JComboBox<String> m_webUrl = new JComboBox<>();

    /** Every check box by its key, and its default. */
    private final Map<String, JCheckBox> m_checks = new LinkedHashMap<>();
    /**
     * Has the same keys as m_checks and supplies the value used when a key is missing from the
     * settings.
     */
    private final Map<String, Boolean> m_defaults = new LinkedHashMap<>();

    private final JTextField m_insideTag = new JTextField("");
    /**
     * The context radius may start at 0, while the timeout and page numbers start at 1; all can go
     * up to Integer.MAX_VALUE.
     */
    private final JSpinner m_contextRadiusNumber = new JSpinner(new SpinnerNumberModel(40, 0, Integer.MAX_VALUE, 1));
    /**
     * Lists the keys of the model's OSR tool map. m_enable treats the item "Off" as turning OSR
     * off.
     */
    private final JComboBox<String> m_enableOSR =
            new JComboBox<>(DocumentExtractorNodeModel.OSR_TOOLS.keySet().toArray(new String[0]));
    private final JSpinner m_osrTimeout = new JSpinner(new SpinnerNumberModel(20, 1, Integer.MAX_VALUE, 1));
    private final JSpinner m_startPageNumber = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner m_endPageNumber = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final OutputOptionsPanel m_outputOptionsPanel = new OutputOptionsPanel();

    /** Enables the fields of the chosen source. */
    private final ActionListener m_source;

    /** Enables the fields that the check boxes and the OSR tool switch on. */
    private final Runnable m_enable;

    DocumentExtractorNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // document source: a file with its history, browser and flow variable, or a web location
        JRadioButton file = new JRadioButton("File");
        file.setActionCommand("file");
        JRadioButton web = new JRadioButton("Web");
        web.setActionCommand("web");
        m_documentType.add(file);
        m_documentType.add(web);
        // The chooser opens on the typed or selected path, if there is one. On approval the chosen
        // path moves to the end of the list; removing it first keeps it from appearing twice.
        m_browse.addActionListener(e -> {
            AlchemistFileChooser chooser = new AlchemistFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter();
            for (String ext : EXTENSIONS) {
                filter.addExtension(ext);
            }
            filter.setDescription("Documents");
            chooser.setFileFilter(filter);
            String selectedFile = getSelectedFile();
            if (selectedFile.length() > 0) {
                chooser.setSelectedFile(new File(selectedFile));
            }
            if (chooser.showOpenDialog(panel.getParent()) == JFileChooser.APPROVE_OPTION) {
                String newFile = chooser.getSelectedFile().getAbsolutePath();
                m_fileName.removeItem(newFile);
                m_fileName.addItem(newFile);
                m_fileName.setSelectedItem(newFile);
            }
        });
        // While replacement by the "file_name" flow variable is on, the file combo and Browse are
        // disabled and the combo shows the variable's value.
        FlowVariableModel fvm = createFlowVariableModel("file_name", FlowVariable.Type.STRING);
        fvm.addChangeListener(e -> {
            m_fileName.setEnabled(file.isSelected() && !fvm.isVariableReplacementEnabled());
            m_browse.setEnabled(file.isSelected() && !fvm.isVariableReplacementEnabled());
            // The value is applied only while replacement is enabled; otherwise the combo keeps
            // its own text.
            fvm.getVariableValue().filter(v -> fvm.isVariableReplacementEnabled())
                    .ifPresent(v -> m_fileName.setSelectedItem(v.getStringValue()));
        });
        // Ignores its event, which lets loadSettingsFrom call it with null. The file controls also
        // need the flow variable to be off, while the web combo depends only on its radio button.
        m_source = e -> {
            m_fileName.setEnabled(file.isSelected() && !fvm.isVariableReplacementEnabled());
            m_browse.setEnabled(file.isSelected() && !fvm.isVariableReplacementEnabled());
            m_webUrl.setEnabled(web.isSelected());
        };
        file.addActionListener(m_source);
        web.addActionListener(m_source);
        // Both combos are editable, so the text is read from the editor rather than from the
        // selection.
        for (JComboBox<String> combo : List.of(m_fileName, m_webUrl)) {
            combo.setRenderer(new ConvenientComboBoxRenderer());
            combo.setEditable(true);
            combo.setPreferredSize(new Dimension(300, 20));
            combo.setMinimumSize(new Dimension(300, 20));
        }
        JPanel sourcePanel = SwingUtil.createSubPanel("Document location");
        addRow(sourcePanel, 0, file, m_fileName, m_browse, new FlowVariableModelButton(fvm));
        addRow(sourcePanel, 1, web, m_webUrl);
        panel.add(sourcePanel);

        // text mining: each kind of name, the context, OCR
        JPanel textPanel = SwingUtil.createSubPanel("Text mining");
        JCheckBox text = check("enableText", "Find structures in the text", true);
        addRow(textPanel, 0, text);
        // Each row holds a settings key, a label and a default written as "true" or "false" for
        // Boolean.parseBoolean. m_enable reads this array again.
        String[][] kinds = {{"enableSystematic", "Systematic names", "true"}, {"enableCommon", "Common names", "true"},
                {"enableAcronyms", "Acronyms (with common names)", "false"}, {"enableSmiles", "SMILES", "true"},
                {"enableInchi", "InChI", "true"}, {"enableCASnum", "CAS numbers", "false"},
                {"enableElements", "Elements", "false"}, {"enableIons", "Ions", "false"},
                {"enableGroups", "Groups", "true"}, {"enableContextIndex", "Context index", "false"},
                {"enableOcr", "Optical character recognition (OCR)", "true"}};
        for (int i = 0; i < kinds.length; i++) {
            addRow(textPanel, 1 + i, check(kinds[i][0], kinds[i][1], Boolean.parseBoolean(kinds[i][2])));
        }
        JCheckBox insideTag = check("enableInsideTag", "Only inside the tag", false);
        JCheckBox contextRadius = check("enableContextRadius", "Context radius (characters)", false);
        m_insideTag.setPreferredSize(new Dimension(100, 20));
        // The row numbers leave a gap after the kinds. GridBagLayout gives empty rows no height,
        // so only their order matters.
        addRow(textPanel, 20, insideTag, m_insideTag);
        addRow(textPanel, 21, contextRadius, m_contextRadiusNumber);
        panel.add(textPanel);

        // structure recognition in images, embedded objects, pages
        JPanel imagePanel = SwingUtil.createSubPanel("Images and pages");
        addRow(imagePanel, 0, new JLabel("Optical structure recognition (OSR) tool "), m_enableOSR);
        addRow(imagePanel, 1, new JLabel("OSR tool timeout (s) "), m_osrTimeout);
        addRow(imagePanel, 2, check("enableFilterOSR", "Filter the OSR results", true));
        addRow(imagePanel, 3, check("enableOLE", "Read embedded (OLE) objects", true));
        JCheckBox startPage = check("enableStartPage", "Start page", false);
        JCheckBox endPage = check("enableEndPage", "End page", false);
        addRow(imagePanel, 4, startPage, m_startPageNumber);
        addRow(imagePanel, 5, endPage, m_endPageNumber);
        panel.add(imagePanel);
        addTab("Options", panel);

        // the information columns
        JPanel columnPanel = SwingUtil.createSubPanel("Information columns");
        // The information columns are check boxes too, so they load and save through the same
        // maps, under keys such as "type" and "page".
        String[][] columns = {{"type", "Type", "true"}, {"text", "Text", "true"}, {"character", "Character", "false"},
                {"context", "Context", "true"}, {"contextIndex", "Context index", "false"},
                {"confidence", "Confidence (OSR)", "false"}, {"page", "Page", "true"}, {"section", "Section", "false"},
                {"document", "Document", "false"}};
        for (int i = 0; i < columns.length; i++) {
            addRow(columnPanel, i, check(columns[i][0], columns[i][1], Boolean.parseBoolean(columns[i][2])));
        }
        addTab("Information columns", columnPanel);
        addTab("Output options", m_outputOptionsPanel);

        // what each switch enables
        m_enable = () -> {
            // All kinds follow the main text box. Acronyms are overridden on the next line, so
            // this order matters.
            for (int i = 0; i < kinds.length; i++) {
                m_checks.get(kinds[i][0]).setEnabled(text.isSelected());
            }
            // With text on but common names off, the acronyms box is greyed out.
            m_checks.get("enableAcronyms").setEnabled(text.isSelected() && m_checks.get("enableCommon").isSelected());
            insideTag.setEnabled(text.isSelected());
            contextRadius.setEnabled(text.isSelected());
            m_insideTag.setEnabled(text.isSelected() && insideTag.isSelected());
            m_contextRadiusNumber.setEnabled(text.isSelected() && contextRadius.isSelected());
            // Any selected tool except "Off", "Auto" included, enables the timeout and the filter
            // box.
            boolean osr = !"Off".equals(m_enableOSR.getSelectedItem());
            m_osrTimeout.setEnabled(osr);
            m_checks.get("enableFilterOSR").setEnabled(osr);
            m_startPageNumber.setEnabled(startPage.isSelected());
            m_endPageNumber.setEnabled(endPage.isSelected());
        };
        // Registered once every box exists. Any box, not only the switches, reruns m_enable.
        for (JCheckBox box : m_checks.values()) {
            box.addItemListener(e -> m_enable.run());
        }
        m_enableOSR.addActionListener(e -> m_enable.run());
    }

    /** A check box for a key with its default. */
    private JCheckBox check(final String key, final String label, final boolean def) {
        JCheckBox box = new JCheckBox(label);
        // A repeated key would replace the earlier entry, so only the last box made with that key
        // would be loaded and saved.
        m_checks.put(key, box);
        m_defaults.put(key, def);
        return box;
    }

    /** Lays components out in a row of a sub-panel, the last one taking the rest of the row. */
    private void addRow(final JPanel panel, final int row, final Component... comps) {
        // The first row gives the panel a GridBagLayout if it has another layout; later rows reuse
        // it.
        if (!(panel.getLayout() instanceof GridBagLayout)) {
            panel.setLayout(new GridBagLayout());
        }
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = row;
        for (int i = 0; i < comps.length; i++) {
            c.gridx = i;
            // Only the last component stretches and spans the rest of the row. In the file row
            // that is the flow variable button; in a row with a single check box it is the box
            // itself.
            c.weightx = (i == comps.length - 1) ? 1 : 0;
            c.gridwidth = (i == comps.length - 1) ? GridBagConstraints.REMAINDER : 1;
            addComponent(panel, comps[i], (GridBagLayout) panel.getLayout(), c);
        }
    }

    String getSelectedFile() {
        // Returns the editor's text, so a path that was typed but not committed still counts.
        // Unlike the web location on save, it is not trimmed.
        return m_fileName.getEditor().getItem().toString();
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // The history lists are refilled on each load before the stored value is selected. A
        // stored path missing from the history still shows, because the combo is editable.
        m_fileName.removeAllItems();
        for (String history : DocumentExtractorNodeModel.FILE_HISTORY.getHistory()) {
            m_fileName.addItem(history);
        }
        m_webUrl.removeAllItems();
        for (String history : DocumentExtractorNodeModel.URL_HISTORY.getHistory()) {
            m_webUrl.addItem(history);
        }
        m_fileName.setSelectedItem(settings.getString("file_name", ""));
        m_webUrl.setSelectedItem(settings.getString("webUrl", ""));
        for (Map.Entry<String, JCheckBox> e : m_checks.entrySet()) {
            // A missing key falls back to the default that check recorded for it.
            e.getValue().setSelected(settings.getBoolean(e.getKey(), m_defaults.get(e.getKey())));
        }
        String insideTag = settings.getString("insideTag", "");
        // A null stored string shows as empty text.
        m_insideTag.setText(insideTag == null ? "" : insideTag);
        m_contextRadiusNumber.setValue(settings.getInt("contextRadiusNumber", 40));
        m_enableOSR.setSelectedItem(settings.getString("enableOSR", "Auto"));
        // Stored values below 1 are raised to the spinners' minimum, so a stored 0 shows as 1.
        m_osrTimeout.setValue(Math.max(1, settings.getInt("osrTimeout", 20)));
        m_startPageNumber.setValue(Math.max(1, settings.getInt("startPageNumber", 1)));
        m_endPageNumber.setValue(Math.max(1, settings.getInt("endPageNumber", 1)));
        String documentType = settings.getString("documentType", "file");
        // Any value other than "file", an unknown one included, selects Web.
        setSelectedCommand(m_documentType, "file".equals(documentType) ? "file" : "web");
        // Setting values in code does not always fire events; a check box set to its current state
        // fires none. Both enablers therefore run once here so the enabled state matches the
        // loaded values.
        m_source.actionPerformed(null);
        m_enable.run();
        m_outputOptionsPanel.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        settings.addString("documentType", getSelectionCommand(m_documentType));
        settings.addString("file_name", getSelectedFile());
        settings.addString("webUrl", m_webUrl.getEditor().getItem().toString().trim());
        for (Map.Entry<String, JCheckBox> e : m_checks.entrySet()) {
            settings.addBoolean(e.getKey(), e.getValue().isSelected());
        }
        settings.addString("insideTag", m_insideTag.getText().trim());
        settings.addInt("contextRadiusNumber", (Integer) m_contextRadiusNumber.getValue());
        // Saves the selected key of the OSR tool map.
        settings.addString("enableOSR", (String) m_enableOSR.getSelectedItem());
        settings.addInt("osrTimeout", (Integer) m_osrTimeout.getValue());
        settings.addInt("startPageNumber", (Integer) m_startPageNumber.getValue());
        settings.addInt("endPageNumber", (Integer) m_endPageNumber.getValue());
        m_outputOptionsPanel.saveSettingsTo(settings);
    }
}
