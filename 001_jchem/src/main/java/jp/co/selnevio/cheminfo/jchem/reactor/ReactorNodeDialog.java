/*
 * Builds the configuration dialog for a reaction node: the Options tab lets the user pick a
 * reaction file, lists the reactions it holds, previews the selected one and picks structure
 * columns, while two further tabs delegate to ReactorOptionsPanel and AdvancedPanel. Choosing a
 * file in the combo box calls readReactionFile, which refills the list and selects its first
 * entry. That selection calls updateReactionView, which copies the reaction's EXAMPLE, REACTIVITY,
 * SELECTIVITY, TOLERANCE and EXCLUDE properties into the preview and the rule editors. The Rules
 * button shows those same editor components in a modal dialog, so what is edited there is what
 * saveSettingsTo writes.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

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
import java.awt.GridLayout;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnFilter;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeDialog</code> for the "Reactor" node.
 *
 */
final class ReactorNodeDialog extends MarvinNodeDialogPane {
	/** Reaction file name. */
	private final JComboBox m_fileName = new JComboBox();
	/** Button to browse for additional reaction file. */
	private final JButton m_browse = new JButton("Browse...");
	/** List of reactions. */
	private final JList m_reactions = new JList();
	/** Button for editing reaction rules for selected reaction. */
	private final JButton m_rules = new JButton("Rules");
	/** Code assist configuration for the chemical terms editors. */
	private static final CodeAssistFactory.CodeAssistConfiguration config = 
			new CodeAssistFactory.CodeAssistConfiguration();
	static {
		// Runs once when the class is initialized, before any instance field below builds a text
		// pane from the shared config, so all three chemical terms editors get these settings.
		config.setAddServices(true);
		config.setAutoPopup(false);
		config.setExpertMode(true);
	}
	/** Reactivity regions for reaction. */
	private final JTextPane m_reactivity = 
			CodeAssistFactory.createChemicalTermsTextPane(config);
	/** Selectivity regions for reaction. */
	private final JTextPane m_selectivity = 
			CodeAssistFactory.createChemicalTermsTextPane(config);
	/** Selectivity tolerance for reaction. */
	private final JTextField m_tolerance = new JTextField("");
	/** Regions to avoid for reaction. */
	private final JTextPane m_exclude = 
			CodeAssistFactory.createChemicalTermsTextPane(config);
	/** Whether to reverse the reaction. */
	private final JCheckBox m_reverse = new JCheckBox("Reverse direction");
	/** Viewer for reactions. */
	private final SimpleAlchemistMoleculeView m_simpleMolView 
	= new SimpleAlchemistMoleculeView(1, 1, false);
	/** Selection for structure column. */
	private final DialogComponentColumnFilter m_columns = 
		StructureColumnUtil.createStructureColumnFilter(
			ReactorNodeModel.createStructureColumnsModel(), 0);
	
	/** Panel for reactor options. */
	private final ReactorOptionsPanel m_reactorOptionsPanel;
	
	/** Panel for advanced options. */
	private final AdvancedPanel m_advancedPanel;
	
	/**
	 * New dialog pane for configuring the node. The dialog created here
	 * will show up when double clicking on the node in the workflow view.
	 */
	ReactorNodeDialog() {
		// options panel
		JPanel optionsPanel = new JPanel();
		// Stacks the reaction file sub-panel above the structure column sub-panel.
		optionsPanel.setLayout(new BoxLayout(optionsPanel, 
										BoxLayout.Y_AXIS));
		// reaction panel
		JPanel reactionPanel = 
			SwingUtil.createSubPanel("Reaction file");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPanel.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		// Full weight and BOTH fill let the split pane from createReactionPanel take all the space
		// of its sub-panel.
		this.addComponent(reactionPanel, createReactionPanel(), 
				gridbag, c);
		optionsPanel.add(reactionPanel);
		// structure column panel
		JPanel structureColumnPanel = 
			SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		structureColumnPanel.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		// The filter's excluded list is shown as the available reactants and its included list as
		// the selected ones.
		m_columns.setExcludeTitle("Available Reactants");
		m_columns.setIncludeTitle("Selected Reactants");
		((JPanel)m_columns.getComponentPanel()).setLayout(
			new GridLayout(1, 1));
		this.addComponent(structureColumnPanel, 
			m_columns.getComponentPanel(), 
			gridbag, 
			c);
		optionsPanel.add(structureColumnPanel);
		
		// Tabs appear in the order they are added: Options, Reactor Options, Advanced.
		this.addTab("Options", optionsPanel);
		
		// reactor options panel
		m_reactorOptionsPanel = new ReactorOptionsPanel();
		this.addTab("Reactor Options", m_reactorOptionsPanel);
		
		// advanced panel
		m_advancedPanel = new AdvancedPanel();
		this.addTab("Advanced", m_advancedPanel);
	}
	
	/** Settings for reaction. */
	private JSplitPane createReactionPanel() {
		JPanel reactionPane = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPane.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		// The listener fires on programmatic selection changes as well as user choices, so
		// loadSettingsFrom and the Browse handler both reload the reaction list through it; the
		// deselected event is ignored so each change reads the file once.
		m_fileName.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					readReactionFile(e.getItem().toString());
				}
			}
		});
		m_browse.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The editor text is read rather than the selected item, so a path typed but not
				// yet confirmed still seeds the file dialog.
				String selectedFile = m_fileName.getEditor().getItem().toString();
				// With a node container in the current NodeContext a local Swing chooser is used;
				// otherwise a registered FileSystemBrowser opens the dialog.
				if (NodeContext.getContext().getNodeContainer() != null) {
					AlchemistFileChooserForJChem chooser = new AlchemistFileChooserForJChem();
					if (selectedFile != null && selectedFile.length() > 0) {
						try {
							// The typed path is turned into a URL and resolved to a local path;
							// when that gives no local path or throws, the chooser keeps its
							// default directory.
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (InvalidPathException | MalformedURLException e1) {
							// the given path is unknown or not supported on this plattform, do not use it to initialize the file chooser dialog.
						} catch (IOException | URISyntaxException e1) {
							// the file chooser keeps its default directory
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					chooser.addReactionOpenFileFilters();
					int returnVal = chooser.showOpenDialog(reactionPane.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing before adding keeps one entry per path and moves a re-chosen
						// path to the end; setSelectedItem then triggers the item listener, which
						// reads the file.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				} else {
					// The compatible browser with the highest getPriority value wins. If none is
					// compatible, the click ends in IllegalStateException.
					FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
							.filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst()
							.orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					String[] suffixes = new String[1];
					suffixes[0] = "";
					// Asks for a single existing file in an open dialog, starting from the current
					// combo text, with a single empty suffix as the extension list; the result is
					// added to the combo box as in the other branch.
					String newFile = browser.openDialogAndGetSelectedFileName(
							FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), 
							FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), 
							reactionPane.getParent(), 
							null, 
							selectedFile, 
							suffixes);
					// null when the dialog was cancelled
					if (newFile != null) {
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
			}
		});
		m_rules.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				reactionRulesSettings();
			}
		});
		// Any selection change, including the selection being cleared, refreshes the preview and
		// the rule editors.
		m_reactions.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				updateReactionView();
			}
		});
		// Row 0 holds the file combo, which takes all extra width, then Browse, a 5-pixel strut
		// and Rules.
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_fileName.setRenderer(new ConvenientComboBoxRenderer());
		m_fileName.setEditable(true);
		m_fileName.setPreferredSize(new Dimension(550, 20));
		m_fileName.setMinimumSize(new Dimension(550, 20));
		this.addComponent(reactionPane, m_fileName, gridbag, c);
		c.gridx = 1; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Width is fixed at 80 while the height stays the look and feel's preferred height; the
		// same is done for Rules.
		m_browse.setPreferredSize(new Dimension(80, 
												m_browse.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, 
												m_browse.getPreferredSize().height));
		this.addComponent(reactionPane, m_browse, gridbag, c);
		c.gridx = 2; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		this.addComponent(reactionPane, Box.createHorizontalStrut(5), 
				gridbag, c);
		c.gridx = 3; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_rules.setPreferredSize(new Dimension(80, 
												m_rules.getPreferredSize().height));
		m_rules.setMinimumSize(new Dimension(80, 
												m_rules.getPreferredSize().height));
		this.addComponent(reactionPane, m_rules, gridbag, c);
		// Row 1 puts the reaction list across all columns and gives it the vertical growth.
		c.gridx = 0; c.gridy = 1;  c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_reactions.setModel(new DefaultListModel());
		// Single selection keeps the index saved under "reactions" pointing at one reaction.
		m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// NumberedRenderer wraps the list's default renderer.
		m_reactions.setCellRenderer(new NumberedRenderer(
								m_reactions.getCellRenderer()));
		JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
		reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
		reactionsScrollPane.setMinimumSize(new Dimension(650, 150));
		this.addComponent(reactionPane, reactionsScrollPane, 
				gridbag, c);
		c.gridx = 0; c.gridy = 2;  c.weightx = 1.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Row 2 holds the reverse checkbox on its own.
		this.addComponent(reactionPane, m_reverse, gridbag, c);
		
		JPanel reactionViewPane = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		reactionViewPane.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0; c.gridy = 0;  c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_simpleMolView.setPreferredSize(new Dimension(650, 100));
		m_simpleMolView.setMinimumSize(new Dimension(650, 100));
		this.addComponent(reactionViewPane, m_simpleMolView, 
							gridbag, c);
		// Vertical split with the file controls above the reaction preview; the user can drag the
		// divider.
		JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, 
											reactionPane, reactionViewPane);
		return panel;
	}
	
	/** Settings reaction rules for reaction. */
	private void reactionRulesSettings() {
		// Walks up the parent chain to find an enclosing Frame to own the rules dialog; if none is
		// found the owner stays null and setLocationRelativeTo(null) centers the dialog on screen.
		Frame frame = null;
		for (Container container = this.getPanel().getParent();
				container != null;
				container = container.getParent()) {
			if (container instanceof Frame) {
				frame = (Frame)container;
				break;
			}
		}
		// The dialog is rebuilt on every click, but it wraps the same m_reactivity, m_selectivity,
		// m_tolerance and m_exclude instances held by this pane, so edits stay in them after it
		// closes.
		final JDialog reactionRulesDialog = new JDialog(frame);
		JPanel reactionRulesPane0 = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionRulesPane0.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JScrollPane reactivityScrollPane = 
				new JScrollPane(m_reactivity, 
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		reactivityScrollPane.setPreferredSize(new Dimension(400, 100));
		reactivityScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.addComponent(reactionRulesPane0, 
			reactivityScrollPane, 
			gridbag, 
			c);
		
		JPanel reactionRulesPane1 = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		reactionRulesPane1.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JScrollPane selectivityScrollPane = 
				new JScrollPane(m_selectivity, 
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		selectivityScrollPane.setPreferredSize(new Dimension(400, 100));
		selectivityScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.addComponent(reactionRulesPane1, 
			selectivityScrollPane, 
			gridbag, 
			c);
		// Row 1 of the Selectivity tab puts the Tolerance label beside the tolerance field, under
		// the selectivity editor.
		c.gridx = 0; c.gridy = 1; c.weightx = 0.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		this.addLabel(reactionRulesPane1, 
			"Tolerance ", 
			gridbag, 
			c);
		c.gridx = 1; c.gridy = 1; c.weightx = 1.0; c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		this.addComponent(reactionRulesPane1, 
			m_tolerance, 
			gridbag, 
			c);
		
		JPanel reactionRulesPane2 = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		reactionRulesPane2.setLayout (gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JScrollPane excludeScrollPane = new JScrollPane(m_exclude, 
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		excludeScrollPane.setPreferredSize(new Dimension(400, 100));
		excludeScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.addComponent(reactionRulesPane2, excludeScrollPane, 
				gridbag, c);
		
		JTabbedPane reactionRulesPane = new JTabbedPane();
		reactionRulesPane.addTab("Reactivity", reactionRulesPane0);
		reactionRulesPane.addTab("Selectivity", reactionRulesPane1);
		reactionRulesPane.addTab("Exclude", reactionRulesPane2);
		reactionRulesDialog.add(reactionRulesPane);
		reactionRulesDialog.setDefaultCloseOperation(
								JDialog.DISPOSE_ON_CLOSE);
		// Being modal, setVisible below blocks until the user closes the dialog, which
		// DISPOSE_ON_CLOSE then releases.
		reactionRulesDialog.setModal(true);
		reactionRulesDialog.setLocationRelativeTo(frame);
		reactionRulesDialog.pack();
		reactionRulesDialog.setVisible(true);
	}
			
	/** Read reaction file. */
	private void readReactionFile(final String file) {
		// The list is cleared before reading; if opening or parsing fails the exception is
		// dropped, so the list holds only the reactions read before the failure, possibly none.
		try {
			// remove current reactions
			((DefaultListModel)m_reactions.getModel()).clear();
			// read in new reactions
			MolImporter importer = new MolImporter(FileUtil
					.openInputStream(file));
			try {
			Molecule mol = null;
			// Reads records until read returns null; each becomes a ListableMolecule entry, shown
			// by the numbered renderer.
			while ((mol = importer.read()) != null) {
				ListableMolecule listableMol = new ListableMolecule(mol);
				((DefaultListModel) m_reactions.getModel()).addElement(listableMol);
			}
			} finally {
				// Closes the importer even when a record fails to parse.
				importer.close();
			}
			// update current selection
			if (m_reactions.getModel().getSize() != 0) {
				// Selecting index 0 triggers updateReactionView, so the editors take the first
				// reaction's rule properties; an empty file leaves nothing selected.
				m_reactions.setSelectedIndex(0);
			}
		} catch (MolFormatException e) {
			// silently ignore
		} catch (IOException e) {
			// silently ignore
		} catch (InvalidSettingsException e) {
			// silently ignore
		}
	}
	
	/** Update reaction view. */
	private void updateReactionView() {
		// An index of -1 means no selection, handled by the else branch, which blanks the preview
		// and all four editors.
		if (m_reactions.getSelectedIndex() != -1) {
			Molecule mol = ((ListableMolecule)m_reactions.getSelectedValue()).getMolecule();
			// example
			if (MPropHandler.convertToString(mol.properties(), "EXAMPLE") 
					!= null) {
				// The EXAMPLE property is parsed as a structure and previewed in place of the
				// reaction; if it cannot be parsed an empty molecule is shown.
				String example = 
					MPropHandler.convertToString(mol.properties(), 
											"EXAMPLE");
				try {
					Molecule exampleMol = MolImporter.importMol(example);
					m_simpleMolView.setMolecule(0, 0, 
								exampleMol);
				} catch (MolFormatException e) {
					m_simpleMolView.setMolecule(0, 0, 
							new Molecule());
				}
			} else {
				// Without an EXAMPLE property the reaction molecule itself is previewed.
				m_simpleMolView.setMolecule(0, 0, mol);
			}
			// reactivity
			if (MPropHandler.convertToString(mol.properties(), 
											"REACTIVITY") != null) {
				// Each rule property is copied into its editor, or the editor is blanked when the
				// property is missing, so no text from a previously selected reaction remains.
				String reactivity =
					MPropHandler.convertToString(mol.properties(), 
											"REACTIVITY");
				m_reactivity.setText(reactivity);
			} else {
				m_reactivity.setText("");
			}
			// selectivity
			if (MPropHandler.convertToString(mol.properties(), 
											"SELECTIVITY") != null) {
				String selectivity = 
					MPropHandler.convertToString(mol.properties(), 
											"SELECTIVITY");
				m_selectivity.setText(selectivity);
			} else {
				m_selectivity.setText("");
			}
			// tolerance
			if (MPropHandler.convertToString(mol.properties(), 
											"TOLERANCE") != null) {
				String tolerance = 
					MPropHandler.convertToString(mol.properties(), 
											"TOLERANCE");
				m_tolerance.setText(tolerance);
			} else {
				m_tolerance.setText("");
			}
			// exclude
			if (MPropHandler.convertToString(mol.properties(), 
											"EXCLUDE") != null) {
				String exclude = 
					MPropHandler.convertToString(mol.properties(), 
											"EXCLUDE");
				m_exclude.setText(exclude);
			} else {
				m_exclude.setText("");
			}
		} else {
			// update reaction viewer
			m_simpleMolView.setMolecule(0, 0, new Molecule());
			// update reactivity
			m_reactivity.setText("");
			// update selectivity
			m_selectivity.setText("");
			// update tolerance
			m_tolerance.setText("");
			// update exclude
			m_exclude.setText("");
		}
	}
	
	@Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// Refills the combo box from the shared file history; adding the first item to the empty
		// combo box selects it, which triggers the item listener and reads that file.
		m_fileName.removeAllItems();
		for (String fileName : ReactorNodeModel.FILE_HISTORY.getHistory()) {
			m_fileName.addItem(fileName);
		}
		// A missing key selects an empty entry; otherwise selecting the saved path reads the file,
		// which selects reaction 0 and fills the editors from that reaction's properties.
		String fileName = settings.getString("file_name", null);
		m_fileName.setSelectedItem(fileName == null ? "" : fileName);
		int reactions = settings.getInt("reactions", -1);
		// Must run after the file is read: the saved index replaces the default of 0 (-1 clears
		// the selection and blanks the editors), and the saved rule texts below then overwrite
		// what the selection listener copied from the file.
		m_reactions.setSelectedIndex(reactions);
		String reactivity = settings.getString("reactivity", null);
		m_reactivity.setText(reactivity == null ? "" 
						: reactivity);
		String selectivity = settings.getString("selectivity", null);
		m_selectivity.setText(selectivity == null ? ""
						: selectivity);
		String tolerance = settings.getString("tolerance", null);
		m_tolerance.setText(tolerance == null ? ""
						: tolerance);
		String exclude = settings.getString("exclude", null);
		m_exclude.setText(exclude == null ? ""
						: exclude);
		boolean reverse = settings.getBoolean("reverse", false);
		m_reverse.setSelected(reverse);
		// The column filter and both option panels read from the same settings object after the
		// keys above.
		m_columns.loadSettingsFrom(settings, specs);
		
		m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
		
		m_advancedPanel.loadSettingsFrom(settings, specs);
	}

	@Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Saves the editor text rather than the selected item, so a path typed but not confirmed
		// with Enter is kept.
		settings.addString("file_name", 
				m_fileName.getEditor().getItem().toString());
		// -1 is stored when no reaction is selected, matching the load default.
		settings.addInt("reactions", m_reactions.getSelectedIndex());
		// Rule texts are trimmed on save and loaded back unchanged.
		settings.addString("reactivity", m_reactivity.getText().trim());
		settings.addString("selectivity", m_selectivity.getText().trim());
		settings.addString("tolerance", m_tolerance.getText().trim());
		settings.addString("exclude", m_exclude.getText().trim());
		settings.addBoolean("reverse", m_reverse.isSelected());
		// The column filter and both panels write into the same settings object, in the same order
		// they are loaded.
		m_columns.saveSettingsTo(settings);
		
		m_reactorOptionsPanel.saveSettingsTo(settings);

		m_advancedPanel.saveSettingsTo(settings);
	}

}
