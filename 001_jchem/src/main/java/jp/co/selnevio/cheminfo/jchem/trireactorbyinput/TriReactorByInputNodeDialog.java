/*
 * Builds and drives the settings dialog for a three-reactant reactor node whose reactions are read
 * from the first input table. When input tables are available, every row of the chosen reaction
 * column is loaded into a list, with the row's other cells attached as named properties. Selecting
 * a reaction shows its preview and copies its REACTIVITY, SELECTIVITY, TOLERANCE and EXCLUDE
 * properties into the rule text fields, which a modal Rules dialog edits in place. The reaction
 * list, its selected index and those four fields are the shared state; the data-aware load fills
 * the list before restoring the saved index and rule texts, and both loads read the keys
 * saveSettingsTo writes. Reactor options, advanced settings and the synthesis code live in their
 * own panels, which load and save themselves in the same calls.
 */
package jp.co.selnevio.cheminfo.jchem.trireactorbyinput;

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

import jp.co.selnevio.cheminfo.jchem.bireactorbyinput.SynthesisCodePanel;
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
 * <code>NodeDialog</code> for the three-reactant reactor node that takes its
 * reactions from an input table.
 */
final class TriReactorByInputNodeDialog extends JChemNodeDataAwareDialogPane {

	/**
	 * Receives warnings for rows whose structures cannot be parsed or converted while the reaction
	 * list is built.
	 */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(TriReactorByInputNodeDialog.class);

	/**
	 * Input tables from the data-aware load; index 0 is read as the reaction table. The spec-only
	 * load sets this to null, so readReactionColumn then fails at its first step and leaves the
	 * list untouched.
	 */
	private BufferedDataTable[] m_input;

	// Reaction column name
	private final DialogComponentColumnNameSelection m_reactionColumn;

	// Reactions
	private final JList m_reactions;

	// Rules
	private final JButton m_rules;

	/**
	 * Code-assist settings shared by the reactivity, selectivity and exclude text panes; its flags
	 * are set once in the static block, which runs at class load before any constructor call.
	 */
	private final static CodeAssistFactory.CodeAssistConfiguration config = new CodeAssistFactory.CodeAssistConfiguration();

	// Reactivity
	private final JTextPane m_reactivity;

	// Selectivity
	private final JTextPane m_selectivity;

	// Tolerance
	private final JTextField m_tolerance;

	// Exclude
	private final JTextPane m_exclude;

	// Reverse
	private final JCheckBox m_reverse;

	// Reaction preview
	private final SimpleAlchemistMoleculeView m_simpleMolView;

	// Reactant 1 column name
	private final DialogComponentColumnNameSelection m_column1;
	/**
	 * Saved under the keepProperties1 key; the reactant 2 and 3 boxes below follow the same
	 * pattern with their own keys.
	 */
	private final JCheckBox m_keepProperties1;

	// Reactant 2 column name
	private final DialogComponentColumnNameSelection m_column2;
	private final JCheckBox m_keepProperties2;

	// Reactant 3 column name
	private final DialogComponentColumnNameSelection m_column3;
	private final JCheckBox m_keepProperties3;

	/**
	 * Backs the Reactor Options, Advanced and Synthesis code tabs; each of these panels reads and
	 * writes its own settings when this dialog loads or saves.
	 */
	private final ReactorOptionsPanel m_reactorOptionsPanel;

	private final AdvancedPanel m_advancedPanel;

	private final SynthesisCodePanel m_synthesisCodePanel;

	static {
		config.setAddServices(true);
		config.setAutoPopup(false);
		config.setExpertMode(true);
	}

	/**
	 * New dialog pane for configuring the node. The options tab holds the
	 * reaction column with its reaction list and preview, and the three
	 * reactant column selections.
	 */
	TriReactorByInputNodeDialog() {
		super();

		// The last argument is 0 here and 1, 2, 3 for the reactant selections below; the reaction
		// list itself is read only from m_input[0].
		m_reactionColumn = StructureColumnUtil.createStructureColumnNameSelection(
				TriReactorByInputNodeModel.createReactionStructureColumnModel(), "The reaction column", 0);
		m_reactions = new JList();
		m_rules = new JButton("Rules");
		m_reactivity = CodeAssistFactory.createChemicalTermsTextPane(config);
		m_selectivity = CodeAssistFactory.createChemicalTermsTextPane(config);
		m_tolerance = new JTextField("");
		m_exclude = CodeAssistFactory.createChemicalTermsTextPane(config);
		m_reverse = new JCheckBox("Reverse direction");

		// updateReactionView draws every preview into cell (0, 0) of this view.
		m_simpleMolView = new SimpleAlchemistMoleculeView(1, 1, false);

		m_column1 = StructureColumnUtil.createStructureColumnNameSelection(
				TriReactorByInputNodeModel.createStructureColumn1Model(), "The reactant 1 column", 1);
		m_keepProperties1 = new JCheckBox("Keep properties of reactant 1");

		m_column2 = StructureColumnUtil.createStructureColumnNameSelection(
				TriReactorByInputNodeModel.createStructureColumn2Model(), "The reactant 2 column", 2);
		m_keepProperties2 = new JCheckBox("Keep properties of reactant 2");

		m_column3 = StructureColumnUtil.createStructureColumnNameSelection(
				TriReactorByInputNodeModel.createStructureColumn3Model(), "The reactant 3 column", 3);
		m_keepProperties3 = new JCheckBox("Keep properties of reactant 3");

		// The Options tab stacks the reaction section above the reactant section.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel reactionPanel = SwingUtil.createSubPanel("Reaction column");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// The reaction section fills its cell in both directions so the split pane with list and
		// preview grows with the dialog.
		addComponent(reactionPanel, createReactionPanel(), gridbag, c);
		panel.add(reactionPanel);

		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		// Reactant rows keep their preferred size and hug the left edge; rows 0 to 5 alternate a
		// column selection with its keep-properties box, for reactants 1, 2 and 3 in turn.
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
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column3.getComponentPanel(), gridbag, c);
		c.gridx = 0;
		c.gridy = 5;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_keepProperties3, gridbag, c);
		panel.add(columnPanel);

		// Tabs appear in the order they are added: Options, Reactor Options, Advanced, Synthesis
		// code.
		addTab("Options", panel);
		
		m_reactorOptionsPanel = new ReactorOptionsPanel();
		addTab("Reactor Options", m_reactorOptionsPanel);

		m_advancedPanel = new AdvancedPanel();
		addTab("Advanced", m_advancedPanel);
		
		m_synthesisCodePanel = new SynthesisCodePanel();
		addTab("Synthesis code", m_synthesisCodePanel);
	}

	/**
	 * Creates the reaction selection panel with the reaction preview below it.
	 * 
	 * @return the split pane holding both parts
	 */
	private JSplitPane createReactionPanel() {
		JPanel reactionPane = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactionPane.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		// Changing the reaction column rebuilds the list from the input table; the event source is
		// the column's settings model, so the cast holds.
		m_reactionColumn.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SettingsModelString column = (SettingsModelString) e.getSource();
				readReactionColumn(column);

			}
		});

		// The Rules button opens a modal editor bound to the same rule text panes this dialog
		// saves.
		m_rules.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reactionRulesSettings();
			}
		});

		// Every selection change, including the automatic pick of row 0 after a refill, rewrites
		// the preview and all four rule fields.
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
		// Fixes the button width at 80 pixels with its natural height, so the weighted column
		// selector cell takes the spare width.
		m_rules.setPreferredSize(new Dimension(80, m_rules.getPreferredSize().height));
		m_rules.setMinimumSize(new Dimension(80, m_rules.getPreferredSize().height));
		addComponent(reactionPane, m_rules, gridbag, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		// The list spans the full row and takes all vertical weight, so extra height goes to it
		// rather than to the header row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_reactions.setModel(new DefaultListModel());
		// Single selection keeps getSelectedIndex meaning the one reaction saved under the
		// reactions key.
		m_reactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_reactions.setCellRenderer(new NumberedRenderer(m_reactions.getCellRenderer()));

		JScrollPane reactionsScrollPane = new JScrollPane(m_reactions);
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

		JPanel reactionViewPane = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		reactionViewPane.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_simpleMolView.setPreferredSize(new Dimension(650, 100));
		m_simpleMolView.setMinimumSize(new Dimension(650, 100));
		addComponent(reactionViewPane, m_simpleMolView, gridbag, c);

		// The preview sits under the list in a vertical split, so the user can trade list height
		// for preview height.
		JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, reactionPane, reactionViewPane);

		return panel;

	}

	/**
	 * Shows the modal dialog for editing the reactivity, selectivity,
	 * tolerance and exclude rules.
	 */
	private void reactionRulesSettings() {
		Frame frame = null;

		// Walks up from the dialog panel's parent to the nearest Frame to own the rules dialog; if
		// none is found the owner stays null and Swing uses its shared hidden owner frame.
		Container ancestor = getPanel().getParent();

		while (ancestor != null) {
			if (ancestor instanceof Frame) {
				frame = (Frame) ancestor;
				break;
			}
			ancestor = ancestor.getParent();
		}

		JDialog reactionRulesDialog = new JDialog(frame);

		JPanel reactivityPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		reactivityPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		// The scroll panes wrap this dialog's own text panes, not copies, so edits go straight
		// into the fields that saveSettingsTo reads; reopening the dialog moves the same panes
		// into new scroll panes.
		JScrollPane reactivityScrollPane = new JScrollPane(m_reactivity, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		reactivityScrollPane.setPreferredSize(new Dimension(400, 100));
		reactivityScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(reactivityPanel, reactivityScrollPane, gridbag, c);

		JPanel selectivityPanel = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		selectivityPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JScrollPane selectivityScrollPane = new JScrollPane(m_selectivity, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		selectivityScrollPane.setPreferredSize(new Dimension(400, 100));
		selectivityScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(selectivityPanel, selectivityScrollPane, gridbag, c);

		// Tolerance sits on the Selectivity tab, in a row below the selectivity text; the field
		// stretches only horizontally.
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

		JPanel excludePanel = new JPanel();
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		excludePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JScrollPane excludeScrollPane = new JScrollPane(m_exclude, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		excludeScrollPane.setPreferredSize(new Dimension(400, 100));
		excludeScrollPane.setMinimumSize(new Dimension(400, 100));
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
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
		// Modal, so setVisible below blocks until the window is closed, and closing disposes it;
		// there is no OK or Cancel step, so whatever was typed is kept.
		reactionRulesDialog.setModal(true);
		reactionRulesDialog.setLocationRelativeTo(frame);
		reactionRulesDialog.pack();
		reactionRulesDialog.setVisible(true);

	}

	/**
	 * Read reaction column.
	 * 
	 * @param column
	 */
	private void readReactionColumn(SettingsModelString column) {
		try {
			// Row positions in this table become list indices, so the saved reactions index means
			// the n-th row of the first input table.
			BufferedDataTable dataTable = m_input[0];
			DataTableSpec inSpec = dataTable.getDataTableSpec();
			// Resolves the column named in the settings model; the list is cleared only after the
			// table and this lookup have been reached without an exception.
			int index = StructureColumnUtil.findStructureColumnIndex(inSpec, column.getStringValue());

			((DefaultListModel) m_reactions.getModel()).clear();

			// One list entry is added per row, in table order, which keeps list indices aligned
			// with row positions.
			for (DataRow row : dataTable) {
				DataCell cell = row.getCell(index);

				// A missing or unparsable reaction cell becomes an empty Molecule rather than
				// being skipped, preserving that alignment; parse failures are also logged with
				// the row key.
				Molecule mol = null;
				if (!cell.isMissing()) {
					try {
						mol = MoleculeFactory.create(cell, 2);
					} catch (MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						mol = new Molecule();
					}
				} else {
					mol = new Molecule();
				}

				// Every other non-missing cell of the row is attached to the molecule as a
				// property named after its column; for example, a column named REACTIVITY supplies
				// the text updateReactionView copies into the reactivity field.
				for (DataColumnSpec cspec : inSpec) {
					String fieldName = cspec.getName();
					int fieldIndex = inSpec.findColumnIndex(fieldName);
					if (index == fieldIndex) {
						continue;
					}
					cell = row.getCell(fieldIndex);
					if (cell.isMissing()) {
						continue;
					}

					// Structure cells are stored as the text from convertToSmilingFormat; if
					// parsing or export fails the property is left out and a warning is logged.
					// Other cells are stored as their toString text.
					if (StructureColumnUtil.isStructureType(cell.getType())) {
						try {
							mol.setProperty(
									fieldName,
									MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell,
											0))[0]);

						} catch (MolFormatException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);

						} catch (MolExportException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						}
					} else {
						mol.setProperty(fieldName, cell.toString());
					}
				}

				ListableMolecule listableMol = new ListableMolecule(mol);
				((DefaultListModel) m_reactions.getModel()).addElement(listableMol);
			}
			// Selecting row 0 of a non-empty list fires the selection listener, so the preview and
			// rule fields show the first reaction at once; an empty list leaves them unchanged.
			if (m_reactions.getModel().getSize() != 0) {
				m_reactions.setSelectedIndex(0);
			}

		} catch (Exception e) {
			// no input data available; the list stays as it is
		}
	}

	/**
	 * Updates the preview and the rule fields from the selected reaction.
	 */
	private void updateReactionView() {
		// An index of -1 means no selection; the else branch then blanks the preview and all rule
		// fields.
		if (m_reactions.getSelectedIndex() != -1) {
			Molecule mol = ((ListableMolecule) m_reactions.getSelectedValue()).getMolecule();

			// An EXAMPLE property, when present, is parsed and shown instead of the reaction
			// itself; an unparsable example shows an empty molecule.
			if (MPropHandler.convertToString(mol.properties(), "EXAMPLE") != null) {
				String example = MPropHandler.convertToString(mol.properties(), "EXAMPLE");

				try {
					Molecule exampleMol = MolImporter.importMol(example);

					m_simpleMolView.setMolecule(0, 0, exampleMol);

				} catch (MolFormatException e) {
					m_simpleMolView.setMolecule(0, 0, new Molecule());
				}
			} else {
				m_simpleMolView.setMolecule(0, 0, mol);
			}

			// Each rule field takes the reaction's property of the same name, or becomes empty if
			// it is absent, so a new selection overwrites any manual edits in these fields.
			if (MPropHandler.convertToString(mol.properties(), "REACTIVITY") != null) {
				String reactivity = MPropHandler.convertToString(mol.properties(), "REACTIVITY");
				m_reactivity.setText(reactivity);
			} else {
				m_reactivity.setText("");
			}

			if (MPropHandler.convertToString(mol.properties(), "SELECTIVITY") != null) {
				String selectivity = MPropHandler.convertToString(mol.properties(), "SELECTIVITY");
				m_selectivity.setText(selectivity);
			} else {
				m_selectivity.setText("");
			}

			if (MPropHandler.convertToString(mol.properties(), "TOLERANCE") != null) {
				String tolerance = MPropHandler.convertToString(mol.properties(), "TOLERANCE");
				m_tolerance.setText(tolerance);
			} else {
				m_tolerance.setText("");
			}

			if (MPropHandler.convertToString(mol.properties(), "EXCLUDE") != null) {
				String exclude = MPropHandler.convertToString(mol.properties(), "EXCLUDE");
				m_exclude.setText(exclude);
			} else {
				m_exclude.setText("");
			}

		} else {

			m_simpleMolView.setMolecule(0, 0, new Molecule());
			m_reactivity.setText("");
			m_selectivity.setText("");
			m_tolerance.setText("");
			m_exclude.setText("");
		}
	}

	/**
	 * @see org.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO,
	 *      org.knime.core.data.DataTableSpec[])
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {

		// Cleared before the column loads, so a change event from that load reaches
		// readReactionColumn with no tables and leaves the list as it is; the list is not rebuilt
		// here.
		m_input = null;

		m_reactionColumn.loadSettingsFrom(settings, specs);

		// JList ignores an index at or past the end of the list, as happens when the list is
		// empty.
		int reactions = settings.getInt("reactions", -1);
		m_reactions.setSelectedIndex(reactions);

		// A missing key gives null, shown as empty text, which matches the trimmed text
		// saveSettingsTo writes.
		String reactivity = settings.getString("reactivity", null);
		m_reactivity.setText((null == reactivity ? "" : reactivity));

		String selectivity = settings.getString("selectivity", null);
		m_selectivity.setText((null == selectivity ? "" : selectivity));

		String tolerance = settings.getString("tolerance", null);
		m_tolerance.setText((null == tolerance ? "" : tolerance));

		String exclude = settings.getString("exclude", null);
		m_exclude.setText((null == exclude ? "" : exclude));

		boolean reverse = settings.getBoolean("reverse", false);
		m_reverse.setSelected(reverse);

		m_column1.loadSettingsFrom(settings, specs);

		boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
		m_keepProperties1.setSelected(keepProperties1);

		m_column2.loadSettingsFrom(settings, specs);

		boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
		m_keepProperties2.setSelected(keepProperties2);

		m_column3.loadSettingsFrom(settings, specs);

		boolean keepProperties3 = settings.getBoolean("keepProperties3", false);
		m_keepProperties3.setSelected(keepProperties3);
		
		m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
		m_advancedPanel.loadSettingsFrom(settings, specs);
		m_synthesisCodePanel.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final BufferedDataTable[] input)
			throws NotConfigurableException {
		// Builds one spec per input port, using an empty spec for a null table, so the column
		// selectors get an array as long as input.
		List<DataTableSpec> list = new ArrayList<DataTableSpec>(input.length);
		for (int i = 0; i < input.length; i++) {
			if (input[i] != null) {
				list.add(input[i].getDataTableSpec());
			} else {
				list.add(new DataTableSpec());
			}
		}
		final DataTableSpec[] specs = list.toArray(new DataTableSpec[list.size()]);

		// Stored before the reaction column loads, because a change event from that load, and the
		// explicit call below, read m_input[0].
		m_input = input;

		m_reactionColumn.loadSettingsFrom(settings, specs);

		SettingsModelString column = (SettingsModelString) m_reactionColumn.getModel();

		// Filled explicitly since loading the column may fire no change event; this selects row 0
		// and fills the rule fields from its properties.
		readReactionColumn(column);

		// The saved index and then the saved rule texts are applied after the refill, so values
		// stored by saveSettingsTo override those taken from the reaction's properties.
		int reactions = settings.getInt("reactions", -1);
		m_reactions.setSelectedIndex(reactions);

		String reactivity = settings.getString("reactivity", null);
		m_reactivity.setText((null == reactivity ? "" : reactivity));

		String selectivity = settings.getString("selectivity", null);
		m_selectivity.setText((null == selectivity ? "" : selectivity));

		String tolerance = settings.getString("tolerance", null);
		m_tolerance.setText((null == tolerance ? "" : tolerance));

		String exclude = settings.getString("exclude", null);
		m_exclude.setText((null == exclude ? "" : exclude));

		boolean reverse = settings.getBoolean("reverse", false);
		m_reverse.setSelected(reverse);

		m_column1.loadSettingsFrom(settings, specs);

		boolean keepProperties1 = settings.getBoolean("keepProperties1", false);
		m_keepProperties1.setSelected(keepProperties1);

		m_column2.loadSettingsFrom(settings, specs);

		boolean keepProperties2 = settings.getBoolean("keepProperties2", false);
		m_keepProperties2.setSelected(keepProperties2);

		m_column3.loadSettingsFrom(settings, specs);

		boolean keepProperties3 = settings.getBoolean("keepProperties3", false);
		m_keepProperties3.setSelected(keepProperties3);

		m_reactorOptionsPanel.loadSettingsFrom(settings, specs);
		m_advancedPanel.loadSettingsFrom(settings, specs);
		m_synthesisCodePanel.loadSettingsFrom(settings, specs);
	}

	/**
	 * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.node.NodeSettingsWO)
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

		// Keys written here must match the ones both loadSettingsFrom variants read.
		m_reactionColumn.saveSettingsTo(settings);

		// Stores -1 when nothing is selected; the index is a row position in the reaction table,
		// so reordering that table changes which reaction it refers to.
		settings.addInt("reactions", m_reactions.getSelectedIndex());

		// Texts are trimmed, so whitespace-only rules are stored as empty strings.
		settings.addString("reactivity", m_reactivity.getText().trim());

		settings.addString("selectivity", m_selectivity.getText().trim());

		settings.addString("tolerance", m_tolerance.getText().trim());

		settings.addString("exclude", m_exclude.getText().trim());

		settings.addBoolean("reverse", m_reverse.isSelected());

		m_column1.saveSettingsTo(settings);
		settings.addBoolean("keepProperties1", m_keepProperties1.isSelected());

		m_column2.saveSettingsTo(settings);
		settings.addBoolean("keepProperties2", m_keepProperties2.isSelected());

		m_column3.saveSettingsTo(settings);
		settings.addBoolean("keepProperties3", m_keepProperties3.isSelected());

		// Sub-panels save last, each under its own keys.
		m_reactorOptionsPanel.saveSettingsTo(settings);
		m_advancedPanel.saveSettingsTo(settings);
		m_synthesisCodePanel.saveSettingsTo(settings);
	}

}
