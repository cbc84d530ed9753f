package jp.co.selnevio.cheminfo.jchem.bireactorbyinput;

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
 * <code>NodeDialog</code> for the "BiReactorByInput" Node.
 */
final class BiReactorByInputNodeDialog extends JChemNodeDataAwareDialogPane {
    /** Logger */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(BiReactorByInputNodeDialog.class);
    
    /** Node input */
    private BufferedDataTable[] m_input;
    
    // Elements on the tab Options
    // The reaction column panel
    private final DialogComponentColumnNameSelection m_reactionColumn = StructureColumnUtil.createStructureColumnNameSelection(BiReactorByInputNodeModel.createReactionStructureColumnModel(), "The reaction column", 0);
    /**
     * Holds one entry per row of the reaction table, in row order; the selected entry fills the
     * rule fields and the structure view.
     */
    private final JList m_reactions = new JList<ListableMolecule>();
    private final JButton m_rules = new JButton("Rules");
    // The JTextPanes with chemical terms for the reaction rules
    private static final CodeAssistFactory.CodeAssistConfiguration config = new CodeAssistFactory.CodeAssistConfiguration();
    static {
        // Runs once when the class loads, before any instance field below creates a text pane, so
        // all three chemical terms panes share this configuration.
        config.setAddServices(true);
        config.setAutoPopup(false);
        config.setExpertMode(true);
    }
    private final JTextPane m_reactivity = CodeAssistFactory.createChemicalTermsTextPane(config);
    private final JTextPane m_selectivity = CodeAssistFactory.createChemicalTermsTextPane(config);
    /**
     * Tolerance is a plain text field, not a chemical terms pane, and is saved as trimmed text
     * without any check.
     */
    private final JTextField m_tolerance = new JTextField("");
    private final JTextPane m_exclude = CodeAssistFactory.createChemicalTermsTextPane(config);
    private final JCheckBox m_reverse = new JCheckBox("Reverse direction");
    /**
     * A single-cell view; every update writes to cell (0, 0).
     */
    private final SimpleAlchemistMoleculeView m_simpleMolView = new SimpleAlchemistMoleculeView(1, 1, false);

    // The structure column panel
    private final DialogComponentColumnNameSelection m_column1 = StructureColumnUtil.createStructureColumnNameSelection(BiReactorByInputNodeModel.createStructureColumn1Model(), "The reactant 1 column", 1);
    private final JCheckBox m_keepProperties1 = new JCheckBox("Keep properties of reactant 1");
    private final DialogComponentColumnNameSelection m_column2 = StructureColumnUtil.createStructureColumnNameSelection(BiReactorByInputNodeModel.createStructureColumn2Model(), "The reactant 2 column", 2);
    private final JCheckBox m_keepProperties2 = new JCheckBox("Keep properties of reactant 2");
    
    /** The ReactorOptionsPanels */
    private final ReactorOptionsPanel m_reactorOptionsPanel;
    
    /** The advanced options panel */
    private final AdvancedPanel m_advancedPanel;
    
    /** The synthesis code options panel */
    private final SynthesisCodePanel m_synthesisCodePanel;
    
    /**
     * The elements of the dialog:
     * - an options panel with the basic options
     * - a reactor options panel with extra chemaxon reactor options
     * - an advanced options panel
     * - a synthesis code panel
     */
    BiReactorByInputNodeDialog() {
        // Create basic options panel
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // Reaction column panel
        JPanel reactionPanel = SwingUtil.createSubPanel("Reaction column");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
       
        // Create reaction column components
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        // BOTH with weight 1 lets the reaction split pane take all extra space in the Options tab.
        c.fill = GridBagConstraints.BOTH;
        addComponent(reactionPanel, createReactionPanel(), gridbag, c);
        panel.add(reactionPanel);
      
        // Structure column panel
        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        // Create Structure column 1 components

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        // NONE with anchor WEST keeps each column selector and checkbox at its natural size,
        // left-aligned, one per grid row (0 to 3).
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, m_column1.getComponentPanel(), gridbag, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, m_keepProperties1, gridbag, c);

        // Create structure column 2 components
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(columnPanel, m_column2.getComponentPanel(), gridbag, c);

        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
         addComponent(columnPanel, m_keepProperties2, gridbag, c);

        panel.add(columnPanel);
        // Add the options to the sheet
        addTab("Options", panel);
        // Create and add the chemaxon reactor options panel
        m_reactorOptionsPanel = new ReactorOptionsPanel();
        addTab("Reactor Options", m_reactorOptionsPanel);
        // Create and add the advanced panel
        m_advancedPanel = new AdvancedPanel();
        addTab("Advanced", m_advancedPanel);
        // Create and add the synthesis code panel
        m_synthesisCodePanel = new SynthesisCodePanel();
        addTab("Synthesis code", m_synthesisCodePanel);
    }
  
    private JSplitPane createReactionPanel() {
        // Create reaction column components
        // Create reaction panel
        JPanel reactionPane = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        reactionPane.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        
        // Changing the reaction column reloads the whole reaction list from the stored input
        // table.
        m_reactionColumn.getModel().addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent e) {
		SettingsModelString column = (SettingsModelString) e.getSource();
		readReactionColumn(column);
	    }
	});
        m_rules.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		reactionRulesSettings();
	    }
	}); 
        // Every selection change, including the programmatic ones during loading, overwrites the
        // four rule fields from the selected reaction.
        m_reactions.addListSelectionListener(new ListSelectionListener() {
	    @Override
	    public void valueChanged(ListSelectionEvent e) {
		updateReactionView();
	    }
	});
        // Create the reaction column panel
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(reactionPane, m_reactionColumn.getComponentPanel(), gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        addComponent(reactionPane, Box.createHorizontalStrut(5), gridbag, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Fixes the button width at 80 pixels while keeping its natural height; the minimum size
        // is set too so GridBagLayout cannot shrink it.
        m_rules.setPreferredSize(new Dimension(80, m_rules.getPreferredSize().height));
        m_rules.setMinimumSize(new Dimension(80, m_rules.getPreferredSize().height));
        addComponent(reactionPane, m_rules, gridbag, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER spans the list across all three columns of row 0 (selector, strut, button).
        c.gridwidth = GridBagConstraints.REMAINDER;
        m_reactions.setModel(new DefaultListModel<ListableMolecule>());
        m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Wraps the list's existing renderer, so the renderer must be in place before this call.
        m_reactions.setCellRenderer(new NumberedRenderer(m_reactions.getCellRenderer()));
        JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
        // Setting the minimum as well keeps GridBagLayout from collapsing the list when space is
        // short.
        reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
	reactionsScrollPane.setMinimumSize(new Dimension(650, 150));
        addComponent(reactionPane, reactionsScrollPane, gridbag, c);
       
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(reactionPane, m_reverse, gridbag, c);
    
        // Create the reaction view panel
        JPanel reactionViewPane = new JPanel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        reactionViewPane.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        m_simpleMolView.setPreferredSize(new Dimension(650, 100));
        m_simpleMolView.setMinimumSize(new Dimension(650, 100));
        addComponent(reactionViewPane, m_simpleMolView, gridbag, c);

        // Create the reaction split pane
        JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, reactionPane, reactionViewPane);
        
        return panel;
    }
    
    private void reactionRulesSettings() {
	// Set the context (to obtain the correct parent frame of the dialog)
	Frame frame = null;
	// Walks up the parents to the first Frame so the rules dialog gets a proper owner. If none is
	// found, frame stays null, JDialog then uses Swing's shared hidden owner, and
	// setLocationRelativeTo(null) centres it on screen.
	for (Container container = this.getPanel().getParent(); container != null; container = container.getParent()) {
	    if (container instanceof Frame) {
	        frame = (Frame) container;
		break;
	    }
	}
	
	// Create dialog
	JDialog reactionRulesDialog = new JDialog(frame);
	
	// Reactivity panel
	JPanel reactivityPanel = new JPanel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	reactivityPanel.setLayout(gridbag);
	c.insets = new Insets(1, 1, 1, 1);
	// The same text panes are put into new scroll panes each time the dialog opens, which moves
	// them out of the previous dialog; their text lives on in the fields that saveSettingsTo
	// reads.
	JScrollPane reactivityScrollPane = new JScrollPane(m_reactivity, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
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
	
	// Selectivity panel
	JPanel selectivityPanel = new JPanel();
	gridbag = new GridBagLayout();
	c = new GridBagConstraints();
	selectivityPanel.setLayout(gridbag);
	c.insets = new Insets(1, 1, 1, 1);
	JScrollPane selectivityScrollPane = new JScrollPane(m_selectivity, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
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
	addLabel(selectivityPanel, "Tolerance ", gridbag, c);
	
	c.gridx = 1;
	c.gridy = 1;
	c.weightx = 1.0;
	c.weighty = 0.0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
	addComponent(selectivityPanel, m_tolerance, gridbag, c);
	
	// Exclude panel
	JPanel excludePanel = new JPanel();
	gridbag = new GridBagLayout();
	c = new GridBagConstraints();
	excludePanel.setLayout(gridbag);
	c.insets = new Insets(1, 1, 1, 1);
	JScrollPane excludeScrollPane = new JScrollPane(m_exclude, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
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
	
	// Add panels to a tabbed pane
	JTabbedPane tabbedPane = new JTabbedPane();
	tabbedPane.addTab("Reactivity", reactivityPanel);
	tabbedPane.addTab("Selectivity", selectivityPanel);
	tabbedPane.addTab("Exclude", excludePanel);
	
	// Add tabbed pane to the dialog
	reactionRulesDialog.add(tabbedPane);
	
	// Disposing on close frees only the dialog window, not the shared text panes.
	reactionRulesDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	// Modal: the Rules button's handler blocks here until the dialog is closed.
	reactionRulesDialog.setModal(true);
	reactionRulesDialog.setLocationRelativeTo(frame);
	// Packed before showing so the window takes its size from the 400 x 100 preferred sizes of the
	// scroll panes.
	reactionRulesDialog.pack();
	reactionRulesDialog.setVisible(true);
    }
    
    /**
     * Rebuilds the reaction list from input table 0. If there is no input (m_input null or its
     * entry null), the exception is swallowed and the list keeps its previous content.
     */
    private void readReactionColumn(SettingsModelString column) {
	try {
	    // Obtain the reaction table from the input array
	    BufferedDataTable dataTable = m_input[0];
	    // Retrieve the spec of the reaction-like molecules
	    DataTableSpec inSpec = dataTable.getDataTableSpec();
	    // The list is cleared only after this lookup, so a failure before this point leaves the
	    // old list intact.
	    int index = StructureColumnUtil.findStructureColumnIndex(inSpec, column.getStringValue());
	    
	    // Clear the model
	    ((DefaultListModel) m_reactions.getModel()).clear();
	    // Read reactions from the JChem reaction column
	    for (DataRow row : dataTable) {
		// Obtain the structure from the reaction column
		DataCell cell = row.getCell(index);
		// Create the reaction molecule from the cell
		Molecule mol = null;
		if (!cell.isMissing()) {
		    try {
			// Missing or unparseable cells still add an empty molecule, so list position i always
			// matches table row i; the saved selection index depends on that.
			mol = MoleculeFactory.create(cell, 2);
		    } catch (MolFormatException e) {
			LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			mol = new Molecule();
		    }
		}
		else {
		    mol = new Molecule();
		}

		// Add all properties of the compound as regular fields (skipping the structures itself)
		for (DataColumnSpec cspec : inSpec) {
		    String fieldName = cspec.getName();
		    // Resolved by name so the reaction column itself can be skipped by comparing indices.
		    int fieldIndex = inSpec.findColumnIndex(fieldName);

		    if (index != fieldIndex) {
			cell = row.getCell(fieldIndex);
			if (!cell.isMissing()) {
			    // Structure cells are stored as the first string from convertToSmilingFormat; if
			    // conversion fails, only that property is dropped and the row is still listed.
			    if (StructureColumnUtil.isStructureType(cell.getType())) {
				try {
				    mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
				}
				catch (MolFormatException e) {
				    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
                                catch (MolExportException e) {
				    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
			    }
			    else {
				// Every other column becomes a text property named after the column. For example,
				// a column named REACTIVITY supplies the reactivity rule shown for that row.
				mol.setProperty(fieldName, cell.toString());
			    }
			}
		    }
		}

		// Create ListableMolecule from the reaction molecule
		ListableMolecule listableMol = new ListableMolecule(mol);
		
                ((DefaultListModel) m_reactions.getModel()).addElement(listableMol);
            }
            // Selecting the first entry fires the selection listener, which fills the rule fields
            // from that reaction.
            if (m_reactions.getModel().getSize() != 0) {
        	// Make sure that the 1st reaction is always selected
                m_reactions.setSelectedIndex(0);
            }
	} catch (Exception e) {
	    // Ignored: the reaction list stays as it is when no input data is available
	}
    }
    
    private void updateReactionView() {
	// -1 means no selection; the else branch then blanks the view and all rule fields.
	if (m_reactions.getSelectedIndex() != -1) {
	    // Get the selected reactions molecule
	    Molecule mol = ((ListableMolecule) m_reactions.getSelectedValue()).getMolecule();
	    
            // An EXAMPLE property, if present, is parsed and shown instead of the reaction itself;
            // if it cannot be parsed, an empty molecule is shown.
            if (MPropHandler.convertToString(mol.properties(), "EXAMPLE") != null) {
		// Set the structure with its example
		String example = MPropHandler.convertToString(mol.properties(), "EXAMPLE");
		try {
		    Molecule exampleMol = MolImporter.importMol(example);
		    m_simpleMolView.setMolecule(0, 0, exampleMol);
		}
		catch (MolFormatException e) {
		    m_simpleMolView.setMolecule(0, 0, new Molecule());
		}
	    } else {
		m_simpleMolView.setMolecule(0, 0, mol);
	    }
	    // Set the reactivity rule
	    if (MPropHandler.convertToString(mol.properties(), "REACTIVITY") != null) {
		String reactivity = MPropHandler.convertToString(mol.properties(), "REACTIVITY");
		m_reactivity.setText(reactivity);
	    }
	    else {
		m_reactivity.setText("");
	    }
	    // Set the selectivity rule
	    if (MPropHandler.convertToString(mol.properties(), "SELECTIVITY") != null) {
		String selectivity = MPropHandler.convertToString(mol.properties(), "SELECTIVITY");
		m_selectivity.setText(selectivity);
	    }
	    else {
		m_selectivity.setText("");
	    }
	    // Set the tolerance
	    if (MPropHandler.convertToString(mol.properties(), "TOLERANCE") != null) {
		String tolerance = MPropHandler.convertToString(mol.properties(), "TOLERANCE");
		m_tolerance.setText(tolerance);
	    }
	    else {
		m_tolerance.setText("");
	    }
	    // Set the exclude rule
	    if (MPropHandler.convertToString(mol.properties(), "EXCLUDE") != null) {
		String exclude = MPropHandler.convertToString(mol.properties(), "EXCLUDE");
		m_exclude.setText(exclude);
	    }
	    else {
		m_exclude.setText("");
	    }
	}
	// There is no reaction selected in the list of reactions
	else {
	    m_simpleMolView.setMolecule(0, 0, new Molecule());
	    m_reactivity.setText("");
	    m_selectivity.setText("");
	    m_tolerance.setText("");
	    m_exclude.setText(""); 
	}
    }
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        // Cleared before the reaction column is loaded: if loading changes the column, the change
        // listener's read fails on the null input and the existing list is kept.
        m_input = null;
        // Load the reaction section
        m_reactionColumn.loadSettingsFrom(settings, specs);
        
	// Load reactions
	int reactions = settings.getInt("reactions", -1);
	// Applies to whatever list is already shown. It fires the selection listener, and the saved
	// rule texts loaded after it then overwrite what that listener set.
	m_reactions.setSelectedIndex(reactions);
	
        // Load the reactivity rule
        String reactivity = settings.getString("reactivity", null);
        m_reactivity.setText((reactivity == null) ? "" : reactivity);
	// Load the selectivity rule
        String selectivity = settings.getString("selectivity", null);
        m_selectivity.setText((selectivity == null) ? "" : selectivity);
	// Load the tolerance rule
        String tolerance = settings.getString("tolerance", null);
        m_tolerance.setText((tolerance == null) ? "" : tolerance);
	// Load the exclude rule
        String exclude = settings.getString("exclude", null);
        m_exclude.setText((exclude == null) ? "" : exclude);
        // Load reverse option
        boolean reverse = settings.getBoolean("reverse", false);
        m_reverse.setSelected(reverse);

        // Load the structure reactant 1 section
        m_column1.loadSettingsFrom(settings, specs);
       
        // Load keep properties1 option
        boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
        m_keepProperties1.setSelected(keepProperties1);
        
        // Load the structure reactant 2 section
        m_column2.loadSettingsFrom(settings, specs);
                
        // Load keep properties2 option
        boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
        m_keepProperties2.setSelected(keepProperties2);
        
        // Reset the reactor options panel
        m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
        // Reset the advanced panel
        m_advancedPanel.loadSettingsFrom(settings, specs);
        // Reset the synthesis code panel
        m_synthesisCodePanel.loadSettingsFrom(settings, specs);
    }
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, BufferedDataTable[] input) throws NotConfigurableException {
        // Obtain the data table specs from the input tables
        final List<DataTableSpec> list = new ArrayList<DataTableSpec>(input.length);
        for (int i = 0; i < input.length; i++) {
            // A null input gets an empty spec so specs keeps the same length and port positions as
            // input.
            if (input[i] != null) {
                list.add(input[i].getDataTableSpec());
            }
            else {
                list.add(new DataTableSpec());
            }
        }
        final DataTableSpec[] specs = list.toArray(new DataTableSpec[list.size()]);
        
	// Must be set before the reaction column is loaded so its change listener can read the rows.
	m_input = input;
        
	// Load the reactions section
	m_reactionColumn.loadSettingsFrom(settings, specs);
          
	// Read the structure column
        SettingsModelString column = (SettingsModelString) m_reactionColumn.getModel();
        // Reads the list directly so it is filled even when loading the column raised no change
        // event.
        readReactionColumn(column);
	
	// Load reactions
	int reactions = settings.getInt("reactions", -1);
	// Must follow the list rebuild so the saved index refers to the new rows. The rule texts below
	// must come after it, because the selection listener overwrites them from the selected
	// reaction and the saved texts should win.
	m_reactions.setSelectedIndex(reactions);
	
	// Load the reactivity rule
        String reactivity = settings.getString("reactivity", null);
        m_reactivity.setText((reactivity == null) ? "" : reactivity);
	// Load the selectivity rule
        String selectivity = settings.getString("selectivity", null);
        m_selectivity.setText((selectivity == null) ? "" : selectivity);
	// Load the tolerance rule
        String tolerance = settings.getString("tolerance", null);
        m_tolerance.setText((tolerance == null) ? "" : tolerance);
	// Load the exclude rule
        String exclude = settings.getString("exclude", null);
        m_exclude.setText((exclude == null) ? "" : exclude);
        // Load reverse option
        boolean reverse = settings.getBoolean("reverse", false);
        m_reverse.setSelected(reverse);
        
        // Load the structure column 1 section
        m_column1.loadSettingsFrom(settings, specs);
	
        // Load keep properties1 option
        boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
        m_keepProperties1.setSelected(keepProperties1);
        
        // Load the structure column 2 section
        m_column2.loadSettingsFrom(settings, specs);
                
        // Load keep properties2 option
        boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
        m_keepProperties2.setSelected(keepProperties2);
        
        // Reset the reactor options panel
        m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
        // Reset the advanced panel
        m_advancedPanel.loadSettingsFrom(settings, specs);
        // Reset the synthesis code panel
        m_synthesisCodePanel.loadSettingsFrom(settings, specs);        
    }
    
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // Save the reaction section
        m_reactionColumn.saveSettingsTo(settings);
        
        // Save reactions
        settings.addInt("reactions", m_reactions.getSelectedIndex());
        
	// Save the reactivity rule
        settings.addString("reactivity", m_reactivity.getText().trim());
	// Save the selectivity rule
        settings.addString("selectivity", m_selectivity.getText().trim());
	// Save the tolerance rule
        settings.addString("tolerance", m_tolerance.getText().trim());
	// Save the exclude rule
        settings.addString("exclude", m_exclude.getText().trim());
        // Save reverse option
        settings.addBoolean("reverse", m_reverse.isSelected());
        
        // Save the reactant 1 section
        m_column1.saveSettingsTo(settings);
	
        // Save keep properties1 option
        settings.addBoolean("keepProperties1", m_keepProperties1.isSelected());
        
        // Save the reactant 2 section
        m_column2.saveSettingsTo(settings);
                
        // Save keep properties2 option
        settings.addBoolean("keepProperties2", m_keepProperties2.isSelected());
        
        // Save the chemaxon reactor options panel
        m_reactorOptionsPanel.saveSettingsTo(settings);
        // Save the advanced panel
        m_advancedPanel.saveSettingsTo(settings);
        // Save the synthesis code panel
        m_synthesisCodePanel.saveSettingsTo(settings);        
    }
    
}
