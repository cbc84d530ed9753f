/*
 * Builds the configuration dialog for a metabolite-generation node, with a combo box of
 * biotransformation library sources, a list of the reactions read from the chosen source, a
 * preview of the selected reaction, a structure-column selector and a separate options tab.
 * Selecting a combo entry runs readReactionFile, which refills the list and selects its first
 * reaction; list selection in turn runs updateReactionView. loadSettingsFrom rebuilds the combo
 * entries from the model's file history and the stored "file_name", then selects one, which starts
 * the read. saveSettingsTo writes the chosen source, the column and the options back. The
 * "<Default Library>" label stands for the built-in library in all of these methods.
 */
package jp.co.selnevio.cheminfo.jchem.metabolizer;

import chemaxon.alchemist.utils.AlchemistFileChooserForJChem;
import chemaxon.alchemist.utils.ListableMolecule;
import chemaxon.alchemist.utils.NumberedRenderer;
import chemaxon.alchemist.utils.SimpleAlchemistMoleculeView;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.util.SwingUtil;
import chemaxon.metabolism.BiotransformationInfo;
import chemaxon.metabolism.Metabolizer;
import chemaxon.struc.Molecule;

import java.awt.Dimension;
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

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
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
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * Node dialog for the "Metabolizer" Node. Provides the configuration of the
 * metabolite generation. The user can specify the name of a biotransformation library
 * file or use the default library.
 */
final class MetabolizerNodeDialog extends MarvinNodeDialogPane {

	/** Combobox listing the biotransformation library files. */
	private final JComboBox m_fileName = new JComboBox();

	/** Browse button. */
	private final JButton m_browse = new JButton("Browse...");

	/** List of reactions that can be used with {@link Metabolizer a Metabolizer} to construct metabolites. */
	private final JList m_reactions = new JList();

	/** Reaction view pane. */
	private final SimpleAlchemistMoleculeView m_simpleMolView = new SimpleAlchemistMoleculeView(1, 1, false);

	/** Dialog component for the structure column selection. **/
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil.createStructureColumnNameSelection(
			MetabolizerNodeModel.createStructureColumnModel(), "The substrate column", 0);

	/** Options panel* */
	private final MetabolizerOptionsPanel m_metabolizerOptionsPanel;

	/**
	 * New pane for configuring the Metabolizer node.
	 */
	MetabolizerNodeDialog() {
		// this node dialog has two panels: one for editing the properties of the
		// node and one for handling the column selection param
		final JPanel panel = new JPanel();
		// Stacks the library panel above the structure-column panel.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel reactionPanel = SwingUtil.createSubPanel("Biotransformation Library");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// Full weights with BOTH fill let the split pane take up any extra space when the dialog
		// is resized.
		c.fill = GridBagConstraints.BOTH;

		addComponent(reactionPanel, createReactionPanel(), gridbag, c);

		panel.add(reactionPanel);

		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The column selector keeps its preferred size and stays left-aligned rather than
		// stretching.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);

		panel.add(columnPanel);
		addTab("Options", panel);
		
		m_metabolizerOptionsPanel = new MetabolizerOptionsPanel();
		addTab("Metabolizer Options", m_metabolizerOptionsPanel);
	}

	/**
	 * creates a split pane which can be added to the node dialog.
	 * 
	 * @return A {@link JSplitPane} containing the library selection, the reaction list and the reaction view.
	 */
	private JSplitPane createReactionPanel() {
		JPanel reactionPane = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPane.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		// READER PANEL
		m_fileName.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change of selection delivers a DESELECTED event for the old item as well as a
				// SELECTED one for the new item; reacting only to SELECTED reads each newly chosen
				// source once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					readReactionFile(e.getItem().toString());
				}
			}
		});

		m_browse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The editor's text is read, so a path typed into an editable combo is used as the
				// starting point.
				String selectedFile = m_fileName.getEditor().getItem().toString();
				// Inside a node context with a node container, the JChem file chooser is used;
				// otherwise the code falls back to the file-system browser extensions.
				if (NodeContext.getContext().getNodeContainer() != null) {
					AlchemistFileChooserForJChem chooser = new AlchemistFileChooserForJChem();
					if (selectedFile != null && selectedFile.length() > 0) {
						URL url;
						// The current entry is turned into a local path for the chooser's start
						// directory; a parse or resolve failure, or a null path, leaves the
						// chooser's default directory.
						try {
							url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (InvalidPathException | MalformedURLException e1) {
							// do nothing here
						} catch (IOException | URISyntaxException e1) {
							// do nothing here
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					chooser.addReactionOpenFileFilters();
					int returnVal = chooser.showOpenDialog(reactionPane.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing before adding moves an existing entry to the end rather than
						// duplicating it: with [Default, a, b], picking a gives [Default, b, a].
						// The selection then fires the item listener, which loads the file.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
				else {
					// The compatible browser with the highest priority value wins. With none
					// compatible, pressing Browse throws IllegalStateException.
					FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
						.filter(b -> b.isCompatible())
						.sorted((b1, b2) -> b2.getPriority() - b1.getPriority())
						.findFirst()
						.orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					String[] suffixes = new String[] {""};
					String newFile = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), reactionPane.getParent(), null , selectedFile, suffixes);
					// no file is returned when the dialog is cancelled
					if (newFile != null) {
						// Same move-to-end step as in the chooser branch, so both ways of browsing
						// leave the combo box in the same state.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
			}

		});

		// Every change of the selected reaction refreshes the preview.
		m_reactions.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateReactionView();
			}

		});

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;

		m_fileName.setRenderer(new ConvenientComboBoxRenderer());
		// Starts non-editable; readReactionFile later makes it editable for files and non-editable
		// for the default library, which decides what saveSettingsTo reads.
		m_fileName.setEditable(false);
		m_fileName.setPreferredSize(new Dimension(550, 20));
		m_fileName.setMinimumSize(new Dimension(550, 20));

		addComponent(reactionPane, m_fileName, gridbag, c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;

		m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));

		addComponent(reactionPane, m_browse, gridbag, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER makes the reaction list span both columns, under the combo box and the Browse
		// button.
		c.gridwidth = GridBagConstraints.REMAINDER;

		// readReactionFile casts the list model to DefaultListModel, so the model installed here
		// must stay of that type.
		m_reactions.setModel(new DefaultListModel());
		m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_reactions.setCellRenderer(new NumberedRenderer(m_reactions.getCellRenderer()));
		JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
		reactionsScrollPane.setPreferredSize(new Dimension(650, 150));
		reactionsScrollPane.setMinimumSize(new Dimension(650, 150));

		addComponent(reactionPane, reactionsScrollPane, gridbag, c);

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

		// The top part holds the library selection and the reaction list; the bottom part holds
		// the preview.
		JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, reactionPane, reactionViewPane);
		return panel;
	}

	/**
	 * Fills the reaction list either from the built-in Metabolizer library or from a molecule file
	 * read record by record. A format, I/O or settings error ends the read silently and leaves
	 * whatever entries were added before it.
	 */
	private void readReactionFile(String file) {
		MolImporter importer;
		Molecule mol;

		try {
			((DefaultListModel) m_reactions.getModel()).clear();

			// This literal has to match the label that loadSettingsFrom adds and saveSettingsTo
			// writes.
			if (file.equals("<Default Library>")) {
				Metabolizer metabolizer = new Metabolizer();
				mol = null;
				for (final BiotransformationInfo info : metabolizer.getBiotransformationInfo()) {
					mol = info.example;
					// Each library entry shows its example molecule, with the transformation name
					// attached as a NAME property.
					mol.setProperty("NAME", info.name);
					ListableMolecule listableMol = new ListableMolecule(mol);
					((DefaultListModel) m_reactions.getModel()).addElement(listableMol);
				}
				// The built-in library entry can't be edited as text, while a file entry can.
				m_fileName.setEditable(false);

			} else {
				importer = new MolImporter(FileUtil.openInputStream(file));

				try {
					mol = null;
					// Reads until read() returns null at the end of the input; each molecule
					// becomes one list entry.
					while ((mol = importer.read()) != null) {
						ListableMolecule listableMol = new ListableMolecule(mol);
						((DefaultListModel) m_reactions.getModel()).addElement(listableMol);

					}
				} finally {
					// The finally block closes the importer even when a record fails to parse.
					importer.close();
				}
				m_fileName.setEditable(true);
			}

			// Selecting the first entry fires the selection listener and so shows its preview; an
			// empty result selects nothing.
			if (m_reactions.getModel().getSize() != 0) {
				m_reactions.setSelectedIndex(0);
			}

		} catch (MolFormatException e) {

		} catch (IOException e) {

		} catch (InvalidSettingsException e) {

		}
	}

	/**
	 * Shows the selected molecule's EXAMPLE property, parsed as a molecule, when that property
	 * exists; otherwise it shows the list molecule itself. With no selection, or when the example
	 * can't be parsed, an empty molecule is shown.
	 */
	private void updateReactionView() {
		if (m_reactions.getSelectedIndex() != -1) {
			Molecule mol = ((ListableMolecule) m_reactions.getSelectedValue()).getMolecule();
			if (MPropHandler.convertToString(mol.properties(), "EXAMPLE") != null) {
				final String example = MPropHandler.convertToString(mol.properties(), "EXAMPLE");
				if (example != null) {
					try {
						Molecule exampleMol = MolImporter.importMol(example);
						m_simpleMolView.setMolecule(0, 0, exampleMol);
					} catch (MolFormatException e) {
						// An example that can't be parsed shows a blank view instead of raising an
						// error.
						m_simpleMolView.setMolecule(0, 0, new Molecule());
					}
				} else {
					m_simpleMolView.setMolecule(0, 0, mol);
				}
			} else {
				m_simpleMolView.setMolecule(0, 0, mol);
			}
		} else {
			m_simpleMolView.setMolecule(0, 0, new Molecule());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {

		// The default entry always goes first at index 0; saveSettingsTo relies on this position.
		m_fileName.removeAllItems();
		m_fileName.addItem("<Default Library>");
		for (String fileName : MetabolizerNodeModel.FILE_HISTORY.getHistory()) {
			m_fileName.addItem(fileName);
		}

		String fileName = settings.getString("file_name", null);
		// The stored name is added only when it is missing. For example, with history [a, b] and
		// stored c the list becomes [Default, a, b, c]; with stored a it stays [Default, a, b].
		if (fileName != null && ((DefaultComboBoxModel) m_fileName.getModel()).getIndexOf(fileName) < 0) {
			m_fileName.addItem(fileName);
		}
		// A missing setting selects the default library. The selection fires the item listener, so
		// the reaction list is loaded here.
		m_fileName.setSelectedItem(fileName == null ? "<Default Library>" : fileName);

		m_column.loadSettingsFrom(settings, specs);
		
		m_metabolizerOptionsPanel.loadSettingsFrom(settings, specs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Index 0 is the default label, and any higher index is a file. An index of -1 (nothing
		// selected) also saves the default label. For a file entry, the editor text is saved when
		// the combo is editable, so a path typed there is kept.
		if (m_fileName.getSelectedIndex() > 0) {
			settings.addString("file_name", m_fileName.isEditable() ? m_fileName.getEditor().getItem().toString()
					: m_fileName.getSelectedItem().toString());
		} else {
			settings.addString("file_name", "<Default Library>");
		}

		// The column and option settings are saved after file_name, matching the order used in
		// loadSettingsFrom.
		m_column.saveSettingsTo(settings);
		
		m_metabolizerOptionsPanel.saveSettingsTo(settings);
	}
}
