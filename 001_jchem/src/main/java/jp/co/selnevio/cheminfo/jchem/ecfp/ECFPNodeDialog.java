/*
 * Builds the settings dialog for the ECFP node: a configuration-file chooser, four output-type
 * radio buttons and a structure-column picker. Settings go under the keys "file_name" and
 * "outputType", plus whatever the column component stores. Before the stored name is selected,
 * loadSettingsFrom refills the file combo from ECFPNodeModel's example files and its file history.
 * The Browse button opens a local file chooser when a node container is present, and otherwise the
 * highest-priority compatible FileSystemBrowser. Both paths put the chosen path into the same
 * combo.
 */
package jp.co.selnevio.cheminfo.jchem.ecfp;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeDialog</code> for the "ECFP" node.
 * Generates ECFP fingerprints.
 *
 */
final class ECFPNodeDialog extends MarvinNodeDialogPane {

    /**
     * An editable combo, so its editor text can hold a path typed by hand that is not in the list.
     * saveSettingsTo stores that editor text.
     */
    private final JComboBox m_fileName = new JComboBox();
    private final JButton m_browse = new JButton("Browse...");
    /**
     * The button group's selected action command, one of "binary", "bits", "integer" or
     * "substructure", is what gets saved as "outputType".
     */
    private final ButtonGroup m_outputType;
    /**
     * Built from ECFPNodeModel.createStructureColumnModel(), so the dialog and the model share the
     * same column setting.
     */
    private final DialogComponentColumnNameSelection m_column;

    /**
     * New pane for configuring the node dialog.
     */
    ECFPNodeDialog() {
        // All three sub-panels are stacked top to bottom on one "Options" tab, in the order file,
        // options, column.
        JPanel optionsTab = new JPanel();
        optionsTab.setLayout(new BoxLayout(optionsTab, BoxLayout.Y_AXIS));

        m_browse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The editor text is used rather than the selected item, so a path typed but not
                // yet committed still seeds the chooser's start directory.
                String selectedFile = m_fileName.getEditor().getItem().toString();

                // The local chooser is used when a node container is present in the current
                // NodeContext. Otherwise the code falls through to the FileSystemBrowser extension
                // point.
                if (NodeContext.getContext().getNodeContainer() != null) {
                    AlchemistFileChooser chooser = new AlchemistFileChooser();
                    if (selectedFile != null && selectedFile.length() > 0) {
                        try {
                            // The text is turned into a URL and then into a local Path. If that
                            // yields null or throws one of the caught exceptions, the chooser
                            // keeps its default start directory.
                            URL url = FileUtil.toURL(selectedFile);
                            Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                chooser.setCurrentDirectory(localPath.toFile());
                            }
                        } catch (InvalidPathException | MalformedURLException ex) {
                        } catch (IOException | URISyntaxException ex) {
                        }
                    }

                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    FileNameExtensionFilter filter =
                            new FileNameExtensionFilter("xml", "Configuration file");
                    // Turning off "All files" leaves the xml filter as the only one the user can
                    // pick.
                    chooser.setAcceptAllFileFilterUsed(false);
                    chooser.setFileFilter(filter);

                    // The dialog is parented to the tab's container, so it opens modal over the
                    // node dialog.
                    int returnVal = chooser.showOpenDialog(optionsTab.getParent());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String newFile = chooser.getSelectedFile().getAbsolutePath();
                        // Removing before adding moves a re-chosen path to the end of the list
                        // instead of listing it twice. For example, picking a.xml again when the
                        // list is [a.xml, b.xml] gives [b.xml, a.xml].
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                } else {
                    // The descending sort makes findFirst pick the compatible browser with the
                    // highest getPriority value. If none is compatible, opening the dialog fails
                    // with IllegalStateException.
                    FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
                            .filter(FileSystemBrowser::isCompatible)
                            .sorted((a, b) -> (b.getPriority() - a.getPriority()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));

                    // The browser gets only the ".xml" suffix, which matches the xml filter used
                    // on the local path.
                    String[] suffixes = new String[] {".xml"};
                    // The current text is passed as the initial selection, and no start directory
                    // is given (null).
                    String newFile = browser.openDialogAndGetSelectedFileName(
                            FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
                            FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
                            optionsTab.getParent(), null, selectedFile, suffixes);
                    // null when the dialog was cancelled
                    if (newFile != null) {
                        // Same move-to-end handling as the local branch, so both ways of choosing
                        // leave the combo without duplicates.
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                }
            }
        });

        // The four action-command strings must match the values read from "outputType" in
        // loadSettingsFrom, or no button would be selected on load.
        m_outputType = new ButtonGroup();
        JRadioButton binary = new JRadioButton("Binary");
        binary.setActionCommand("binary");
        m_outputType.add(binary);
        JRadioButton bits = new JRadioButton("Bits");
        bits.setActionCommand("bits");
        m_outputType.add(bits);
        JRadioButton integer = new JRadioButton("Integer");
        integer.setActionCommand("integer");
        m_outputType.add(integer);
        JRadioButton substructure = new JRadioButton("Substructure");
        substructure.setActionCommand("substructure");
        m_outputType.add(substructure);

        // Configuration file panel
        JPanel filePanel = SwingUtil.createSubPanel("Configuration file location");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        filePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        m_fileName.setRenderer(new ConvenientComboBoxRenderer());
        // Makes the combo accept free text. The ConvenientComboBoxRenderer set above is what draws
        // the listed entries.
        m_fileName.setEditable(true);
        m_fileName.setPreferredSize(new Dimension(300, 20));
        m_fileName.setMinimumSize(new Dimension(300, 20));
        addComponent(filePanel, m_fileName, gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Width is fixed at 80 while height follows the button's own preferred height. This keeps
        // the text field, which has weightx 1, taking all the spare width.
        m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
        m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
        addComponent(filePanel, m_browse, gridbag, c);
        optionsTab.add(filePanel);

        // Options
        JPanel optionsPanel = SwingUtil.createSubPanel("ECFP/FCFP Options");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0d;
        c.weighty = 0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // The label sits in column 0 of row 0, and the four radio buttons stack in column 1 from
        // rows 0 to 3.
        addLabel(optionsPanel, "Output type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, binary, gridbag, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, bits, gridbag, c);
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, integer, gridbag, c);
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, substructure, gridbag, c);
        optionsTab.add(optionsPanel);

        // Column selection panel
        this.m_column =
                StructureColumnUtil.createStructureColumnNameSelection(
                ECFPNodeModel.createStructureColumnModel(), 0);
        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        c.weighty = 1d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, this.m_column.getComponentPanel(), gridbag, c);
        optionsTab.add(columnPanel);

        addTab("Options", optionsTab);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // Items are cleared first because this runs on every open. Without it, example and history
        // entries would pile up each time.
        this.m_fileName.removeAllItems();
        for (String fileName : ECFPNodeModel.EXAMPLE_CONFIG_FILES) {
            this.m_fileName.addItem(fileName);
        }
        for (String fileName : ECFPNodeModel.FILE_HISTORY.getHistory()) {
            this.m_fileName.addItem(fileName);
        }

        // A missing "file_name" leaves the combo showing an empty string rather than the first
        // example file.
        String fileName = settings.getString("file_name", null);
        this.m_fileName.setSelectedItem(fileName != null ? fileName : "");

        String outputType = settings.getString("outputType", null);
        // With no stored output type, "binary" is selected.
        setSelectedCommand(this.m_outputType, outputType != null ? outputType : "binary");

        // The column component is loaded last, with the input specs it needs to list the columns.
        this.m_column.loadSettingsFrom(settings, specs);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Reads the editor text, so a hand-typed path is saved even if it was never added to the
        // list. The output type is saved next, then the column setting.
        settings.addString("file_name", this.m_fileName.getEditor().getItem().toString());
        settings.addString("outputType", getSelectionCommand(this.m_outputType));
        this.m_column.saveSettingsTo(settings);
    }
}
