/*
 * Builds the settings dialog for a node that writes a table into an Excel workbook. The dialog has
 * a file combo box with a browse button and a flow-variable button, then a sheet name, an
 * append/overwrite choice, start column and row spinners, and header and row-id check boxes.
 * loadSettingsFrom fills the combo from the model's shared file history and reads each key with a
 * fallback default. saveSettingsTo writes the same keys that the model's validateSettings and
 * loadValidatedSettingsFrom read back. The file name reaches the combo's editor from the browse
 * dialog, from the flow variable or as typed text, and that editor text is what gets saved.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlwriter;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.util.ViewUtils;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeDialog</code> for the "JC4XLWriter" Node.
 * 
 *
 */
final class JC4XLWriterNodeDialog extends MarvinNodeDialogPane {

    /**
     * Editable combo box. getSelectedFile and saveSettingsTo read its editor text rather than the
     * selected item, so a path typed but not confirmed is still the value that is used.
     */
    private final JComboBox m_fileName = new JComboBox();
    private final JButton m_browse = new JButton("Browse...");
    private final JTextField m_sheetName = new JTextField("");
    /**
     * Filled in createOutputOptionsPanel with buttons whose action commands are "append" and
     * "overwrite". The selected command string is stored as the outputType setting.
     */
    private final ButtonGroup m_outputType = new ButtonGroup();
    /**
     * The range comes from the model constants and steps by 1. Values are 1-based here, and the
     * model subtracts 1 before converting, so column 1 is passed on as 0.
     */
    private final JSpinner m_startColumn = new JSpinner(new SpinnerNumberModel(JC4XLWriterNodeModel.StartColumnDef,
                    JC4XLWriterNodeModel.StartColumnMin, JC4XLWriterNodeModel.StartColumnMax, 1));
    /**
     * Same scheme as the column spinner, bounded by StartRowMin and StartRowMax. A row of 5
     * reaches the converter as 4.
     */
    private final JSpinner m_startRow = new JSpinner(new SpinnerNumberModel(JC4XLWriterNodeModel.StartRowDef,
                    JC4XLWriterNodeModel.StartRowMin, JC4XLWriterNodeModel.StartRowMax, 1));
    private final JCheckBox m_addHeader = new JCheckBox("Add column headers");
    private final JCheckBox m_addRowKey = new JCheckBox("Add row ids");

    /**
     * Constructor.
     */
    JC4XLWriterNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The browse handler takes one of two paths. When the node context has a node container,
        // it uses a local Swing save chooser. Otherwise it uses the highest-priority compatible
        // FileSystemBrowser.
        m_browse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Reads the editor text, so a path typed but not yet confirmed still presets the
                // dialog.
                String selectedFile = m_fileName.getEditor().getItem().toString();
                if (NodeContext.getContext().getNodeContainer() != null) {
                    // Anonymous chooser subclass whose approveSelection asks for confirmation
                    // before an existing file is accepted.
                    AlchemistFileChooser chooser = new AlchemistFileChooser() {
                        private static final long serialVersionUID = -1645417288312827494L;

                        @Override
                        public void approveSelection() {
                            final File f = getSelectedFile();

                            // A file that does not exist yet is accepted at once, in the else
                            // branch.
                            if (f.exists()) {
                                final int result = JOptionPane.showConfirmDialog(
                                                getTopLevelAncestor(),
                                                "Append or overwrite existing file?",
                                                "Append / Overwrite",
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE);

                                // The prompt uses OK_CANCEL_OPTION. OK_OPTION and YES_OPTION have
                                // the same value, so this test matches OK. Cancel leaves the
                                // chooser open without approving. The answer here does not change
                                // the Append/Overwrite radio buttons.
                                if (result == JOptionPane.YES_OPTION) {
                                    // For an existing file that cannot be written, the error is
                                    // shown and super.approveSelection is skipped, so the chooser
                                    // stays open for another pick.
                                    if (!f.canWrite()) {
                                        JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                                "Can not append or overwrite existing file.", "Error",
                                                JOptionPane.ERROR_MESSAGE);
                                    } else {
                                        super.approveSelection();
                                    }
                                }

                            } else {
                                super.approveSelection();
                            }
                        }
                    };
                    // The chooser is preset only for non-empty text that resolves to a local path.
                    // Both catch blocks swallow the failure, so the chooser then opens at its
                    // default directory.
                    if ((selectedFile != null) && (selectedFile.length() > 0)) {
                        try {
                            URL url = FileUtil.toURL(selectedFile);
                            Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                chooser.setCurrentDirectory(localPath.toFile());
                                chooser.setSelectedFile(localPath.toFile());
                            }
                        } catch (final InvalidPathException | MalformedURLException ex) {
                            // Not a local path; open the chooser without a preset
                        } catch (IOException | URISyntaxException ex) {
                            // Not a local path; open the chooser without a preset
                        }
                    }
                    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                    FileNameExtensionFilter xlfilter = new FileNameExtensionFilter();
                    xlfilter.addExtension("xlsx");
                    xlfilter.addExtension("xlsm");
                    xlfilter.setDescription("Microsoft Office Excel 2007/2010");
                    // The all-files filter is removed, which leaves the xlsx/xlsm filter as the
                    // active one. The cast to FileNameExtensionFilter after approval depends on
                    // that.
                    chooser.setAcceptAllFileFilterUsed(false);
                    chooser.setFileFilter(xlfilter);
                    int returnVal = chooser.showSaveDialog(panel.getParent());
                    // Cancelling the chooser leaves the combo box unchanged.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String fileName = chooser.getSelectedFile().getAbsolutePath();

                        try {
                            URL url = FileUtil.toURL(fileName);
                            Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                FileNameExtensionFilter fileFilter = (FileNameExtensionFilter) chooser.getFileFilter();
                                // append the default extension when none matches
                                if (!fileFilter.accept(localPath.toFile())) {
                                    // Runs only when the active filter rejects the chosen path.
                                    // ".xlsx" is then appended to the name as typed, so "report"
                                    // becomes "report.xlsx".
                                    File file = new File(fileName + ".xlsx");
                                    fileName = file.getAbsolutePath();
                                }
                            }
                        } catch (final InvalidPathException | MalformedURLException ex) {
                            // Keep the file name as is
                        } catch (IOException | URISyntaxException ex) {
                            // Fine we will take the complete filename as is...
                        }
                        String newFile = fileName.toString();
                        // Removing before adding moves an existing entry to the end instead of
                        // duplicating it. setSelectedItem then shows the new pick in the editor.
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                } else {
                    // Picks the compatible browser with the highest getPriority() value. It throws
                    // IllegalStateException when no compatible browser is registered.
                    FileSystemBrowser browser =
                                    FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
                                                    .filter(b -> b.isCompatible())
                                                    .sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst()
                                                    .orElseThrow(() -> new IllegalStateException(
                                                                    "No applicable file system browser available"));
                    // Passed to the browser as the allowed file suffixes, matching the two
                    // extensions of the local chooser's filter.
                    final String[] suffixes = {".xlsx", ".xlsm"};
                    String newFile =
                                    browser.openDialogAndGetSelectedFileName(
                                                    FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
                                                    FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.SAVE_DIALOG), panel
                                                                    .getParent(), null, selectedFile, suffixes);
                    // A null result from the browser leaves the combo box unchanged.
                    if (newFile != null) {
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                }
            }
        });
        // Bound to "file_name", the same key that saveSettingsTo writes and the model reads, so a
        // flow variable can override the saved path.
        final FlowVariableModel fvm = createFlowVariableModel("file_name", FlowVariable.Type.STRING);
        final FlowVariableModelButton fvmBtn = new FlowVariableModelButton(fvm);
        fvm.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                FlowVariableModel model = (FlowVariableModel) e.getSource();
                // While variable replacement is on, the combo and browse button are disabled, and
                // the variable's current value is copied into the combo when present.
                m_fileName.setEnabled(!model.isVariableReplacementEnabled());
                m_browse.setEnabled(!model.isVariableReplacementEnabled());
                if (model.isVariableReplacementEnabled()) {
                    model.getVariableValue().ifPresent(fv -> setSelectedFile(fv.getStringValue()));
                }
            }
        });

        // When the panel is added to a displayed hierarchy, the combo is re-synced with the flow
        // variable. The update is queued on the event thread, and only if the path differs.
        panel.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(final AncestorEvent e) {
                if (fvm.isVariableReplacementEnabled() && fvm.getVariableValue().isPresent()) {
                    String newPath = fvm.getVariableValue().get().getStringValue();
                    String oldPath = getSelectedFile();
                    if (newPath != null && !newPath.equals(oldPath)) {
                        ViewUtils.invokeLaterInEDT(() -> setSelectedFile(newPath));
                    }
                }
            }

            @Override
            public void ancestorRemoved(final AncestorEvent event) {
                // Empty
            }

            @Override
            public void ancestorMoved(final AncestorEvent event) {
                // Empty
            }
        });

        // The file row places the combo in column 0 with weightx 1.0, so it takes the extra width.
        // The browse and flow-variable buttons sit in columns 1 and 2 with weight 0.
        JPanel filePanel = SwingUtil.createSubPanel("Output file location");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        filePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        // Destination file name
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        m_fileName.setRenderer(new ConvenientComboBoxRenderer());
        m_fileName.setEditable(true);
        // Preferred and minimum sizes are both 300x20, so the layout cannot shrink the combo below
        // that.
        m_fileName.setPreferredSize(new Dimension(300, 20));
        m_fileName.setMinimumSize(new Dimension(300, 20));
        addComponent(filePanel, m_fileName, gridbag, c);

        // Browse Button
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Both sizes pin the width at 80 and keep the button's own preferred height.
        m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
        m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
        addComponent(filePanel, m_browse, gridbag, c);

        // Flow variable button
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(filePanel, fvmBtn, gridbag, c);

        panel.add(filePanel);

        JPanel outputPanel = SwingUtil.createSubPanel("Output file options");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        outputPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        // Output Panel
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        addComponent(outputPanel, createOutputOptionsPanel(), gridbag, c);

        panel.add(outputPanel);

        // All controls sit on a single tab named "Options".
        addTab("Options", panel);
    }

    /**
     * Builds the options grid. Row 0 holds the sheet label and name, row 1 the radio buttons
     * across the full width, row 2 the start label and both spinners, and rows 3 and 4 the two
     * check boxes.
     */
    private JPanel createOutputOptionsPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);

        JPanel outputTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JRadioButton append = new JRadioButton("Append");
        append.setActionCommand("append");
        m_outputType.add(append);
        outputTypePanel.add(append);
        JRadioButton overwrite = new JRadioButton("Overwrite");
        overwrite.setActionCommand("overwrite");
        m_outputType.add(overwrite);
        outputTypePanel.add(overwrite);
        // Both spinner text fields are made non-editable, so values change only through the arrows
        // and stay within the model's min/max. Grouping is turned off so a large row such as
        // 1048576 shows without separators.
        JPanel startPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((JSpinner.NumberEditor) m_startColumn.getEditor()).getFormat().setGroupingUsed(false);
        ((JSpinner.NumberEditor) m_startColumn.getEditor()).getTextField().setEditable(false);
        ((JSpinner.NumberEditor) m_startColumn.getEditor()).getTextField().setBackground(Color.white);
        m_startColumn.setPreferredSize(new Dimension(80, m_startColumn.getPreferredSize().height));
        m_startColumn.setMinimumSize(new Dimension(80, m_startColumn.getPreferredSize().height));
        startPanel.add(m_startColumn);
        ((JSpinner.NumberEditor) m_startRow.getEditor()).getFormat().setGroupingUsed(false);
        ((JSpinner.NumberEditor) m_startRow.getEditor()).getTextField().setEditable(false);
        ((JSpinner.NumberEditor) m_startRow.getEditor()).getTextField().setBackground(Color.white);
        m_startRow.setPreferredSize(new Dimension(80, m_startRow.getPreferredSize().height));
        m_startRow.setMinimumSize(new Dimension(80, m_startRow.getPreferredSize().height));
        startPanel.add(m_startRow);

        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(panel, "Work sheet ", gridbag, c);
        // Work Sheet Name
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_sheetName.setPreferredSize(new Dimension(200, 20));
        m_sheetName.setMinimumSize(new Dimension(200, 20));
        addComponent(panel, m_sheetName, gridbag, c);
        // Output Type
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER makes the radio panel span the rest of the row. gridwidth is reset to 1 before
        // the next label, otherwise that label would span too.
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(panel, outputTypePanel, gridbag, c);
        // Start label
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(panel, "Start ", gridbag, c);
        // Start position
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(panel, startPanel, gridbag, c);
        // Header
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(panel, m_addHeader, gridbag, c);
        // Add RowKey
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(panel, m_addRowKey, gridbag, c);

        return panel;
    }

    /**
     * @return The currently selected file.
     */
    public String getSelectedFile() {
        // Returns the editor text, not the selected item, so typed input is included.
        return m_fileName.getEditor().getItem().toString();
    }

    /**
     * 
     * @param url
     *            Selects the provided file.
     */
    public void setSelectedFile(final String url) {
        // On the event thread the combo is set directly. From any other thread the call blocks in
        // invokeAndWait until the combo is updated.
        if (SwingUtilities.isEventDispatchThread()) {
            m_fileName.setSelectedItem(url);
        } else {
            ViewUtils.invokeAndWaitInEDT(new Runnable() {
                @Override
                public void run() {
                    m_fileName.setSelectedItem(url);
                }
            });
        }
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
                    throws NotConfigurableException {
        // The combo is cleared before refilling so repeated loads do not stack duplicate history
        // entries.
        m_fileName.removeAllItems();

        for (String fileName : JC4XLWriterNodeModel.FILE_HISTORY.getHistory()) {
            m_fileName.addItem(fileName);
        }

        String fileName = settings.getString("file_name", null);
        // A missing file_name leaves the editor empty rather than showing null.
        m_fileName.setSelectedItem((fileName == null) ? "" : fileName);

        String sheetName = settings.getString("sheetName", null);
        // The fallbacks here (Sheet1, append, start 1/1, header on, row ids off) match the model's
        // field defaults.
        m_sheetName.setText((sheetName == null) ? "Sheet1" : sheetName);
        String outputType = settings.getString("outputType", null);
        // The stored outputType, or "append" when missing, is passed to setSelectedCommand
        // together with the radio group.
        setSelectedCommand(m_outputType, (outputType == null) ? "append" : outputType);
        int startColumn = settings.getInt("startColumn", JC4XLWriterNodeModel.StartColumnDef);
        m_startColumn.setValue(startColumn);
        int startRow = settings.getInt("startRow", JC4XLWriterNodeModel.StartRowDef);
        m_startRow.setValue(startRow);
        boolean addHeader = settings.getBoolean("addHeader", true);
        m_addHeader.setSelected(addHeader);
        boolean addRowKey = settings.getBoolean("addRowKey", false);
        m_addRowKey.setSelected(addRowKey);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The path is saved exactly as typed. The sheet name on the next line is trimmed of
        // surrounding spaces.
        settings.addString("file_name", m_fileName.getEditor().getItem().toString());
        settings.addString("sheetName", m_sheetName.getText().trim());
        settings.addString("outputType", getSelectionCommand(m_outputType));
        // The cast holds because the spinner models were built from int values, so getValue
        // returns Integer.
        settings.addInt("startColumn", (Integer) m_startColumn.getValue());
        settings.addInt("startRow", (Integer) m_startRow.getValue());
        settings.addBoolean("addHeader", m_addHeader.isSelected());
        settings.addBoolean("addRowKey", m_addRowKey.isSelected());
    }
}
