/*
 * Builds and syncs the MCS node's options dialog: two structure column choosers, a grid of
 * algorithm options and match check boxes, and a grid of output check boxes, all on one tab. The
 * match and output check boxes come from parallel key, label and default arrays, so the
 * constructor, loadSettingsFrom and saveSettingsTo walk the same indices. The atom-map output is
 * enabled only while the query or target output is selected; an item listener and an explicit
 * check at the end of loading keep it that way.
 */
package jp.co.selnevio.cheminfo.jchem.mcs;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "MCS" Node: the query and target structure columns, the MCS
 * algorithm and its matching options, and which result columns are added.
 */
final class MCSNodeDialog extends MarvinNodeDialogPane {

	/** Keys and labels of the matching options, with the model's defaults. */
	private static final String[] MATCH_KEYS = {"atomType", "exactQueryAtom", "bondType", "exactQueryBond", "charge",
		"isotopes", "radical", "mapNumber", "connected"};

	/**
	 * Parallel to MATCH_KEYS: index i of the labels, the defaults and m_match all refer to the
	 * same setting, so a new option needs an entry in all three arrays.
	 */
	private static final String[] MATCH_LABELS = {"Match atom types", "Exact query atom matching", "Match bond types",
		"Exact query bond matching", "Match charges", "Match isotopes", "Match radicals", "Match atom map numbers",
		"Connected MCS only"};

	/**
	 * Used only when a key is absent on load.
	 */
	private static final boolean[] MATCH_DEFAULTS = {true, false, true, false, false, false, false, false, false};

	/** Keys and labels of the output flags, in the order the model adds the columns. */
	private static final String[] OUTPUT_KEYS = {"query", "target", "atomMaps", "substructure", "atomCount", "bondCount",
		"fragmentCount", "similarity"};

	/**
	 * Indices 0, 1 and 2 (query, target, atomMaps) are hard-wired into the atom map listener and
	 * into loading, so reordering these arrays changes which box gets enabled.
	 */
	private static final String[] OUTPUT_LABELS = {"Query molecule", "Target molecule", "Atom maps on query and target",
		"MCS molecule", "Atom count", "Bond count", "Fragment count", "Similarity"};

	private static final boolean[] OUTPUT_DEFAULTS = {false, false, false, true, true, true, true, true};

	/** "maxClique" is the model's default; any other value selects the build-up algorithm. */
	private final JComboBox<String> m_algorithm = new JComboBox<String>(new String[] {"maxClique", "buildup"});

	/** The model's search mode names; its map is private, so they are listed here. */
	private final JComboBox<String> m_searchMode = new JComboBox<String>(new String[] {"Fast", "Normal"});

	/** The model's ring handling names; its map is private, so they are listed here. */
	private final JComboBox<String> m_ringHandling = new JComboBox<String>(new String[] {"ignore", "match", "keep"});

	/**
	 * Range 1 to 999, starting at 1; load raises stored values below 1 to 1.
	 */
	private final JSpinner m_minFragmentSize = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));

	/**
	 * Range 3 to 999, starting at 8; load raises stored values below 3 to 3.
	 */
	private final JSpinner m_maxConsideredRingSize = new JSpinner(new SpinnerNumberModel(8, 3, 999, 1));

	private final JCheckBox[] m_match = new JCheckBox[MATCH_KEYS.length];

	private final JCheckBox[] m_output = new JCheckBox[OUTPUT_KEYS.length];

	/**
	 * Query column chooser for port 0; it loads and saves its own settings.
	 */
	private final DialogComponentColumnNameSelection m_queryColumn = StructureColumnUtil.createStructureColumnNameSelection(
			MCSNodeModel.createQueryStructureColumnModel(), "Query", MCSNodeModel.IN_PORT_0);

	/**
	 * Target column chooser for port 1, built the same way as the query chooser.
	 */
	private final DialogComponentColumnNameSelection m_targetColumn = StructureColumnUtil.createStructureColumnNameSelection(
			MCSNodeModel.createTargetStructureColumnModel(), "Target", MCSNodeModel.IN_PORT_1);

	/**
	 * Creates the dialog with one "Options" tab.
	 */
	MCSNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel columnPanel = SwingUtil.createSubPanel("Structure columns");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		// REMAINDER gives each column chooser a full row of its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(columnPanel, m_queryColumn.getComponentPanel(), gridbag, c);
		addComponent(columnPanel, m_targetColumn.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);

		JPanel optionsPanel = SwingUtil.createSubPanel("MCS Options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		// The same constraints object is shared by addRow and the match loop, so gridy carries on:
		// after the five addRow calls it is 5.
		c.gridy = 0;
		addRow(optionsPanel, "Algorithm ", m_algorithm, gridbag, c);
		addRow(optionsPanel, "Search mode ", m_searchMode, gridbag, c);
		addRow(optionsPanel, "Minimum fragment size ", m_minFragmentSize, gridbag, c);
		addRow(optionsPanel, "Ring handling ", m_ringHandling, gridbag, c);
		addRow(optionsPanel, "Maximum considered ring size ", m_maxConsideredRingSize, gridbag, c);
		for (int i = 0; i < MATCH_KEYS.length; i++) {
			m_match[i] = new JCheckBox(MATCH_LABELS[i]);
			// Two check boxes per row.
			c.gridx = i % 2;
			// gridy rises on every even index after the first, giving two boxes per row: indices 0
			// and 1 land in row 5, 2 and 3 in row 6, and index 8 alone in row 9, column 0.
			c.gridy += i > 0 && i % 2 == 0 ? 1 : 0;
			addComponent(optionsPanel, m_match[i], gridbag, c);
		}
		panel.add(optionsPanel);

		JPanel outputPanel = SwingUtil.createSubPanel("Output");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		for (int i = 0; i < OUTPUT_KEYS.length; i++) {
			m_output[i] = new JCheckBox(OUTPUT_LABELS[i]);
			c.gridx = i % 2;
			// Same pairing starting at row 0: the eight outputs fill rows 0 to 3, with query and
			// target side by side in row 0.
			c.gridy += i > 0 && i % 2 == 0 ? 1 : 0;
			addComponent(outputPanel, m_output[i], gridbag, c);
		}
		// Atom maps are only written into the query and target cells, so they need one of them.
		ItemListener atomMaps = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Reads the current state of both boxes rather than the event, so either one alone
				// keeps atom maps available.
				m_output[2].setEnabled(m_output[0].isSelected() || m_output[1].isSelected());
			}
		};
		m_output[0].addItemListener(atomMaps);
		m_output[1].addItemListener(atomMaps);
		// Starts disabled because both query and target start unselected; loading re-evaluates it.
		m_output[2].setEnabled(false);
		panel.add(outputPanel);

		addTab("Options", panel);
	}

	/**
	 * Puts the label in column 0 and the component in column 1 of the current row, then advances
	 * gridy in the caller's constraints so the next row goes below.
	 */
	private void addRow(final JPanel panel, final String label, final java.awt.Component comp,
			final GridBagLayout gridbag, final GridBagConstraints c) {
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
		// The combo boxes are not editable, so a stored string that is not one of their items
		// leaves the current selection unchanged.
		m_algorithm.setSelectedItem(settings.getString("MCSAlgorithm", "maxClique"));
		m_searchMode.setSelectedItem(settings.getString("MCSSearchMode", "Normal"));
		m_ringHandling.setSelectedItem(settings.getString("ringHandling", "ignore"));
		// Math.max turns a stored 0 or negative size into 1 so the value fits the spinner's
		// minimum.
		m_minFragmentSize.setValue(Math.max(1, settings.getInt("minFragmentSize", 1)));
		m_maxConsideredRingSize.setValue(Math.max(3, settings.getInt("maxConsideredRingSize", 8)));
		for (int i = 0; i < MATCH_KEYS.length; i++) {
			m_match[i].setSelected(settings.getBoolean(MATCH_KEYS[i], MATCH_DEFAULTS[i]));
		}
		for (int i = 0; i < OUTPUT_KEYS.length; i++) {
			m_output[i].setSelected(settings.getBoolean(OUTPUT_KEYS[i], OUTPUT_DEFAULTS[i]));
		}
		// Needed because setSelected fires no item event when a box already has the loaded state,
		// so the listener alone could leave atom maps in the wrong enabled state.
		m_output[2].setEnabled(m_output[0].isSelected() || m_output[1].isSelected());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		m_queryColumn.saveSettingsTo(settings);
		m_targetColumn.saveSettingsTo(settings);
		// The casts hold because the combo boxes contain only strings, and spinners built on int
		// bounds return Integer values.
		settings.addString("MCSAlgorithm", (String) m_algorithm.getSelectedItem());
		settings.addString("MCSSearchMode", (String) m_searchMode.getSelectedItem());
		settings.addString("ringHandling", (String) m_ringHandling.getSelectedItem());
		settings.addInt("minFragmentSize", (Integer) m_minFragmentSize.getValue());
		settings.addInt("maxConsideredRingSize", (Integer) m_maxConsideredRingSize.getValue());
		for (int i = 0; i < MATCH_KEYS.length; i++) {
			settings.addBoolean(MATCH_KEYS[i], m_match[i].isSelected());
		}
		for (int i = 0; i < OUTPUT_KEYS.length; i++) {
			// Every output flag is saved, including atomMaps while it is disabled, so its ticked
			// state returns when query or target is chosen again.
			settings.addBoolean(OUTPUT_KEYS[i], m_output[i].isSelected());
		}
	}
}
