/*
 * Builds the KNIME configuration dialog for a node that applies one reaction, picked from the rows
 * of the first input table, to a reactant structure column. When input data is present, the rows
 * of the chosen reaction column are read into a selectable list, and each row's other columns
 * become molecule properties. Selecting an entry redraws the preview and refills the reactivity,
 * selectivity, tolerance and exclude editors from those properties. The editors are shown in a
 * modal dialog opened by the Rules button, and they are the same fields that saveSettingsTo
 * writes. Settings load and save under fixed keys, then pass on to three extra option panels, each
 * on its own tab.
 */
package jp.co.selnevio.cheminfo.jchem.unireactorbyinput;

import chemaxon.alchemist.utils.ListableMolecule;
import chemaxon.alchemist.utils.NumberedRenderer;
import chemaxon.alchemist.utils.SimpleAlchemistMoleculeView;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.io.MolExportException;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.selnevio.cheminfo.jchem.gui.JChemNodeDataAwareDialogPane;
import jp.co.selnevio.cheminfo.jchem.reactor.AdvancedPanel;
import jp.co.selnevio.cheminfo.jchem.reactor.ReactorOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "UniReactorByInput" Node.
 */
final class UniReactorByInputNodeDialog extends 
    JChemNodeDataAwareDialogPane {
    
        private static final NodeLogger LOGGER = NodeLogger.getLogger(
            UniReactorByInputNodeDialog.class);
        /**
         * Input tables from the last data-aware load; readReactionColumn reads only element 0. The
         * spec-only load sets it to null, which makes any later read of the reaction column fail
         * inside its catch-all and leaves the list as it was.
         */
        private BufferedDataTable[] m_input;
        /**
         * Reaction column selector; changes to its model re-read the list through the listener
         * added in createReactionPanel.
         */
        private final DialogComponentColumnNameSelection
                m_reactionColumn; //a combo box
        /**
         * Holds one entry per row of the reaction column, in row order, so the selected index
         * saved under "reactions" refers back to a row position. Unparsable or missing cells still
         * get an empty molecule to keep that alignment.
         */
        private final JList<ListableMolecule> m_reactions;
        /**
         * Opens the modal rules dialog built by reactionRulesSettings.
         */
        private final JButton m_rules;
        /**
         * Shared code-assist setup for all three Chemical Terms editors: services added, no
         * automatic popup, expert mode on.
         */
        private static final CodeAssistFactory.CodeAssistConfiguration CONFIG;
        static {
            CONFIG = new CodeAssistFactory.CodeAssistConfiguration();
            CONFIG.setAddServices(true);
            CONFIG.setAutoPopup(false);
            CONFIG.setExpertMode(true);
        }
        /**
         * Reactivity rule text, filled from the REACTIVITY property of the selected reaction and
         * saved trimmed under "reactivity". It is a field rather than part of the rules dialog, so
         * its text survives that dialog being disposed.
         */
        private final JTextPane m_reactivity;
        private final JTextPane m_selectivity;
        /**
         * Plain text field, not a code-assist pane; filled from the TOLERANCE property and saved
         * trimmed under "tolerance".
         */
        private final JTextField m_tolerance;
        private final JTextPane m_exclude;
    private final JCheckBox m_reverse;
    /**
     * Preview grid of one row and one column; every setMolecule call in this class writes into
     * cell 0,0.
     */
    private final SimpleAlchemistMoleculeView m_simpleMolView;
                    //hogy a molekula megjelenhessen
    private final DialogComponentColumnNameSelection m_column;
    /**
     * Saved under "keepProperties"; it defaults to false when the key is absent.
     */
    private final JCheckBox m_keepProperties;
    
    /**
     * Each of these three panels carries its own settings and is loaded and saved after this
     * dialog's own keys, always in this order.
     */
    private final ReactorOptionsPanel m_reactorOptionsPanel;
    private final AdvancedPanel m_advancedPanel;
    private final SynthesisCodePanel m_synthesisCodePanel;
    
    /**
     * Lays out the Options tab as the reaction panel and the structure column panel stacked
     * vertically, then adds three more tabs. The reaction selector is created with 0 as its last
     * argument and the reactant selector with 1; the reaction rows themselves are read from the
     * first input table.
     */
    UniReactorByInputNodeDialog (){
        super();        
        m_reactionColumn = StructureColumnUtil.
                createStructureColumnNameSelection(
                UniReactorByInputNodeModel.
                        createReactionStructureColumnModel(),
                        "The reaction column",0);
        m_reactions = new JList<ListableMolecule>();
        m_rules = new JButton("Rules");
        m_reactivity = 
                CodeAssistFactory.createChemicalTermsTextPane(CONFIG);
        m_selectivity = 
                CodeAssistFactory.createChemicalTermsTextPane(CONFIG);
        m_tolerance = new JTextField("");
        m_exclude =
                CodeAssistFactory.createChemicalTermsTextPane(CONFIG);
        m_reverse = new JCheckBox("Reverse direction");
        m_simpleMolView = new SimpleAlchemistMoleculeView(1, 1, false);
        m_column = StructureColumnUtil.
                createStructureColumnNameSelection(
                UniReactorByInputNodeModel.
                        createStructureColumnModel(),
                        "The reactant column", 1);
        m_keepProperties = new JCheckBox("Keep properties of reactant");
        
        // Options tab container; the two titled sub-panels are stacked top to bottom.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        //Reaction column
        JPanel reactionPanel =
                SwingUtil.createSubPanel("Reaction column");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPanel.setLayout(gridbag);
        c.insets = new Insets(1,1,1,1);
    
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        // The split pane fills both directions with weight 1, so it takes all the spare room of
        // its sub-panel.
        addComponent(reactionPanel, createReactionPanel(),
                gridbag, c);
        panel.add(reactionPanel);
        
        //structure column
        JPanel columnPanel =    
                SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1,1,1,1);
   
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // NONE with a WEST anchor keeps the selector and the checkbox at their natural size,
        // left-aligned in rows 0 and 1.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, m_column.getComponentPanel(), 
                gridbag, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, m_keepProperties, gridbag, c);
        
        panel.add(columnPanel);
        
        // Tab order is Options, Reactor Options, Advanced, Synthesis code.
        addTab("Options", panel);
        
        m_reactorOptionsPanel = new ReactorOptionsPanel();
        addTab("Reactor Options", m_reactorOptionsPanel);
        m_advancedPanel = new AdvancedPanel();
        addTab("Advanced", m_advancedPanel);
        m_synthesisCodePanel = new SynthesisCodePanel();
        addTab("Synthesis code", m_synthesisCodePanel);
        
    }
    
    /**
     * Wires the three listeners and lays out the reaction area. Row 0 holds the column selector, a
     * 5-pixel strut and the Rules button; row 1 holds the numbered reaction list spanning all
     * columns; row 2 holds the reverse checkbox. This pane forms the top of a vertical split whose
     * bottom is the molecule preview.
     */
    private JSplitPane createReactionPanel() { 
        JPanel reactionPane = new JPanel();        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPane.setLayout(gridbag);
        c.insets = new Insets(1,1,1,1);
        
        //reakcio oszlop felirattal
        m_reactionColumn.getModel().addChangeListener(
                new ChangeListener() {

                    // Re-reads the list whenever the selected reaction column changes, including
                    // changes made while loadSettingsFrom loads the selector.
                    public void stateChanged(ChangeEvent e) {
                        SettingsModelString column = 
                                (SettingsModelString)e.getSource();
                                readReactionColumn(column);
                        }
                }
        );
        
        //Rules gomb
        m_rules.addActionListener(new ActionListener() {
            
            // Each click builds and shows a new rules dialog.
            public void actionPerformed(ActionEvent e) {
                reactionRulesSettings();
            }
        });
        
        //reakcio opciok
        m_reactions.addListSelectionListener(new ListSelectionListener() {

            // Also fires for the programmatic selections made by readReactionColumn and
            // loadSettingsFrom, so those selections refill the rule editors too.
            public void valueChanged(ListSelectionEvent e) {
                updateReactionView();
            }
        });
        
        //sor1
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(reactionPane, m_reactionColumn.getComponentPanel(), 
                gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        addComponent(reactionPane,
                        Box.createHorizontalStrut(5), gridbag, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Width is fixed at 80 pixels in both preferred and minimum size while keeping the
        // button's own height, so the layout cannot shrink it.
        m_rules.setPreferredSize(new Dimension(80, 
                m_rules.getPreferredSize().height));
        m_rules.setMinimumSize(new Dimension(80, 
                m_rules.getPreferredSize().height)); 
        addComponent(reactionPane,
                        m_rules, gridbag, c);
    
        //sor2
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The model must be a DefaultListModel, because readReactionColumn casts to it to clear
        // and append.
        m_reactions.setModel(new DefaultListModel<ListableMolecule>());
        // Single selection matches the one index saved under "reactions".
        m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Wraps the list's current renderer so entries are drawn with their numbers.
        m_reactions.setCellRenderer(new NumberedRenderer(m_reactions.getCellRenderer()));
        JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
        reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
        reactionsScrollPane.setMinimumSize(new Dimension(650, 150));
        addComponent(reactionPane, reactionsScrollPane, gridbag, c);
            
        //sor3
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(reactionPane,  m_reverse, gridbag, c);
            
        //kozepso resz
        JPanel reactionViewPane = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        reactionViewPane.setLayout(gridbag);
        c.insets = new Insets(1,1,1,1);
    
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        m_simpleMolView.setPreferredSize(new Dimension(650, 100));
        m_simpleMolView.setMinimumSize(new Dimension(650, 100));
        addComponent(reactionViewPane, m_simpleMolView,
                gridbag, c);
            
        
        // Vertical split: the list and its controls above, the preview below.
        JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                reactionPane, reactionViewPane);
            
        return panel;
    }
    

    
    /**
     * Opens a modal dialog whose Reactivity, Selectivity and Exclude tabs hold the shared rule
     * editors. The loop walks up from the dialog panel to the first enclosing Frame and uses it as
     * owner; if none is found, the owner stays null. Because the editors are fields, their text
     * remains after the dialog is disposed, and that text is what saveSettingsTo stores.
     */
    private void reactionRulesSettings() {
        Frame frame = null;
        for (Container container = getPanel().getParent(); container != null; 
                container = container.getParent()) {
            if (container instanceof Frame) {
                frame = (Frame) container;
                break;
            }
        }
        JDialog reactionRulesDialog;
        reactionRulesDialog = new JDialog(frame);
        
        JPanel reactivityPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactivityPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        // Each opening wraps the same text pane in a new scroll pane; Swing removes a component
        // from its old parent when it is added to a new one.
        JScrollPane reactivityScrollPane = 
                new JScrollPane(m_reactivity, 
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        reactivityScrollPane.setPreferredSize(new Dimension(400, 100));
        reactivityScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(reactivityPanel, reactivityScrollPane, gridbag, c);
        
        JPanel selectivityPanel = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        selectivityPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        JScrollPane selectivityScrollPane = 
                new JScrollPane(m_selectivity, 
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        selectivityScrollPane.setPreferredSize(new Dimension(400, 100));
        selectivityScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(selectivityPanel, selectivityScrollPane, gridbag, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        // Row 1 of the selectivity tab holds a label and then the tolerance field, which takes the
        // spare width.
        addLabel(selectivityPanel, "Tolerance ", gridbag, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        addComponent(selectivityPanel, m_tolerance, gridbag, c);
        
        JPanel excludePanel = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        excludePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        JScrollPane excludeScrollPane = 
                new JScrollPane(m_exclude, 
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        excludeScrollPane.setPreferredSize(new Dimension(400, 100));
        excludeScrollPane.setMinimumSize(new Dimension(400, 100));
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(excludePanel, excludeScrollPane, gridbag, c);
        
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Reactivity", reactivityPanel);
        tabbedPane.addTab("Selectivity", selectivityPanel);
        tabbedPane.addTab("Exclude", excludePanel);
        
        reactionRulesDialog.add(tabbedPane);

        reactionRulesDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Modal, so setVisible below blocks until the user closes the dialog, and DISPOSE_ON_CLOSE
        // then frees it. pack sizes it from the 400 by 100 scroll-pane sizes.
        reactionRulesDialog.setModal(true);
        reactionRulesDialog.setLocationRelativeTo(frame);
        reactionRulesDialog.pack();
        reactionRulesDialog.setVisible(true);
    }
    
    /**
     * Fills the reaction list from the selected column of the first input table.
     * @param column a column
     */
    private void readReactionColumn(final SettingsModelString column) {
        // Any exception from here on is swallowed by the final catch, leaving the list in whatever
        // state it had reached.
        try {
            BufferedDataTable dataTable = m_input[0];
            DataTableSpec inSpec = dataTable.getDataTableSpec();// ez a metodus kinyeri metaadatokat 
            // Index of the chosen reaction column; every other column of a row is copied onto that
            // row's molecule as a property.
            int index = StructureColumnUtil.findStructureColumnIndex(
                    inSpec, column.getStringValue());
            ((DefaultListModel) m_reactions.getModel()).clear();
            for (DataRow row : dataTable) {
                DataCell cell = row.getCell(index);
                    // Parse failures and missing cells both yield an empty Molecule instead of
                    // skipping the row, so list positions stay equal to row positions.
                    Molecule mol = null;
                    if (!cell.isMissing()) { 
                        try {
                            mol = MoleculeFactory.create(cell, 2);
                        }
                        catch (MolFormatException e) {
                            LOGGER.warn("Row " + row.getKey().getString()
                                    + " : " + e.getMessage(), e);
                            mol = new Molecule();
                        }
                    }
                    else {
                        mol = new Molecule();
                    }
                    // Copies each non-missing cell of the other columns into a property named
                    // after its column. For example, a text column "REACTIVITY" becomes the
                    // REACTIVITY property that updateReactionView later reads. Structure cells
                    // become the first string returned by MFileFormatUtil.convertToSmilingFormat.
                    for (DataColumnSpec cspec : inSpec) {
                        String fieldName = cspec.getName();
                        // Looks the column up by name to compare it with the reaction column's
                        // index, so the reaction column itself is skipped.
                        int fieldIndex = inSpec.findColumnIndex(fieldName);
                        if (index != fieldIndex) {
                            cell = row.getCell(fieldIndex);
                            if (!cell.isMissing()) {
                                if (StructureColumnUtil.
                                        isStructureType(cell.getType())) {
                                    // A structure cell that cannot be read or written is logged
                                    // and its property left unset; the row is still added.
                                    try {
                                        mol.setProperty(fieldName, 
                                                MFileFormatUtil.
                                                convertToSmilingFormat(
                                                MoleculeFactory.
                                                        create(cell, 0))[0]);
                                    } catch (MolFormatException e) {
                                        LOGGER.warn("Row " + row.getKey().getString() 
                                                + " : " + e.getMessage(), e);
                                    } catch (MolExportException e) {
                                        LOGGER.warn("Row " + row.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                    }
                                }
                                else {
                                    // Non-structure values are stored in their string form, so
                                    // numbers arrive as text.
                                    mol.setProperty(fieldName, cell.toString());
                                }
                            }
                        }
                    }
                // Wrapped for the list and its numbered renderer; updateReactionView reads the
                // Molecule back through getMolecule.
                ListableMolecule listableMol = new ListableMolecule(mol);
                ((DefaultListModel) m_reactions.getModel()).addElement(listableMol);
            }
            // Selecting the first entry fires the selection listener, so the preview and rule
            // editors show row 0 right after a refill. An empty table leaves no selection.
            if (m_reactions.getModel().getSize() != 0) {
                m_reactions.setSelectedIndex(0);
            }
        }
        catch (Exception e) {
            // ignored, e.g. when no input table is available
        }
    }
    /**
     * Shows the selected reaction in the preview, or its EXAMPLE property parsed as a molecule if
     * that property exists. It then sets the four rule editors from the REACTIVITY, SELECTIVITY,
     * TOLERANCE and EXCLUDE properties, using an empty string for each one that is absent, so text
     * from the previous selection does not linger. This overwrites any manual edits in the
     * editors.
     */
    private void updateReactionView() {
        if (m_reactions.getSelectedIndex() != -1) {
            Molecule mol = ((ListableMolecule) 
                    m_reactions.getSelectedValue()).getMolecule();
            // Each property is read as a string from the molecule's properties; null means the row
            // had no such column or the cell was missing.
            if(MPropHandler.convertToString(mol.properties(), 
                            "EXAMPLE")!=null) {//ez csak akkor igaz ha van 
                //benne example, ezert egy valtozoba tesz
                String example = MPropHandler.convertToString(mol.properties(), 
                            "EXAMPLE");
                try {
                    Molecule exampleMol = MolImporter.importMol(example);
                    m_simpleMolView.setMolecule(0, 0, exampleMol);
                }
                catch (MolFormatException e) {
                    // An EXAMPLE that does not parse shows an empty molecule rather than the
                    // reaction.
                    m_simpleMolView.setMolecule(0, 0, new Molecule());
                }
            }
            else {
                m_simpleMolView.setMolecule(0, 0, mol);
            }
            if(MPropHandler.convertToString(mol.properties(), 
                    "REACTIVITY")!=null) {
                String reactivity = MPropHandler.convertToString(mol.properties(), 
                    "REACTIVITY");
                m_reactivity.setText(reactivity);
            }
            else {
                m_reactivity.setText("");
            }
            if(MPropHandler.convertToString(mol.properties(), 
                    "SELECTIVITY")!=null) {
                String selectivity = MPropHandler.convertToString(mol.properties(), 
                    "SELECTIVITY");
                m_selectivity.setText(selectivity);
            }
            else {
                m_selectivity.setText("");
            }
            if(MPropHandler.convertToString(mol.properties(), 
                    "TOLERANCE")!=null) {
                String tolerance = MPropHandler.convertToString(mol.properties(),
                        "TOLERANCE");
                m_tolerance.setText(tolerance);
            }
            else {
                m_tolerance.setText("");
            }
            if(MPropHandler.convertToString(mol.properties(), 
                    "EXCLUDE")!=null) {
                String exclude = MPropHandler.convertToString(mol.properties(),
                        "EXCLUDE");
                m_exclude.setText(exclude);
            }
            else {
                m_exclude.setText("");
            }
        }
        else {
            // With no selection, the preview and all four editors are reset to empty.
            m_simpleMolView.setMolecule(0, 0, new Molecule());            
            m_reactivity.setText("");
            m_selectivity.setText("");
            m_tolerance.setText("");
            m_exclude.setText("");
        }
    }
    
  /**
   * Spec-only load, used without input data. m_input is set to null first, so a change event from
   * the column selector cannot refill the list, and the list keeps its previous contents.
   */
  @Override
  protected void loadSettingsFrom(final NodeSettingsRO settings,
          final DataTableSpec[] specs) throws NotConfigurableException {
      
        m_input = null;
        m_reactionColumn.loadSettingsFrom(settings, specs);
        //Reaction options
        int reactions = settings.getInt("reactions", -1);
        // Restores the saved row index; JList ignores an index at or beyond the list size. A
        // selection made here refills the editors before the saved texts below replace them.
        m_reactions.setSelectedIndex(reactions);
        String reactivity = settings.getString("reactivity", null);
        // The saved rule texts are set after the selection so they win over the properties of the
        // selected row; an absent key gives an empty field.
        m_reactivity.setText((reactivity==null) ? "" : reactivity);
        String selectivity = settings.getString("selectivity", null);
        m_selectivity.setText((selectivity==null) ? "" : selectivity);
        String tolerance = settings.getString("tolerance", null);
        m_tolerance.setText((tolerance==null) ? "" : tolerance);
        String exclude = settings.getString("exclude", null);
        m_exclude.setText((exclude==null) ? "" : exclude);
        boolean reverse = settings.getBoolean("reverse", false);
        m_reverse.setSelected(reverse);
        //Structure column
        m_column.loadSettingsFrom(settings, specs);
        boolean keepProperties = settings.getBoolean(
                "keepProperties", false);
        m_keepProperties.setSelected(keepProperties);
        
        // Sub-panels load after this dialog's own keys, in the same order saveSettingsTo writes
        // them.
        m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
        m_advancedPanel.loadSettingsFrom(settings, specs);
        m_synthesisCodePanel.loadSettingsFrom(settings, specs);
  } 
  
  
    /**
     * Data-aware load. It builds one spec per input and uses an empty DataTableSpec for a null
     * table so port positions stay the same; for example, inputs {t0, null} give {spec(t0), empty
     * spec}.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final BufferedDataTable[] input) throws NotConfigurableException {
        
        List<DataTableSpec> list = new ArrayList<DataTableSpec>(input.length);
        for (int i = 0; i < input.length; i++) {
            if (input[i] != null) {
                list.add(input[i].getDataTableSpec());
            }else {
                list.add(new DataTableSpec());
            }
        }
        DataTableSpec[] specs = list.toArray(
                new DataTableSpec[list.size()]);
        // Stored before the reaction column selector loads, since the change event that loading
        // may fire reads m_input[0].
        m_input = input;
        //Reaction column
        m_reactionColumn.loadSettingsFrom(settings, specs);
        SettingsModelString column = (SettingsModelString)
                m_reactionColumn.getModel();
        // Called directly so the list is refilled from the new table even if loading the selector
        // raises no change event.
        readReactionColumn(column);
        //Reaction options
        int reactions = settings.getInt("reactions", -1);
        // Order matters here. The list is filled before the saved index is applied, and the saved
        // texts are set after it, so they override the selected row's properties.
        m_reactions.setSelectedIndex(reactions);
        String reactivity = settings.getString("reactivity", null);
        m_reactivity.setText((reactivity==null) ? "" : reactivity);
        String selectivity = settings.getString("selectivity", null);
        m_selectivity.setText((selectivity==null) ? "" : selectivity);
        String tolerance = settings.getString("tolerance", null);
        m_tolerance.setText((tolerance==null) ? "" : tolerance);
        String exclude = settings.getString("exclude", null);
        m_exclude.setText((exclude==null) ? "" : exclude);
        boolean reverse = settings.getBoolean("reverse", false);
        m_reverse.setSelected(reverse);
        //Structure column
        m_column.loadSettingsFrom(settings, specs);
        boolean keepProperties = settings.getBoolean(
                "keepProperties", false);
        m_keepProperties.setSelected(keepProperties);
        
        m_reactorOptionsPanel.loadSettingsFrom(settings, specs);    
        m_advancedPanel.loadSettingsFrom(settings, specs);
        m_synthesisCodePanel.loadSettingsFrom(settings, specs);
    }

    
    /**
     * Writes the same keys the loaders read: the selected index (-1 when nothing is selected), the
     * four trimmed rule texts and the reverse flag. It then writes the reactant column,
     * keepProperties and the three sub-panels.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        //Reaction column
        m_reactionColumn.saveSettingsTo(settings);
        //Reaction options
        settings.addInt("reactions", m_reactions.getSelectedIndex());
        // Trimming means surrounding whitespace typed into the editors is not stored.
        settings.addString("reactivity", m_reactivity.getText().trim());
        settings.addString("selectivity", m_selectivity.getText().trim());
        settings.addString("tolerance", m_tolerance.getText().trim());
        settings.addString("exclude", m_exclude.getText().trim());
        settings.addBoolean("reverse", m_reverse.isSelected());
        //Structure column
        m_column.saveSettingsTo(settings);
        settings.addBoolean("keepProperties", m_keepProperties.isSelected());

        // Sub-panels save last, mirroring the load order.
        m_reactorOptionsPanel.saveSettingsTo(settings);
        m_advancedPanel.saveSettingsTo(settings);
        m_synthesisCodePanel.saveSettingsTo(settings);
    }
}
