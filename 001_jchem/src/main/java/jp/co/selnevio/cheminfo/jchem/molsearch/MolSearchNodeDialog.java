/*
 * Builds the two-tab settings dialog of the structure search node and moves its values to and from
 * node settings. The combo boxes and check boxes come from parallel constant arrays, where one
 * index picks a key, a label, a value list and a default. This lets the constructor,
 * loadSettingsFrom and saveSettingsTo loop over the arrays instead of naming each option. The
 * search type and filter lists come from the model's SEARCH_TYPES and FILTERS maps. Choosing a
 * filter writes its expression into the editable text field, and only that text is saved.
 */
package jp.co.selnevio.cheminfo.jchem.molsearch;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "MolSearch" Node: the query and target structure columns, the
 * search type and its options, a Chemical Terms filter, and how hits are shown and output.
 */
final class MolSearchNodeDialog extends MarvinNodeDialogPane {

	/**
	 * The model's option names. Its maps are private, so the names are listed here, each list in
	 * the model's order; "AmbigousAromaticity" is spelt as the model stores it.
	 */
	private static final String[] COMBO_KEYS = {"stereochem", "pStereochem", "dbsc", "charge", "isotope", "radical",
		"valence", "vagueBond", "tautomer", "pTautomer", "undefinedRAtom"};

	/**
	 * Same length and order as COMBO_KEYS; entry i labels the combo box saved under COMBO_KEYS[i].
	 */
	private static final String[] COMBO_LABELS = {"Stereo ", "Stereo (duplicate search) ", "Double bond stereo ",
		"Charge ", "Isotope ", "Radical ", "Valence ", "Vague bond ", "Tautomer ", "Tautomer (duplicate search) ",
		"Undefined R atom "};

	/**
	 * Choice lists, aligned by index with COMBO_KEYS; saveSettingsTo writes the selected string
	 * unchanged.
	 */
	private static final String[][] COMBO_VALUES = {{"On", "Exact", "Diast", "Enant", "Off"},
		{"On", "Exact", "Diast", "Enant", "Off"}, {"All", "Marked", "Off"}, {"On", "Exact", "Ignore"},
		{"On", "Exact", "Ignore"}, {"On", "Exact", "Ignore"}, {"On", "Ignore"},
		{"Off", "AmbigousAromaticity", "SingleLigands", "RingBonds", "AllBonds", "Ignore"}, {"On", "OnIgnoreStereo", "Off"},
		{"On", "OnIgnoreStereo", "Off"}, {"group", "any", "grouph", "undefined", "grouphe"}};

	/**
	 * Selected when a key is absent from the settings; each default appears in the COMBO_VALUES
	 * list at the same index.
	 */
	private static final String[] COMBO_DEFAULTS = {"On", "Exact", "Marked", "On", "On", "On", "On",
		"AmbigousAromaticity", "Off", "Off", "group"};

	/** The first five belong to the search options tab, the rest to the output. */
	private static final String[] BOOL_KEYS = {"exactQueryAtomMatch", "homologyNarrowTrans", "homologyBroadTrans",
		"sameRAtomSameGroup", "sameRGroupSameStructure", "markushReduction", "rotated", "colored", "addMatchCount",
		"addHitAtomIndexes", "allowDup", "addQuery"};

	/**
	 * Aligned by index with BOOL_KEYS.
	 */
	private static final String[] BOOL_LABELS = {"Exact query atom matching", "Homology narrow translation",
		"Homology broad translation", "Same R atoms match the same group", "Same R groups match the same structure",
		"Markush reduction of hits", "Align hits to the query", "Colour hits", "Add match count",
		"Add hit atom indexes", "Allow duplicate hits (one row per matching query)", "Add query columns"};

	/**
	 * Split point in BOOL_KEYS, used by both layout loops of the constructor; the default-true
	 * index 4 in loadSettingsFrom also relies on this order.
	 */
	private static final int SEARCH_BOOLS = 5;

	/**
	 * Items are the keys of the model's SEARCH_TYPES map in its iteration order; the selected key
	 * is saved under "searchType".
	 */
	private final JComboBox<String> m_searchType = new JComboBox<String>(
			MolSearchNodeModel.SEARCH_TYPES.keySet().toArray(new String[0]));

	/**
	 * Items are the keys of FILTERS; the selection is never saved, only the text it copies into
	 * m_chemTerms.
	 */
	private final JComboBox<String> m_filters = new JComboBox<String>(
			MolSearchNodeModel.FILTERS.keySet().toArray(new String[0]));

	/** The Chemical Terms filter saved under "chemTerms"; empty means no filter. */
	private final JTextField m_chemTerms = new JTextField("");

	/**
	 * Filled in the constructor, one box for each entry of COMBO_KEYS.
	 */
	private final JComboBox<?>[] m_combos = new JComboBox<?>[COMBO_KEYS.length];

	private final JCheckBox[] m_bools = new JCheckBox[BOOL_KEYS.length];

	/**
	 * Column selectors for the two input ports, backed by the model's settings models so that both
	 * sides use the same keys.
	 */
	private final DialogComponentColumnNameSelection m_queryColumn = StructureColumnUtil.createStructureColumnNameSelection(
			MolSearchNodeModel.createQueryStructureColumnModel(), "Query", MolSearchNodeModel.IN_PORT_0);

	private final DialogComponentColumnNameSelection m_targetColumn = StructureColumnUtil.createStructureColumnNameSelection(
			MolSearchNodeModel.createTargetStructureColumnModel(), "Target", MolSearchNodeModel.IN_PORT_1);

	/**
	 * Creates the dialog with an "Options" and a "Search Options" tab.
	 */
	MolSearchNodeDialog() {
		// Every box is created here, before the layout code below adds it to a panel.
		for (int i = 0; i < COMBO_KEYS.length; i++) {
			m_combos[i] = new JComboBox<String>(COMBO_VALUES[i]);
		}
		for (int i = 0; i < BOOL_KEYS.length; i++) {
			m_bools[i] = new JCheckBox(BOOL_LABELS[i]);
		}
		// Choosing a filter copies its expression into the field, where it can still be edited.
		m_filters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String expression = MolSearchNodeModel.FILTERS.get(m_filters.getSelectedItem());
				// A filter with a null or empty expression leaves the current text as it is.
				if (expression != null && expression.length() > 0) {
					m_chemTerms.setText(expression);
				}
			}
		});
		m_chemTerms.setPreferredSize(new Dimension(400, 20));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel columnPanel = SwingUtil.createSubPanel("Structure columns");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		// With REMAINDER, each component added with c takes a whole row of its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(columnPanel, m_queryColumn.getComponentPanel(), gridbag, c);
		addComponent(columnPanel, m_targetColumn.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);

		JPanel searchPanel = SwingUtil.createSubPanel("Search");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		searchPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		// gridy starts at 0 and addRow advances it, so each label and field pair lands on the next
		// row.
		c.gridy = 0;
		addRow(searchPanel, "Search type ", m_searchType, gridbag, c);
		addRow(searchPanel, "Chemical Terms filter ", m_filters, gridbag, c);
		addRow(searchPanel, "Filter expression ", m_chemTerms, gridbag, c);
		panel.add(searchPanel);

		JPanel outputPanel = SwingUtil.createSubPanel("Output");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		for (int i = SEARCH_BOOLS; i < BOOL_KEYS.length; i++) {
			addComponent(outputPanel, m_bools[i], gridbag, c);
		}
		panel.add(outputPanel);
		addTab("Options", panel);

		JPanel optionsPanel = SwingUtil.createSubPanel("Search Options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		for (int i = 0; i < COMBO_KEYS.length; i++) {
			addRow(optionsPanel, COMBO_LABELS[i], m_combos[i], gridbag, c);
		}
		// c.gridy already points past the combo rows, so the check boxes start on the next row and
		// span both columns.
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		for (int i = 0; i < SEARCH_BOOLS; i++) {
			addComponent(optionsPanel, m_bools[i], gridbag, c);
			c.gridy++;
		}
		addTab("Search Options", optionsPanel);
	}

	private void addRow(final JPanel panel, final String label, final Component comp, final GridBagLayout gridbag,
			final GridBagConstraints c) {
		// Puts the label in column 0 and comp in column 1 of c's current row, then moves c down
		// one row; c is shared and changed across calls.
		c.gridx = 0;
		addLabel(panel, label, gridbag, c);
		c.gridx = 1;
		addComponent(panel, comp, gridbag, c);
		c.gridy++;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		m_queryColumn.loadSettingsFrom(settings, specs);
		m_targetColumn.loadSettingsFrom(settings, specs);
		m_searchType.setSelectedItem(settings.getString("searchType", "Substructure"));
		for (int i = 0; i < COMBO_KEYS.length; i++) {
			m_combos[i].setSelectedItem(settings.getString(COMBO_KEYS[i], COMBO_DEFAULTS[i]));
		}
		for (int i = 0; i < BOOL_KEYS.length; i++) {
			// Only "sameRGroupSameStructure" defaults to true.
			m_bools[i].setSelected(settings.getBoolean(BOOL_KEYS[i], i == 4));
		}
		// Selecting a filter fires the listener, which may overwrite m_chemTerms; the saved text
		// is set on the next lines, so it takes precedence.
		m_filters.setSelectedIndex(m_filters.getItemCount() > 0 ? 0 : -1);
		String chemTerms = settings.getString("chemTerms", "");
		m_chemTerms.setText(chemTerms == null ? "" : chemTerms);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		m_queryColumn.saveSettingsTo(settings);
		m_targetColumn.saveSettingsTo(settings);
		// Every key is written, including those read above with defaults, so saved settings always
		// hold the full set.
		settings.addString("searchType", (String) m_searchType.getSelectedItem());
		for (int i = 0; i < COMBO_KEYS.length; i++) {
			settings.addString(COMBO_KEYS[i], (String) m_combos[i].getSelectedItem());
		}
		for (int i = 0; i < BOOL_KEYS.length; i++) {
			settings.addBoolean(BOOL_KEYS[i], m_bools[i].isSelected());
		}
		// Surrounding whitespace is dropped, so a field holding only blanks is saved as the empty
		// string, meaning no filter.
		settings.addString("chemTerms", m_chemTerms.getText().trim());
	}
}
