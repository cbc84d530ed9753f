/*
 * Provides the settings dialog for a node that works on two reactant columns. The user picks a
 * reaction file, sees the reactions read from it in a list, previews the selected one, and edits
 * its reactivity, selectivity, tolerance and exclude rules. Choosing a file in the combo box calls
 * readReactionFile, which fills the list and hands every property key found to the synthesis code
 * panel. Selecting a list entry calls updateReactionView, which copies that entry's rule
 * properties into the rule text fields; the Rules button shows those same fields in a modal
 * dialog. loadSettingsFrom and saveSettingsTo move every value between the settings object and the
 * widgets, and delegate to the column selectors and the three extra tab panels.
 */
package jp.co.selnevio.cheminfo.jchem.bireactor;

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
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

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

final class BiReactorNodeDialog extends MarvinNodeDialogPane {

	private final JComboBox                     m_fileName = new JComboBox();
	private final JButton                       m_browse   = new JButton("Browse...");
	private final JList                         m_reactions     = new JList();
	private final JButton                       m_rules    = new JButton("Rules");
	/**
	 * One code-assist configuration shared by all three chemical-terms text panes; the static
	 * block below sets it before the instance fields that use it are created.
	 */
	private final static CodeAssistFactory.CodeAssistConfiguration   config       = new CodeAssistFactory.CodeAssistConfiguration();
	
	static{
		config.setAddServices(true);
		// The code-assist popup does not open on its own while typing.
		config.setAutoPopup(false);
		config.setExpertMode(true);
	}
	
	/**
	 * The rule text panes are filled by updateReactionView, read and written by the settings
	 * methods, and shown by the Rules dialog, so all three places see one text.
	 */
	private final JTextPane                     m_reactivity = CodeAssistFactory.createChemicalTermsTextPane(config);
	private final JTextPane                     m_selectivity = CodeAssistFactory.createChemicalTermsTextPane(config);
	private final JTextField                    m_tolerance = new JTextField("");
	private final JTextPane                     m_exclude = CodeAssistFactory.createChemicalTermsTextPane(config);
	private final JCheckBox                     m_reverse  = new JCheckBox("Reverse direction");
		
    private final SimpleAlchemistMoleculeView	m_simpleMolView;
    
    private final DialogComponentColumnNameSelection m_column1;
    private final JCheckBox 					m_keepProperties1	= new JCheckBox("Keep properties of reactant 1");
    private final DialogComponentColumnNameSelection m_column2;
    private final JCheckBox 					m_keepProperties2	= new JCheckBox("Keep properties of reactant 2");
    
    private final ReactorOptionsPanel m_reactorOptionsPanel;
    private final AdvancedPanel m_advancedPanel;
    private final SynthesisCodePanel m_synthesisCodePanel;
    
    BiReactorNodeDialog() {
    	// Only cell 0,0 of this view is ever set, in updateReactionView.
    	m_simpleMolView = new SimpleAlchemistMoleculeView(1,1,false);
    	m_column1 = StructureColumnUtil.createStructureColumnNameSelection(BiReactorNodeModel.createStructureColumn1Model(), "The reactant 1 column", 0);
    	m_column2 = StructureColumnUtil.createStructureColumnNameSelection(BiReactorNodeModel.createStructureColumn2Model(), "The reactant 2 column", 1);
    	
    	JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // Reaction file
        JPanel reactionPanel = SwingUtil.createSubPanel("Reaction file");
	    GridBagLayout     gridbag  = new GridBagLayout();
	    GridBagConstraints  c       = new GridBagConstraints();
	    reactionPanel.setLayout(gridbag);
	    c.insets  = new Insets(1, 1, 1, 1);
	    
	    c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    
	    // The split pane from createReactionPanel fills the whole "Reaction file" box, since fill
	    // is BOTH and both weights are 1.
	    addComponent(reactionPanel, createReactionPanel(), gridbag, c);
        panel.add(reactionPanel);
        
        // Structure column
        JPanel  columnPanel = SwingUtil.createSubPanel("Structure column");
	    gridbag   = new GridBagLayout();
	    c         = new GridBagConstraints();
	    columnPanel.setLayout(gridbag);
	    c.insets  = new Insets(1, 1, 1, 1);
	    
	    c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    // With no fill and a west anchor, each column selector and check box keeps its natural
	    // width and lines up on the left edge, one per grid row.
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    addComponent(columnPanel, m_column1.getComponentPanel(), gridbag, c);
	    
	    c.gridx   = 0;
	    c.gridy   = 1;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    addComponent(columnPanel, m_keepProperties1, gridbag, c);
	    
	    c.gridx   = 0;
	    c.gridy   = 2;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    addComponent(columnPanel, m_column2.getComponentPanel(), gridbag, c);
	    
	    c.gridx   = 0;
	    c.gridy   = 3;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    addComponent(columnPanel, m_keepProperties2, gridbag, c);
	    
        panel.add(columnPanel);
        
        addTab("Options", panel);
        
        m_reactorOptionsPanel = new ReactorOptionsPanel();
        addTab("Reactor Options", m_reactorOptionsPanel);
        
        m_advancedPanel = new AdvancedPanel();
        addTab("Advanced", m_advancedPanel);
        
        m_synthesisCodePanel = new SynthesisCodePanel();
        addTab("Synthesis code", m_synthesisCodePanel);
        
        
    }
    
    /**
     * Builds the upper pane (file combo box, Browse and Rules buttons, reaction list, reverse
     * check box) and the lower preview pane, and joins them in a vertical split pane. It also
     * wires the listeners that link file choice, list selection and the rule fields.
     */
    private JSplitPane createReactionPanel() {
    	JPanel          reactionPane	= new JPanel();

    	GridBagLayout     gridbag  		= new GridBagLayout();
	    GridBagConstraints  c       		= new GridBagConstraints();
	    reactionPane.setLayout(gridbag);
	    c.insets  = new Insets(1, 1, 1, 1);
	    
	    m_fileName.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change of selection also produces a DESELECTED event for the old item;
				// reacting only to SELECTED reads just the newly chosen file, and reads it once.
				if(e.getStateChange() == ItemEvent.SELECTED){
					readReactionFile(e.getItem().toString());
				}
			}
		});
	    
	    m_browse.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// The editor text is used, not the selected item, so a path typed by hand also
				// sets the starting point of the chooser.
				String selectedFile = m_fileName.getEditor().getItem().toString();
					
				// A node container in the current context leads to the JChem chooser with reaction
				// file filters. Without one, the best compatible file system browser extension is
				// used.
				if(NodeContext.getContext().getNodeContainer() != null) {
					AlchemistFileChooserForJChem chooser = new AlchemistFileChooserForJChem();
					if (selectedFile != null && selectedFile.length() > 0){
						try {
							// get a default directory from the selected file
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								// JFileChooser uses a file's parent when given a non-directory, so
								// the dialog opens in the folder of the current file. If the path
								// can't be resolved, the chooser keeps its own default directory.
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (InvalidPathException | MalformedURLException ex){
							// do not set the current directory
						} catch (IOException | URISyntaxException ex) {
							// do not set the current directory
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					chooser.addReactionOpenFileFilters();
					int returnVal = chooser.showOpenDialog(reactionPane.getParent());
	
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing the path before adding it moves an existing entry to the end
						// instead of listing it twice. Selecting it then fires the item listener,
						// which loads the file.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				} else {
					// Among compatible browsers, the highest getPriority() value wins. With none
					// available the click throws instead of opening a dialog.
					final FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
							.filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst()
							.orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					final String[] suffixes = {""};
					String newFile = browser.openDialogAndGetSelectedFileName(
				            FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
				            FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
				            reactionPane.getParent(), null, selectedFile, suffixes);
					
					if (newFile != null) {
						// Same remove, add and select steps as the chooser branch, so both
						// branches leave the combo box in the same state.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
			}
		});
	    
	    m_rules.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				reactionRulesSettings();
			}
	    });

	    // Reaction File	
	    c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.HORIZONTAL;
	    c.anchor  = GridBagConstraints.WEST;
	    m_fileName.setRenderer(new ConvenientComboBoxRenderer());
	    // Editable, so a path can be typed directly; saveSettingsTo reads the editor text for this
	    // reason.
	    m_fileName.setEditable(true);
	    m_fileName.setPreferredSize(new Dimension(550, 20));
	    m_fileName.setMinimumSize(new Dimension(550, 20));
	    addComponent(reactionPane, m_fileName, gridbag, c);
	    
	    c.gridx   = 1;
	    c.gridy   = 0;
	    c.weightx = 0.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
	    m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
	    addComponent(reactionPane, m_browse, gridbag, c);
	    
	    c.gridx   = 2;
	    c.gridy   = 0;
	    c.weightx = 0.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.NONE;
	    addComponent(reactionPane, Box.createHorizontalStrut(5), gridbag, c);
	    
	    c.gridx = 3;
	    c.gridy = 0;
	    c.weightx = 0.;
	    c.weighty = 0.;
	    c.fill = GridBagConstraints.NONE;
		c.anchor  = GridBagConstraints.WEST;
	    m_rules.setPreferredSize(new Dimension(80, m_rules.getPreferredSize().height));
	    m_rules.setMinimumSize(new Dimension(80, m_rules.getPreferredSize().height));
	    addComponent(reactionPane, m_rules, gridbag, c);
	    
	    // Reaction list
	    c.gridx   = 0;
	    c.gridy   = 1;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    // readReactionFile and updateReactionView cast this model to DefaultListModel and its
	    // entries to ListableMolecule, so the model type and entry type must stay as set here.
	    m_reactions.setModel(new DefaultListModel<ListableMolecule>());
	    m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    // The wrapped default renderer still draws each entry; NumberedRenderer is layered on top
	    // of it.
	    m_reactions.setCellRenderer(new NumberedRenderer(m_reactions.getCellRenderer()));
	    // Every change of selection refreshes the preview and the rule fields, including the
	    // change to no selection, which blanks them.
	    m_reactions.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateReactionView();
			}
	    });
	    JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
	    reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
	    reactionsScrollPane.setMinimumSize(new Dimension(650, 150));
	    addComponent(reactionPane, reactionsScrollPane, gridbag, c);
	    
	    c.gridx   = 0;
	    c.gridy   = 2;
	    c.weightx = 1.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    addComponent(reactionPane, m_reverse, gridbag, c);
	    
	    // Reaction view
	    JPanel reactionViewPane = new JPanel();
	    gridbag = new GridBagLayout();
	    c = new GridBagConstraints();
	    reactionViewPane.setLayout(gridbag);
	    c.insets  = new Insets(1, 1, 1, 1);
	    
	    c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    m_simpleMolView.setPreferredSize(new Dimension(650, 100));
	    m_simpleMolView.setMinimumSize(new Dimension(650, 100));
	    addComponent(reactionViewPane, m_simpleMolView, gridbag, c);
	    
	    // The controls sit on top and the preview sits below.
	    JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, reactionPane, reactionViewPane);
	    return panel;
    }
    
    /**
     * Shows the three rule text panes in a modal tabbed dialog owned by the nearest enclosing
     * Frame. A new dialog is built on each click, but the panes are the same field instances, so
     * edits made here persist and are saved with the node settings.
     */
    private void reactionRulesSettings(){
    	// find parent frame
        Frame frame = null;
        // Walks up the parent chain from the dialog panel and stops at the first Frame. If none is
        // found, frame stays null and Swing gives the JDialog a shared hidden owner.
        for (Container container = getPanel().getParent(); container != null; container = container.getParent()) {
            if (container instanceof Frame) {
                frame = (Frame) container;
                break;
            }
        }
        
    	JDialog reactionRulesDialog = new JDialog(frame);
    	GridBagLayout gridbag;
    	GridBagConstraints c;
    	
    	JPanel reactivityPanel = new JPanel();
    	gridbag = new GridBagLayout();
    	c = new GridBagConstraints();
    	reactivityPanel.setLayout(gridbag);
    	c.insets = new Insets(1, 1, 1, 1);
    	
    	// Swing removes a component from its old parent when it is added to a new one, so wrapping
    	// the same pane again on each opening moves it out of the scroll pane of the previous
    	// dialog.
    	JScrollPane reactivityScrollPane = new JScrollPane(m_reactivity,
    			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
    			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	reactivityScrollPane.setPreferredSize(new Dimension(400, 100));
    	reactivityScrollPane.setMinimumSize(new Dimension(400, 100));
    	c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    addComponent(reactivityPanel, reactivityScrollPane, gridbag, c);
	    
	    JPanel selectivityPanel = new JPanel();
    	gridbag = new GridBagLayout();
    	c = new GridBagConstraints();
    	selectivityPanel.setLayout(gridbag);
    	c.insets = new Insets(1, 1, 1, 1);
    	
    	JScrollPane selectivityScrollPane = new JScrollPane(m_selectivity,
    			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
    			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	selectivityScrollPane.setPreferredSize(new Dimension(400, 100));
    	selectivityScrollPane.setMinimumSize(new Dimension(400, 100));
    	c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    addComponent(selectivityPanel, selectivityScrollPane, gridbag, c);
	    
	    c.gridx   = 0;
	    c.gridy   = 1;
	    c.weightx = 0.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.NONE;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = 1;
	    addLabel(selectivityPanel, "Tolerance ", gridbag, c);
	    
	    c.gridx   = 1;
	    c.gridy   = 1;
	    c.weightx = 1.;
	    c.weighty = 0.;
	    c.fill    = GridBagConstraints.HORIZONTAL;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = 1;
	    addComponent(selectivityPanel, m_tolerance, gridbag, c);
	    
	    JPanel excludePanel = new JPanel();
    	gridbag = new GridBagLayout();
    	c = new GridBagConstraints();
    	excludePanel.setLayout(gridbag);
    	c.insets = new Insets(1, 1, 1, 1);
    	
    	JScrollPane excludeScrollPane = new JScrollPane(m_exclude,
    			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
    			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	excludeScrollPane.setPreferredSize(new Dimension(400, 100));
    	excludeScrollPane.setMinimumSize(new Dimension(400, 100));
    	c.gridx   = 0;
	    c.gridy   = 0;
	    c.weightx = 1.;
	    c.weighty = 1.;
	    c.fill    = GridBagConstraints.BOTH;
	    c.anchor  = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    addComponent(excludePanel, excludeScrollPane, gridbag, c);
    	
    	JTabbedPane tabbedPane = new JTabbedPane();
    	tabbedPane.addTab("Reactivity", reactivityPanel);
    	tabbedPane.addTab("Selectivity", selectivityPanel);
    	tabbedPane.addTab("Exclude", excludePanel);
    	reactionRulesDialog.add(tabbedPane);
    	reactionRulesDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	// Modal, so setVisible blocks until the user closes the dialog; DISPOSE_ON_CLOSE then
    	// frees the dialog, while the text panes and their contents remain.
    	reactionRulesDialog.setModal(true);
    	reactionRulesDialog.setLocationRelativeTo(frame);
    	reactionRulesDialog.pack();
        reactionRulesDialog.setVisible(true);
    }
    
    /**
     * Replaces the reaction list with every record read from the file, in file order. It collects
     * the union of their property keys in first-seen order, because the LinkedHashSet drops
     * repeats. For example, keys {A,B} and {B,C} give A, B, C. The set goes to the synthesis code
     * panel, and the first reaction is selected.
     */
    private void readReactionFile(String file){
    	try{
    		((DefaultListModel)m_reactions.getModel()).clear();
    		MolImporter importer = new MolImporter(FileUtil.openInputStream(file));
    		Molecule mol = null;
    		Set<String> properties = new LinkedHashSet<String>();
    		try{
    		while((mol = importer.read()) != null){
    			ListableMolecule listableMol = new ListableMolecule(mol);
    			((DefaultListModel)m_reactions.getModel()).addElement(listableMol);
    			String[] props = mol.properties().getKeys();
    			for (int i = 0; i < props.length; i++) {
					properties.add(props[i]);
				}
    		}
    		}finally{
    			// Closes the importer even when a read throws, before the exception reaches the
    			// catch blocks below.
    			importer.close();
    		}
    		m_synthesisCodePanel.loadReactionProperties(properties);
    		// An empty file leaves the list empty and unselected, so the preview and rule fields
    		// stay blank.
    		if(m_reactions.getModel().getSize() != 0){
    			m_reactions.setSelectedIndex(0);
    		}
    	}catch(MolFormatException e){
    		((DefaultListModel)m_reactions.getModel()).clear();
    		m_synthesisCodePanel.clearReactionProperties();
    	}catch(IOException e){
    		((DefaultListModel)m_reactions.getModel()).clear();
    		m_synthesisCodePanel.clearReactionProperties();
    	} catch (InvalidSettingsException e) {
    		((DefaultListModel)m_reactions.getModel()).clear();
    		m_synthesisCodePanel.clearReactionProperties();
		}
    }
    
    /**
     * With a reaction selected, the preview shows the molecule parsed from its EXAMPLE property if
     * there is one, else the reaction itself. A malformed EXAMPLE shows an empty molecule. Each
     * rule field takes its same-named property, or becomes empty, which overwrites anything typed
     * there before.
     */
    private void updateReactionView(){
    	if(m_reactions.getSelectedIndex() != -1){
    		Molecule mol = ((ListableMolecule)m_reactions.getSelectedValue()).getMolecule();
    		if(MPropHandler.convertToString(mol.properties(), "EXAMPLE") != null){
    			String example = MPropHandler.convertToString(mol.properties(), "EXAMPLE");
    			try{
    				Molecule exampleMol = MolImporter.importMol(example);
    				m_simpleMolView.setMolecule(0, 0, exampleMol);
    			}catch(MolFormatException e){
    				m_simpleMolView.setMolecule(0, 0, new Molecule());
    			}    			
    		}else{
    			m_simpleMolView.setMolecule(0, 0, mol);
    		}
    		if(MPropHandler.convertToString(mol.properties(), "REACTIVITY") != null){
    			String reactivity = MPropHandler.convertToString(mol.properties(), "REACTIVITY");
    			m_reactivity.setText(reactivity);
    		}else{
    			m_reactivity.setText("");
    		}
    		if(MPropHandler.convertToString(mol.properties(), "SELECTIVITY") != null){
    			String selectivity = MPropHandler.convertToString(mol.properties(), "SELECTIVITY");
    			m_selectivity.setText(selectivity);
    		}else{
    			m_selectivity.setText("");
    		}
    		if(MPropHandler.convertToString(mol.properties(), "TOLERANCE") != null){
    			String tolerance = MPropHandler.convertToString(mol.properties(), "TOLERANCE");
    			m_tolerance.setText(tolerance);
    		}else{
    			m_tolerance.setText("");
    		}
    		if(MPropHandler.convertToString(mol.properties(), "EXCLUDE") != null){
    			String exclude = MPropHandler.convertToString(mol.properties(), "EXCLUDE");
    			m_exclude.setText(exclude);
    		}else{
    			m_exclude.setText("");
    		}
    	}else{
    		m_simpleMolView.setMolecule(0, 0, new Molecule());
			m_reactivity.setText("");
			m_selectivity.setText("");
			m_tolerance.setText("");
			m_exclude.setText("");
    	}
    }

    /**
     * Rebuilds the combo box from the shared file history, then selects the saved file; a missing
     * name becomes the empty string.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
                            throws NotConfigurableException {		    	
    	m_fileName.removeAllItems();
    	for (String fileName : BiReactorNodeModel.FILE_HISTORY.getHistory()){
    		m_fileName.addItem(fileName);
    	}
    	String fileName = settings.getString("file_name", null);
    	// Selecting the file can fire the item listener, which rereads the file, selects reaction
    	// 0 and fills the rule fields from it. The saved index and rule texts are applied after
    	// this, so they win over the values from the file.
    	m_fileName.setSelectedItem(fileName == null ? "" : fileName);
    	
    	int reactions = settings.getInt("reactions", -1);
    	// The value saved is the index, not the reaction, so it points at a different reaction if
    	// the file has changed since saving.
    	m_reactions.setSelectedIndex(reactions);
    	
    	String reactivity = settings.getString("reactivity", null);
    	m_reactivity.setText(reactivity == null ? "" : reactivity);
    	
    	String selectivity = settings.getString("selectivity", null);
    	m_selectivity.setText(selectivity == null ? "" : selectivity);
    	
    	String tolerance = settings.getString("tolerance", null);
    	m_tolerance.setText(tolerance == null ? "" : tolerance);
    	
    	String exclude = settings.getString("exclude", null);
    	m_exclude.setText(exclude == null ? "" : exclude);
    	
    	boolean reverse = settings.getBoolean("reverse", false);
    	m_reverse.setSelected(reverse);
    	
    	// The column selectors load against the input specs, which list the columns offered.
    	m_column1.loadSettingsFrom(settings, specs);
    	
    	boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
    	m_keepProperties1.setSelected(keepProperties1);
    	
    	m_column2.loadSettingsFrom(settings, specs);
    	
    	boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
    	m_keepProperties2.setSelected(keepProperties2);
    	
    	m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
    	
    	m_advancedPanel.loadSettingsFrom(settings, specs);
    	
    	m_synthesisCodePanel.loadSettingsFrom(settings, specs);
    }

    /**
     * Keys written here match the keys and defaults read in loadSettingsFrom. Rule texts are
     * trimmed, so " 0.5 " is stored as "0.5", and an unselected list stores -1.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        
    	// Stores whatever the editor shows, including a typed path that was never added to the
    	// list.
    	settings.addString("file_name", m_fileName.getEditor().getItem().toString());
    	settings.addInt("reactions", m_reactions.getSelectedIndex());
    	settings.addString("reactivity", m_reactivity.getText().trim());
    	settings.addString("selectivity", m_selectivity.getText().trim());
    	settings.addString("tolerance", m_tolerance.getText().trim());
    	settings.addString("exclude", m_exclude.getText().trim());
    	settings.addBoolean("reverse", m_reverse.isSelected());
    	
    	m_column1.saveSettingsTo(settings);
    	settings.addBoolean("keepProperties1", m_keepProperties1.isSelected());
    	
    	m_column2.saveSettingsTo(settings);
    	settings.addBoolean("keepProperties2", m_keepProperties2.isSelected());
    	
    	m_reactorOptionsPanel.saveSettingsTo(settings);
    	
    	m_advancedPanel.saveSettingsTo(settings);
    	
    	m_synthesisCodePanel.saveSettingsTo(settings);
    }
}
