/*
 * Builds the configuration dialog for a reaction node that combines three reactant structure
 * columns. Choosing a reaction file, by history, typing or browsing, reads every reaction into a
 * numbered list and passes the union of their property keys to the synthesis-code tab. Selecting a
 * reaction shows its example or the reaction itself and copies its rule properties into the
 * reactivity, selectivity, tolerance and exclude editors. The Rules button shows those editors in
 * a modal dialog. loadSettingsFrom and saveSettingsTo move values between the widgets and the node
 * settings, and the reactor options, advanced and synthesis-code tabs load and save their own
 * parts.
 */
package jp.co.selnevio.cheminfo.jchem.trireactor;

import chemaxon.alchemist.utils.AlchemistFileChooserForJChem;
import chemaxon.alchemist.utils.ListableMolecule;
import chemaxon.alchemist.utils.NumberedRenderer;
import chemaxon.alchemist.utils.SimpleAlchemistMoleculeView;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.util.SwingUtil;
import chemaxon.marvin.util.codeassist.CodeAssistFactory;
import chemaxon.struc.Molecule;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.selnevio.cheminfo.jchem.bireactor.SynthesisCodePanel;
import jp.co.selnevio.cheminfo.jchem.reactor.AdvancedPanel;
import jp.co.selnevio.cheminfo.jchem.reactor.ReactorOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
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
 * <code>NodeDialog</code> for the "TriReactor" Node.
 */
final class TriReactorNodeDialog extends MarvinNodeDialogPane
{
    /**
     * Editable combo box holding the file history plus any browsed files; selecting an item reads
     * that reaction file.
     */
    private final JComboBox m_fileName;
    private final JButton m_browse;
    /**
     * Holds one ListableMolecule per reaction read from the current file, in file order; its
     * selection drives the preview and the rule editors.
     */
    private final JList m_reactions;
    private final JButton m_rules;
    /**
     * One configuration built once and shared by the three chemical-terms editors, with the
     * automatic popup turned off.
     */
    private final static CodeAssistFactory.CodeAssistConfiguration config;
    static {
        config = new CodeAssistFactory.CodeAssistConfiguration();
        config.setAddServices(true);
        config.setAutoPopup(false);
        config.setExpertMode(true);
    }
    /**
     * Reactivity, selectivity, tolerance and exclude editors are filled from the selected
     * reaction's properties, shown only inside the Rules dialog, and saved trimmed.
     */
    private final JTextPane m_reactivity;
    private final JTextPane m_selectivity;
    private final JTextField m_tolerance;
    private final JTextPane m_exclude;
    private final JCheckBox m_reverse;
    /**
     * A one-by-one grid, so every update writes to cell (0, 0).
     */
    private final SimpleAlchemistMoleculeView m_simpleMolView;
    /**
     * Each reactant column selector is paired with a keep-properties checkbox; the pairs are saved
     * and loaded in the same interleaved order.
     */
    private final DialogComponentColumnNameSelection m_column1;
    private final JCheckBox m_keepProperties1;
    private final DialogComponentColumnNameSelection m_column2;
    private final JCheckBox m_keepProperties2;
    private final DialogComponentColumnNameSelection m_column3;
    private final JCheckBox m_keepProperties3;
    /**
     * These three panels each fill their own tab and read and write their own settings.
     */
    private final ReactorOptionsPanel m_reactorOptionsPanel;
    private final AdvancedPanel m_advancedPanel;
    private final SynthesisCodePanel m_synthesisCodePanel;

    /**
     * New pane for configuring TriReactor node dialog.
     */
    TriReactorNodeDialog() {
        // Widgets are created before any panel is built, because createReactionPanel attaches
        // listeners to these fields and lays them out.
        this.m_fileName = new JComboBox<>();
        this.m_browse = new JButton("Browse...");
        this.m_reactions = new JList<>();
        this.m_rules = new JButton("Rules");
        this.m_reactivity = CodeAssistFactory.createChemicalTermsTextPane(TriReactorNodeDialog.config);
        this.m_selectivity = CodeAssistFactory.createChemicalTermsTextPane(TriReactorNodeDialog.config);
        this.m_tolerance = new JTextField("");
        this.m_exclude = CodeAssistFactory.createChemicalTermsTextPane(TriReactorNodeDialog.config);
        this.m_reverse = new JCheckBox("Reverse direction");
        this.m_simpleMolView = new SimpleAlchemistMoleculeView(1, 1, false);
        // The models come from the node model's factory methods, so the dialog and the node share
        // their column settings keys.
        this.m_column1 = StructureColumnUtil.createStructureColumnNameSelection(TriReactorNodeModel.createStructureColumn1Model(), "The reactant 1 column", 0);
        this.m_keepProperties1 = new JCheckBox("Keep properties of reactant 1");
        this.m_column2 = StructureColumnUtil.createStructureColumnNameSelection(TriReactorNodeModel.createStructureColumn2Model(), "The reactant 2 column", 1);
        this.m_keepProperties2 = new JCheckBox("Keep properties of reactant 2");
        this.m_column3 = StructureColumnUtil.createStructureColumnNameSelection(TriReactorNodeModel.createStructureColumn3Model(), "The reactant 3 column", 2);
        this.m_keepProperties3 = new JCheckBox("Keep properties of reactant 3");
        // Y_AXIS box layout (value 1), so the reaction part sits above the column part on the
        // Options tab.
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, 1));
        final JPanel reactionPanel = SwingUtil.createSubPanel("Reaction file");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // BOTH fill (value 1) lets the split pane grow with the reaction sub-panel.
        c.fill = 1;
        this.addComponent(reactionPanel, this.createReactionPanel(), gridbag, c);
        panel.add(reactionPanel);
        final JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Column rows use no fill and anchor WEST (17), so each selector and checkbox keeps its
        // preferred size and lines up on the left; rows 0 to 5 alternate selector and checkbox for
        // reactants 1, 2 and 3.
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_column1.getComponentPanel(), gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_keepProperties1, gridbag, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_column2.getComponentPanel(), gridbag, c);
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_keepProperties2, gridbag, c);
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_column3.getComponentPanel(), gridbag, c);
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 0;
        c.anchor = 17;
        this.addComponent(columnPanel, this.m_keepProperties3, gridbag, c);
        panel.add(columnPanel);
        // Tabs appear in the order they are added: Options, Reactor Options, Advanced, Synthesis
        // code.
        this.addTab("Options", panel);
        this.m_reactorOptionsPanel = new ReactorOptionsPanel();
        this.addTab("Reactor Options", this.m_reactorOptionsPanel);
        this.m_advancedPanel = new AdvancedPanel();
        this.addTab("Advanced", this.m_advancedPanel);
        this.m_synthesisCodePanel = new SynthesisCodePanel();
        this.addTab("Synthesis code", this.m_synthesisCodePanel);
    }
    
    /**
     * Wires the file, browse, rules and list listeners, lays out file row, reaction list and
     * reverse checkbox above the molecule preview, and returns both halves in a vertical split
     * pane.
     */
    private JSplitPane createReactionPanel() {
        final JPanel reactionPane = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPane.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        this.m_fileName.addItemListener(new ItemListener() {
           
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Only SELECTED events (value 1) are handled, so the matching DESELECTED event for
                // the previous item does not trigger a second read.
                if (e.getStateChange() == 1) {
                    // Reads the file synchronously on the event thread; any code that changes the
                    // combo's selection, including loadSettingsFrom and the browse handler,
                    // reloads the reaction list.
                    TriReactorNodeDialog.this.readReactionFile(e.getItem().toString());
                }
            }
        });
        this.m_browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Takes the editor's text rather than the selected item, so a path typed but not
                // yet committed still sets the chooser's start folder.
                final String selectedFile = TriReactorNodeDialog.this.m_fileName.getEditor().getItem().toString();
                // With a node container present, a local file chooser is shown; otherwise the
                // installed file system browsers are used.
                if (NodeContext.getContext().getNodeContainer() != null) {
                    final AlchemistFileChooserForJChem chooser = new AlchemistFileChooserForJChem();
                    // An empty or missing path leaves the chooser at its default directory.
                    if (selectedFile != null && selectedFile.length() > 0) {
                        try {
                            final URL url = FileUtil.toURL(selectedFile);
                            final Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                // Given a file rather than a folder, JFileChooser opens in that
                                // file's parent folder.
                                chooser.setCurrentDirectory(localPath.toFile());
                            }
                        }
                        catch (InvalidPathException | MalformedURLException ex) {
                            // keep the chooser's default directory
                        }
                        catch (IOException | URISyntaxException ex) {
                            // keep the chooser's default directory
                        }
                    }
                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    chooser.addReactionOpenFileFilters();
                    // Blocks until the user closes the chooser; the dialog is parented to the
                    // component holding the reaction pane.
                    final int returnVal = chooser.showOpenDialog(reactionPane.getParent());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // Removing before adding keeps a path in the box only once and puts it at
                        // the end. With the default combo model, removing the entry that is
                        // currently selected moves the selection to a neighbor, which fires a read
                        // of that file before setSelectedItem selects and reads the new one.
                        final String newFile = chooser.getSelectedFile().getAbsolutePath();
                        TriReactorNodeDialog.this.m_fileName.removeItem(newFile);
                        TriReactorNodeDialog.this.m_fileName.addItem(newFile);
                        TriReactorNodeDialog.this.m_fileName.setSelectedItem(newFile);
                    }
                }
                else {
                    // Of the compatible browsers, the one with the highest priority number is
                    // taken. If none is compatible, an IllegalStateException is thrown out of the
                    // button handler.
                    final FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
                    final String[] suffixes = { "" };
                    // Files-only open dialog started at the current editor text; the result is a
                    // file name string rather than a File.
                    final String newFile2 = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), reactionPane.getParent(), (String)null, selectedFile, suffixes);
                    // null when the dialog was cancelled
                    if (newFile2 != null) {
                        // Same remove, add and select sequence as the chooser branch, so the
                        // selection listener reads the chosen file.
                        TriReactorNodeDialog.this.m_fileName.removeItem(newFile2);
                        TriReactorNodeDialog.this.m_fileName.addItem(newFile2);
                        TriReactorNodeDialog.this.m_fileName.setSelectedItem(newFile2);
                    }
                }
            }
        });
        // Opens the modal rules dialog; edits made there stay in the editor fields until
        // saveSettingsTo reads them.
        this.m_rules.addActionListener(new ActionListener() {
           
            @Override
            public void actionPerformed(final ActionEvent e) {
                TriReactorNodeDialog.this.reactionRulesSettings();
            }
        });
        // Fires on every selection change, including the clearing done when a new file is read, so
        // the preview and rule editors always follow the current selection.
        this.m_reactions.addListSelectionListener(new ListSelectionListener() {
           
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                TriReactorNodeDialog.this.updateReactionView();
            }
        });
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        // HORIZONTAL fill (value 2) with weightx 1 lets only the file combo widen; the buttons and
        // strut keep a fixed width.
        c.fill = 2;
        c.anchor = 17;
        this.m_fileName.setRenderer(new ConvenientComboBoxRenderer());
        // Editable, so a path can be typed; typed text only triggers a read once the combo commits
        // it as a selection.
        this.m_fileName.setEditable(true);
        this.m_fileName.setPreferredSize(new Dimension(550, 20));
        this.m_fileName.setMinimumSize(new Dimension(550, 20));
        this.addComponent(reactionPane, this.m_fileName, gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = 0;
        c.anchor = 17;
        this.m_browse.setPreferredSize(new Dimension(80, this.m_browse.getPreferredSize().height));
        this.m_browse.setMinimumSize(new Dimension(80, this.m_browse.getPreferredSize().height));
        this.addComponent(reactionPane, this.m_browse, gridbag, c);
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = 0;
        this.addComponent(reactionPane, Box.createHorizontalStrut(5), gridbag, c);
        c.gridx = 3;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = 0;
        c.anchor = 17;
        this.m_rules.setPreferredSize(new Dimension(80, this.m_rules.getPreferredSize().height));
        this.m_rules.setMinimumSize(new Dimension(80, this.m_rules.getPreferredSize().height));
        this.addComponent(reactionPane, this.m_rules, gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 1;
        c.anchor = 17;
        // gridwidth 0 is REMAINDER, so the list spans all four columns of the file row.
        c.gridwidth = 0;
        this.m_reactions.setModel(new DefaultListModel<>());
        // SINGLE_SELECTION (value 0): one selected index is enough to name the reaction stored
        // under the reactions key.
        this.m_reactions.setSelectionMode(0);
        // Wraps the list's current default renderer instead of replacing it.
        this.m_reactions.setCellRenderer(new NumberedRenderer(this.m_reactions.getCellRenderer()));
        final JScrollPane reactionsScrollPane = new JScrollPane(this.m_reactions);
        reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
        reactionsScrollPane.setMinimumSize(new Dimension(650, 150));
        this.addComponent(reactionPane, reactionsScrollPane, gridbag, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 0;
        this.addComponent(reactionPane, this.m_reverse, gridbag, c);
        final JPanel reactionViewPane = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        reactionViewPane.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 1;
        c.anchor = 17;
        c.gridwidth = 0;
        this.m_simpleMolView.setPreferredSize(new Dimension(650, 100));
        this.m_simpleMolView.setMinimumSize(new Dimension(650, 100));
        this.addComponent(reactionViewPane, this.m_simpleMolView, gridbag, c);
        // VERTICAL_SPLIT (value 0): the file and list part sits above the molecule preview.
        final JSplitPane panel = new JSplitPane(0, reactionPane, reactionViewPane);
        return panel;
    }
    
    /**
     * Builds a new modal dialog on each click holding the three rule editors in tabs, and returns
     * only after it is closed.
     */
    private void reactionRulesSettings() {
        Frame frame = null;
        Container container = this.getPanel().getParent();
        // Walks up the component tree to find an enclosing Frame as dialog owner; if none is found
        // the owner stays null, which JDialog accepts.
        while (container != null) {
            if (container instanceof Frame) {
                frame = (Frame) container;
                break;
            }
            container = container.getParent();
        }
        // A new dialog is built on each click.
        final JDialog reactionRulesDialog = new JDialog(frame);
        final JPanel reactivityPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactivityPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        // VERTICAL_SCROLLBAR_ALWAYS (22) and HORIZONTAL_SCROLLBAR_NEVER (31): long rule text wraps
        // and scrolls vertically. Because a Swing component has a single parent, wrapping the
        // shared editor in a new scroll pane moves it out of any earlier dialog.
        final JScrollPane reactivityScrollPane = new JScrollPane(this.m_reactivity, 22, 31);
        reactivityScrollPane.setPreferredSize(new Dimension(400, 100));
        reactivityScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 1;
        c.anchor = 17;
        c.gridwidth = 0;
        this.addComponent(reactivityPanel, reactivityScrollPane, gridbag, c);
        final JPanel selectivityPanel = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        selectivityPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        final JScrollPane selectivityScrollPane = new JScrollPane(this.m_selectivity, 22, 31);
        selectivityScrollPane.setPreferredSize(new Dimension(400, 100));
        selectivityScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 1;
        c.anchor = 17;
        c.gridwidth = 0;
        this.addComponent(selectivityPanel, selectivityScrollPane, gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = 0;
        c.anchor = 17;
        c.gridwidth = 1;
        // The tolerance field shares the Selectivity tab, in row 1 under the selectivity editor.
        this.addLabel(selectivityPanel, "Tolerance ", gridbag, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = 2;
        c.anchor = 17;
        c.gridwidth = 1;
        this.addComponent(selectivityPanel, this.m_tolerance, gridbag, c);
        final JPanel excludePanel = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        excludePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        final JScrollPane excludeScrollPane = new JScrollPane(this.m_exclude, 22, 31);
        excludeScrollPane.setPreferredSize(new Dimension(400, 100));
        excludeScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = 1;
        c.anchor = 17;
        c.gridwidth = 0;
        this.addComponent(excludePanel, excludeScrollPane, gridbag, c);
        final JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Reactivity", reactivityPanel);
        tabbedPane.addTab("Selectivity", selectivityPanel);
        tabbedPane.addTab("Exclude", excludePanel);
        reactionRulesDialog.add(tabbedPane);
        // DISPOSE_ON_CLOSE (value 2) releases each dialog when it is closed; the editors outlive
        // it because they are fields.
        reactionRulesDialog.setDefaultCloseOperation(2);
        // Modal, so setVisible below blocks until the dialog is closed.
        reactionRulesDialog.setModal(true);
        reactionRulesDialog.setLocationRelativeTo(frame);
        reactionRulesDialog.pack();
        reactionRulesDialog.setVisible(true);
    }
    
    /**
     * Replaces the reaction list with the contents of the file and refreshes the synthesis-code
     * property keys; on a format, I/O or settings error the list and those keys are left empty
     * instead of partly filled.
     */
    private void readReactionFile(final String file) {
        try {
            ((DefaultListModel)this.m_reactions.getModel()).clear();
            // FileUtil.openInputStream accepts a path or URL string; it and the importer
            // constructor both lie outside the inner finally.
            MolImporter importer = new MolImporter(FileUtil.openInputStream(file));
            Molecule mol = null;
            // LinkedHashSet keeps each property key once, in the order first seen: if reaction 1
            // has keys A and B and reaction 2 has B and C, the panel receives A, B, C.
            final Set<String> properties = new LinkedHashSet<String>();
            try {
                // read() returns null at the end of the file; an empty file leaves the list empty
                // and passes an empty key set.
                while ((mol = importer.read()) != null) {
                    final ListableMolecule listableMol = new ListableMolecule(mol);
                    ((DefaultListModel)this.m_reactions.getModel()).addElement(listableMol);
                    // Every key of every reaction is collected, whatever it is used for.
                    final String[] props = mol.properties().getKeys();
                    for (int i = 0; i < props.length; ++i) {
                        properties.add(props[i]);
                    }
                }
            }
            finally {
                // The importer is closed even when a read fails midway; the exception then reaches
                // the outer catch clauses, which clear the rows already added.
                importer.close();
            }
            this.m_synthesisCodePanel.loadReactionProperties(properties);
            // Selecting the first reaction fires the list listener, so the preview and rule
            // editors show reaction 1; an empty list leaves no selection.
            if (this.m_reactions.getModel().getSize() != 0) {
                this.m_reactions.setSelectedIndex(0);
            }
        }
        catch (MolFormatException ex) {
            ((DefaultListModel)this.m_reactions.getModel()).clear();
            this.m_synthesisCodePanel.clearReactionProperties();
        }
        catch (IOException ex2) {
            ((DefaultListModel)this.m_reactions.getModel()).clear();
            this.m_synthesisCodePanel.clearReactionProperties();
        }
        catch (InvalidSettingsException ex3) {
            ((DefaultListModel)this.m_reactions.getModel()).clear();
            this.m_synthesisCodePanel.clearReactionProperties();
        }
    }
    
    /**
     * Fills the preview and the four rule editors from the selected reaction's properties, or
     * blanks them all when nothing is selected.
     */
    private void updateReactionView() {
        // Index -1 means no selection, as after the list is cleared.
        if (this.m_reactions.getSelectedIndex() != -1) {
            final Molecule mol = ((ListableMolecule)this.m_reactions.getSelectedValue()).getMolecule();
            // An EXAMPLE property takes precedence over the reaction itself in the preview.
            if (MPropHandler.convertToString(mol.properties(), "EXAMPLE") != null) {
                final String example = MPropHandler.convertToString(mol.properties(), "EXAMPLE");
                try {
                    final Molecule exampleMol = MolImporter.importMol(example);
                    this.m_simpleMolView.setMolecule(0, 0, exampleMol);
                }
                catch (MolFormatException ex2) {
                    // An example that cannot be parsed shows an empty molecule instead of falling
                    // back to the reaction.
                    this.m_simpleMolView.setMolecule(0, 0, new Molecule());
                }
            }
            else {
                // Without an EXAMPLE property the reaction itself is drawn.
                this.m_simpleMolView.setMolecule(0, 0, mol);
            }
            // Each rule editor is set from its property when present and cleared when absent, so
            // text typed in the editors is replaced whenever the selection changes.
            if (MPropHandler.convertToString(mol.properties(), "REACTIVITY") != null) {
                final String reactivity = MPropHandler.convertToString(mol.properties(), "REACTIVITY");
                this.m_reactivity.setText(reactivity);
            }
            else {
                this.m_reactivity.setText("");
            }
            if (MPropHandler.convertToString(mol.properties(), "SELECTIVITY") != null) {
                final String selectivity = MPropHandler.convertToString(mol.properties(), "SELECTIVITY");
                this.m_selectivity.setText(selectivity);
            }
            else {
                this.m_selectivity.setText("");
            }
            if (MPropHandler.convertToString(mol.properties(), "TOLERANCE") != null) {
                final String tolerance = MPropHandler.convertToString(mol.properties(), "TOLERANCE");
                this.m_tolerance.setText(tolerance);
            }
            else {
                this.m_tolerance.setText("");
            }
            if (MPropHandler.convertToString(mol.properties(), "EXCLUDE") != null) {
                final String exclude = MPropHandler.convertToString(mol.properties(), "EXCLUDE");
                this.m_exclude.setText(exclude);
            }
            else {
                this.m_exclude.setText("");
            }
        }
        else {
            // Blanks everything, so no values from a previously selected reaction remain.
            this.m_simpleMolView.setMolecule(0, 0, new Molecule());
            this.m_reactivity.setText("");
            this.m_selectivity.setText("");
            this.m_tolerance.setText("");
            this.m_exclude.setText("");
        }
        
    }
    
    /**
     * The order of steps matters: restoring the file name reads the file and selects reaction 1,
     * and restoring the reaction index fires the list listener again. Both overwrite the rule
     * editors from file properties, so the saved rule texts are applied last to win.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        // Rebuilt from the node model's shared history each time the dialog opens.
        this.m_fileName.removeAllItems();
        String[] history;
        // With the default combo model, adding into an empty box selects the first item, so the
        // first history file may be read before the saved file name is selected.
        for (int length = (history = TriReactorNodeModel.FILE_HISTORY.getHistory()).length, i = 0; i < length; ++i) {
            final String fileName = history[i];
            this.m_fileName.addItem(fileName);
        }
        final String fileName = settings.getString("file_name", (String)null);
        // A missing name selects an empty string; a name not in the history is still shown through
        // the editable combo and, when it differs from the current selection, is read.
        this.m_fileName.setSelectedItem((fileName == null) ? "" : fileName);
        final int reactions = settings.getInt("reactions", -1);
        // -1 clears the selection, and JList ignores an index at or beyond the list size, which
        // happens when the file failed to read or now has fewer reactions.
        this.m_reactions.setSelectedIndex(reactions);
        // Saved rule texts override the file properties copied in by the selection listener; a
        // missing key gives an empty editor.
        final String reactivity = settings.getString("reactivity", (String)null);
        this.m_reactivity.setText((reactivity == null) ? "" : reactivity);
        final String selectivity = settings.getString("selectivity", (String)null);
        this.m_selectivity.setText((selectivity == null) ? "" : selectivity);
        final String tolerance = settings.getString("tolerance", (String)null);
        this.m_tolerance.setText((tolerance == null) ? "" : tolerance);
        final String exclude = settings.getString("exclude", (String)null);
        this.m_exclude.setText((exclude == null) ? "" : exclude);
        final boolean reverse = settings.getBoolean("reverse", false);
        this.m_reverse.setSelected(reverse);
        // Each column selector reads its own key from the same settings object, next to its paired
        // checkbox value.
        this.m_column1.loadSettingsFrom(settings, specs);
        final boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
        this.m_keepProperties1.setSelected(keepProperties1);
        this.m_column2.loadSettingsFrom(settings, specs);
        final boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
        this.m_keepProperties2.setSelected(keepProperties2);
        this.m_column3.loadSettingsFrom(settings, specs);
        final boolean keepProperties3 = settings.getBoolean("keepProperties3", false);
        this.m_keepProperties3.setSelected(keepProperties3);
        // Each tab restores its own settings.
        this.m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
        this.m_advancedPanel.loadSettingsFrom(settings, specs);
        this.m_synthesisCodePanel.loadSettingsFrom(settings, specs);
    }
        
    /**
     * Writes every key that loadSettingsFrom reads, plus the three column selectors and the three
     * tab panels.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Stores the editor's text, so a path typed but not yet committed is saved as shown.
        settings.addString("file_name", this.m_fileName.getEditor().getItem().toString());
        // -1 when no reaction is selected.
        settings.addInt("reactions", this.m_reactions.getSelectedIndex());
        // Rule texts are trimmed, so surrounding whitespace or a blank-only editor is saved as an
        // empty or shortened string.
        settings.addString("reactivity", this.m_reactivity.getText().trim());
        settings.addString("selectivity", this.m_selectivity.getText().trim());
        settings.addString("tolerance", this.m_tolerance.getText().trim());
        settings.addString("exclude", this.m_exclude.getText().trim());
        settings.addBoolean("reverse", this.m_reverse.isSelected());
        this.m_column1.saveSettingsTo(settings);
        settings.addBoolean("keepProperties1", this.m_keepProperties1.isSelected());
        this.m_column2.saveSettingsTo(settings);
        settings.addBoolean("keepProperties2", this.m_keepProperties2.isSelected());
        this.m_column3.saveSettingsTo(settings);
        settings.addBoolean("keepProperties3", this.m_keepProperties3.isSelected());
        // Each tab writes its own settings, after the values from the Options tab.
        this.m_reactorOptionsPanel.saveSettingsTo(settings);
        this.m_advancedPanel.saveSettingsTo(settings);
        this.m_synthesisCodePanel.saveSettingsTo(settings);
    }
}
