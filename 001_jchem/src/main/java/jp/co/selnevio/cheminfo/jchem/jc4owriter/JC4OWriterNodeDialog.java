/*
 * Builds the settings dialog for a node that writes a structure column of the input table to a
 * .docx or .pptx file. The dialog holds an output path with browse and flow-variable buttons, the
 * structure and id columns, and page and content options. The constructor wires listeners that
 * enable or disable dependent controls, then lays everything out in one Options tab.
 * loadSettingsFrom refills the path history and restores each control under the keys that
 * saveSettingsTo writes, using defaults for absent keys. The path can be typed, picked with the
 * browse handler, or taken from the file_name flow variable, which disables manual entry while it
 * is active.
 */
package jp.co.selnevio.cheminfo.jchem.jc4owriter;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.util.ViewUtils;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

final class JC4OWriterNodeDialog extends MarvinNodeDialogPane
{
    /**
     * Editable combo box: its list holds earlier paths from the model's history, and its editor
     * text is the path that is read back and saved.
     */
    private final JComboBox m_fileName;
    private final JButton m_browse;
    private final DialogComponentColumnNameSelection m_column;
    private final DialogComponentColumnNameSelection m_idColumn;
    /**
     * Holds the two page-layout radio buttons, whose action commands "single" and "multiple" are
     * stored under the outputType key.
     */
    private final ButtonGroup m_outputType;
    private final JSpinner m_structurePerPage;
    private final JCheckBox m_includeProp;
    private final JCheckBox m_includeStruc;
    private final JCheckBox m_empty;
    private final JCheckBox m_missing;
    
    /**
     * All listeners are attached before the layout code and before any settings are loaded, so the
     * first load already triggers the enable/disable logic.
     */
    JC4OWriterNodeDialog() {
        this.m_fileName = new JComboBox();
        this.m_browse = new JButton("Browse...");
        this.m_column = StructureColumnUtil.createStructureColumnNameSelection(JC4OWriterNodeModel.createStructureColumnModel(), 0);
        // Offers only columns of input port 0 whose type is compatible with StringValue.
        this.m_idColumn = new DialogComponentColumnNameSelection(JC4OWriterNodeModel.createIdColumnModel(), "The id of the molecule column", 0, true, true, new Class[] { StringValue.class });
        this.m_outputType = new ButtonGroup();
        // Starts at 10 and accepts 1 through Integer.MAX_VALUE in steps of 1, so zero or negative
        // counts cannot be chosen.
        this.m_structurePerPage = new JSpinner(new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1));
        this.m_includeProp = new JCheckBox("Including properties");
        this.m_includeStruc = new JCheckBox("Including nonselected structures as property by smiles related format");
        this.m_empty = new JCheckBox("Output empty structures");
        this.m_missing = new JCheckBox("Output missing structures as empty structures");
        final JPanel panel = new JPanel();
        // Axis 1 is BoxLayout.Y_AXIS, so the three sub-panels added below stack vertically.
        panel.setLayout(new BoxLayout(panel, 1));
        this.m_browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Reads the editor text rather than the selected item, so a path typed but not yet
                // committed still seeds the chooser.
                final String selectedFile = JC4OWriterNodeDialog.this.m_fileName.getEditor().getItem().toString();
                // With a node container, a Swing save dialog is used; otherwise the else branch
                // below delegates to a file system browser extension.
                if (NodeContext.getContext().getNodeContainer() != null) {
                    final AlchemistFileChooser chooser = new AlchemistFileChooser() {
                        private static final long serialVersionUID = -1645417288312827494L;
                        
                        @Override
                        public void approveSelection() {
                            final File f = this.getSelectedFile();
                            // An existing file needs OK in the confirm dialog and must be
                            // writable. Otherwise the chooser stays open without approving.
                            if (f.exists()) {
                                final int result = JOptionPane.showConfirmDialog(this.getTopLevelAncestor(), "Overwrite existing file?", "Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (result == JOptionPane.OK_OPTION) {
                                    if (!f.canWrite()) {
                                        JOptionPane.showMessageDialog(this.getTopLevelAncestor(), "Can not overwrite existing file.", "Error", JOptionPane.ERROR_MESSAGE);
                                    }
                                    else {
                                        super.approveSelection();
                                    }
                                }
                            }
                            else {
                                super.approveSelection();
                            }
                        }
                    };
                    // When the current text resolves to a local path, the chooser opens in that
                    // directory with that file preselected.
                    if (selectedFile != null && selectedFile.length() > 0) {
                        try {
                            URL url = FileUtil.toURL(selectedFile);
                            final Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                chooser.setCurrentDirectory(localPath.toFile());
                                chooser.setSelectedFile(localPath.toFile());
                            }
                        }
                        catch (InvalidPathException | MalformedURLException e1) {
                            // unresolvable path: keep the chooser's default location
                        }
                        catch (IOException | URISyntaxException e1) {
                            // unresolvable path: keep the chooser's default location
                        }
                    }
                    // Only the .docx and .pptx filters are offered, because the accept-all filter
                    // is switched off after they are added.
                    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                    final FileNameExtensionFilter docxfilter = new FileNameExtensionFilter();
                    docxfilter.addExtension("docx");
                    docxfilter.setDescription("Microsoft Office Word 2010");
                    chooser.addChoosableFileFilter(docxfilter);
                    final FileNameExtensionFilter pptxfilter = new FileNameExtensionFilter();
                    pptxfilter.addExtension("pptx");
                    pptxfilter.setDescription("Microsoft Office PowerPoint 2010");
                    chooser.addChoosableFileFilter(pptxfilter);
                    chooser.setAcceptAllFileFilterUsed(false);
                    // Preselects the filter that accepts the current path. The loop does not stop
                    // at a match, so if both accept, the later one in the chooser's list wins. An
                    // empty path or one that cannot be resolved falls back to the .docx filter.
                    if (selectedFile != null && selectedFile.length() > 0) {
                        try {
                            URL url = FileUtil.toURL(selectedFile);
                            final Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                final FileFilter[] filters = chooser.getChoosableFileFilters();
                                for (int i = 0; i < filters.length; ++i) {
                                    if (filters[i].accept(localPath.toFile())) {
                                        chooser.setFileFilter(filters[i]);
                                    }
                                }
                            }
                        }
                        catch (InvalidPathException ex5) {
                            chooser.setFileFilter(docxfilter);
                        }
                        catch (MalformedURLException ex6) {
                            chooser.setFileFilter(docxfilter);
                        }
                        catch (IOException ex7) {
                            chooser.setFileFilter(docxfilter);
                        }
                        catch (URISyntaxException ex8) {
                            chooser.setFileFilter(docxfilter);
                        }
                    }
                    else {
                        chooser.setFileFilter(docxfilter);
                    }
                    final int returnVal = chooser.showSaveDialog(panel.getParent());
                    // Cancelling leaves the field untouched.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // If the chosen name is not accepted by the active filter, that filter's
                        // extension is appended. For example, a bare name typed under the .pptx
                        // filter gets the .pptx filter's extension.
                        String fileName = chooser.getSelectedFile().getAbsolutePath();
                        try {
                            URL url = FileUtil.toURL(fileName);
                            final Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                // The cast holds because only the two FileNameExtensionFilter
                                // instances added above can be active.
                                final FileNameExtensionFilter fileFilter = (FileNameExtensionFilter)chooser.getFileFilter();
                                if (!fileFilter.accept(localPath.toFile())) {
                                    final File file = new File(fileName + fileFilter.getExtension());
                                    fileName = file.getAbsolutePath();
                                }
                            }
                        }
                        catch (InvalidPathException | MalformedURLException e1) {
                            // keep the file name as selected
                        }
                        catch (IOException | URISyntaxException e1) {
                            // keep the file name as selected
                        }
                        final String newFile = fileName.toString();
                        // Removing before adding keeps the path from appearing twice in the list
                        // and moves it to the end before it is selected.
                        JC4OWriterNodeDialog.this.m_fileName.removeItem(newFile);
                        JC4OWriterNodeDialog.this.m_fileName.addItem(newFile);
                        JC4OWriterNodeDialog.this.m_fileName.setSelectedItem(newFile);
                    }
                }
                else {
                    // Outside a node container the file is picked through a FileSystemBrowser
                    // extension. The compatible one with the highest getPriority() value is used,
                    // and with none compatible this throws IllegalStateException.
                    final FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
                    final String[] suffixes = { ".docx", ".pptx" };
                    // The suffixes limit the choice to .docx and .pptx.
                    final String newFile2 = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.SAVE_DIALOG), panel.getParent(), null, selectedFile, suffixes);
                    // A null result means no file was chosen, and the field is left as it was.
                    if (newFile2 != null) {
                        JC4OWriterNodeDialog.this.m_fileName.removeItem(newFile2);
                        JC4OWriterNodeDialog.this.m_fileName.addItem(newFile2);
                        JC4OWriterNodeDialog.this.m_fileName.setSelectedItem(newFile2);
                    }
                }
            }
        });
        // Bound to the same file_name key that saveSettingsTo writes, so an active variable
        // overrides the typed path.
        final FlowVariableModel fvm = this.createFlowVariableModel("file_name", FlowVariable.Type.STRING);
        final FlowVariableModelButton fvmBtn = new FlowVariableModelButton(fvm);
        fvm.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                final FlowVariableModel model = (FlowVariableModel)e.getSource();
                // While the variable drives the path, both typing and browsing are disabled, and
                // the variable's value is shown in the field.
                JC4OWriterNodeDialog.this.m_fileName.setEnabled(!model.isVariableReplacementEnabled());
                JC4OWriterNodeDialog.this.m_browse.setEnabled(!model.isVariableReplacementEnabled());
                if (model.isVariableReplacementEnabled()) {
                    model.getVariableValue().ifPresent(fv -> JC4OWriterNodeDialog.this.setSelectedFile(fv.getStringValue()));
                }
            }
        });
        panel.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorRemoved(final AncestorEvent event) {
            }
            
            @Override
            public void ancestorMoved(final AncestorEvent event) {
            }
            
            // Each time the panel is added to a visible hierarchy, the field is refreshed from the
            // variable if its value differs. The update is deferred to the event dispatch thread.
            @Override
            public void ancestorAdded(final AncestorEvent event) {
                if (fvm.isVariableReplacementEnabled() && fvm.getVariableValue().isPresent()) {
                    final String newPath = fvm.getVariableValue().get().getStringValue();
                    final String oldPath = JC4OWriterNodeDialog.this.getSelectedFile();
                    if (newPath != null && !newPath.equals(oldPath)) {
                        ViewUtils.invokeLaterInEDT(() -> JC4OWriterNodeDialog.this.setSelectedFile(newPath));
                    }
                }
            }
        });
        final JRadioButton single = new JRadioButton("Output single structure per page");
        single.setActionCommand("single");
        single.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // State 1 is ItemEvent.SELECTED. Choosing single-per-page disables the count
                // spinner, and choosing multiple (below) enables it again.
                if (e.getStateChange() == 1) {
                    JC4OWriterNodeDialog.this.m_structurePerPage.setEnabled(false);
                }
            }
        });
        final JRadioButton multiple = new JRadioButton("Output multiple structures per page");
        multiple.setActionCommand("multiple");
        multiple.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == 1) {
                    JC4OWriterNodeDialog.this.m_structurePerPage.setEnabled(true);
                }
            }
        });
        this.m_outputType.add(single);
        this.m_outputType.add(multiple);
        // The nonselected-structures option only applies when properties are included. State 1
        // enables it and state 2 (DESELECTED) disables it.
        this.m_includeProp.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == 1) {
                    JC4OWriterNodeDialog.this.m_includeStruc.setEnabled(true);
                }
                else if (e.getStateChange() == 2) {
                    JC4OWriterNodeDialog.this.m_includeStruc.setEnabled(false);
                }
            }
        });
        // Likewise, the missing-as-empty option is enabled only while empty structures are output.
        this.m_empty.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == 1) {
                    JC4OWriterNodeDialog.this.m_missing.setEnabled(true);
                }
                else if (e.getStateChange() == 2) {
                    JC4OWriterNodeDialog.this.m_missing.setEnabled(false);
                }
            }
        });
        final JPanel filePanel = SwingUtil.createSubPanel("Output file location");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        filePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Fill 2 is HORIZONTAL and anchor 17 is WEST, so the path box stretches with the extra
        // width given by weightx 1 and stays left-aligned.
        c.fill = 2;
        c.anchor = 17;
        this.m_fileName.setRenderer(new ConvenientComboBoxRenderer());
        this.m_fileName.setEditable(true);
        this.m_fileName.setPreferredSize(new Dimension(300, 20));
        this.m_fileName.setMinimumSize(new Dimension(300, 20));
        addComponent(filePanel, this.m_fileName, gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        // The browse button keeps a fixed width of 80 and its natural height, and takes no extra
        // width (weightx 0).
        this.m_browse.setPreferredSize(new Dimension(80, this.m_browse.getPreferredSize().height));
        this.m_browse.setMinimumSize(new Dimension(80, this.m_browse.getPreferredSize().height));
        addComponent(filePanel, this.m_browse, gridbag, c);
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        addComponent(filePanel, fvmBtn, gridbag, c);
        panel.add(filePanel);
        final JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        addComponent(columnPanel, this.m_column.getComponentPanel(), gridbag, c);
        panel.add(columnPanel);
        final JPanel optionsPanel = SwingUtil.createSubPanel("Output options");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        // gridwidth 0 is GridBagConstraints.REMAINDER, so each option occupies the rest of its
        // row. The exception is the count label, which takes one cell so the spinner can sit
        // beside it.
        c.gridwidth = 0;
        addComponent(optionsPanel, this.m_idColumn.getComponentPanel(), gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, single, gridbag, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, multiple, gridbag, c);
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 1;
        addLabel(optionsPanel, "Number of structures per page ", gridbag, c);
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        ((JSpinner.NumberEditor)this.m_structurePerPage.getEditor()).getFormat().setGroupingUsed(false);
        ((JSpinner.NumberEditor)this.m_structurePerPage.getEditor()).getTextField().setEditable(false);
        ((JSpinner.NumberEditor)this.m_structurePerPage.getEditor()).getTextField().setBackground(Color.white);
        this.m_structurePerPage.setPreferredSize(new Dimension(80, this.m_structurePerPage.getPreferredSize().height));
        this.m_structurePerPage.setMinimumSize(new Dimension(80, this.m_structurePerPage.getPreferredSize().height));
        addComponent(optionsPanel, this.m_structurePerPage, gridbag, c);
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, this.m_includeProp, gridbag, c);
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, this.m_includeStruc, gridbag, c);
        c.gridx = 0;
        c.gridy = 6;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, this.m_empty, gridbag, c);
        c.gridx = 0;
        c.gridy = 7;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        addComponent(optionsPanel, this.m_missing, gridbag, c);
        panel.add(optionsPanel);
        this.addTab("Options", panel);
    }
    
    /**
     * Returns the editor text, which may be a typed path or URL that is not in the history list.
     */
    public String getSelectedFile() {
        return this.m_fileName.getEditor().getItem().toString();
    }
    
    /**
     * Combo box changes must run on the event dispatch thread. Calls from other threads block
     * until the update has been made there.
     */
    public void setSelectedFile(final String url) {
        if (SwingUtilities.isEventDispatchThread()) {
            this.m_fileName.setSelectedItem(url);
        }
        else {
            ViewUtils.invokeAndWaitInEDT((Runnable)new Runnable() {
                @Override
                public void run() {
                    JC4OWriterNodeDialog.this.m_fileName.setSelectedItem(url);
                }
            });
        }
    }
    
    /**
     * The history is reloaded first, so the saved path is selected among current entries.
     * setSelectedItem also accepts a path that is not in the list, because the box is editable.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        this.m_fileName.removeAllItems();
        final String[] history;
        final int length = (history = JC4OWriterNodeModel.FILE_HISTORY.getHistory()).length;
        for (int i = 0; i < length; ++i) {
            final String fileName = history[i];
            this.m_fileName.addItem(fileName);
        }
        String fileName = settings.getString("file_name", (String)null);
        this.m_fileName.setSelectedItem((fileName != null) ? fileName : "");
        this.m_column.loadSettingsFrom(settings, specs);
        this.m_idColumn.loadSettingsFrom(settings, specs);
        final String outputType = settings.getString("outputType", (String)null);
        // Defaults for absent keys are: multiple per page, 10 per page, properties and nonselected
        // structures included, empty structures output, and missing structures not output.
        setSelectedCommand(this.m_outputType, (outputType != null) ? outputType : "multiple");
        final int structurePerPage = settings.getInt("structurePerPage", 10);
        this.m_structurePerPage.setValue(structurePerPage);
        final boolean includeProp = settings.getBoolean("includeProp", true);
        this.m_includeProp.setSelected(includeProp);
        // Enabled states are set explicitly because setSelected fires no item event when the state
        // does not change, so the listeners alone would leave the dependent boxes stale.
        this.m_includeStruc.setEnabled(includeProp);
        final boolean includeStruc = settings.getBoolean("includeStruc", true);
        this.m_includeStruc.setSelected(includeStruc);
        final boolean empty = settings.getBoolean("empty", true);
        this.m_empty.setSelected(empty);
        this.m_missing.setEnabled(empty);
        final boolean missing = settings.getBoolean("missing", false);
        this.m_missing.setSelected(missing);
    }
    
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Stores the raw editor text. An empty field is saved as an empty string.
        settings.addString("file_name", this.m_fileName.getEditor().getItem().toString());
        this.m_column.saveSettingsTo(settings);
        this.m_idColumn.saveSettingsTo(settings);
        settings.addString("outputType", getSelectionCommand(this.m_outputType));
        // The cast holds because the spinner uses an integer SpinnerNumberModel.
        settings.addInt("structurePerPage", (Integer)this.m_structurePerPage.getValue());
        settings.addBoolean("includeProp", this.m_includeProp.isSelected());
        settings.addBoolean("includeStruc", this.m_includeStruc.isSelected());
        settings.addBoolean("empty", this.m_empty.isSelected());
        settings.addBoolean("missing", this.m_missing.isSelected());
    }
}
