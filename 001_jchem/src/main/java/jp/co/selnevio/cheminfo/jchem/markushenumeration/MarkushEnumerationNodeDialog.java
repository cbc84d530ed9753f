/*
 * Builds and syncs the options dialog of the Markush enumeration node. The constructor lays out
 * four titled sub-panels on one tab with addRow, using button groups whose action commands are the
 * stored setting strings. loadSettingsFrom fills every control from the settings or a fixed
 * fallback, then calls enable(), which greys out the size fields and ID choices that the current
 * calculation and code choices make irrelevant; item listeners rerun enable() after each later
 * change. saveSettingsTo parses the two size fields first and only then writes the other keys and
 * the column choice.
 */
package jp.co.selnevio.cheminfo.jchem.markushenumeration;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
 * Dialog of the "MarkushEnumeration" node: the structure column, the calculation (library size,
 * sequential enumeration of all or at most a number of structures, or random enumeration of a
 * number of structures), the enumeration options, the Markush code with its ID prefix and the
 * fused output.
 */
final class MarkushEnumerationNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Column chooser bound to the model's structure column settings model for the input port; it
	 * sits alone in the first sub-panel and loads and saves its own settings.
	 */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil
			.createStructureColumnNameSelection(MarkushEnumerationNodeModel.createStructureColumnModel(),
					MarkushEnumerationNodeModel.IN_PORT);

	/**
	 * Holds the size, sequential and random buttons; the action command of the selected one is
	 * what gets stored as calculationType.
	 */
	private final ButtonGroup m_calculationType = new ButtonGroup();

	/**
	 * Chooses between generateAll and generateMax; the two buttons are enabled only while
	 * sequential is selected.
	 */
	private final ButtonGroup m_calculationSize = new ButtonGroup();

	/**
	 * Chooses between noId and id; both buttons are enabled only while the code check box is
	 * ticked.
	 */
	private final ButtonGroup m_codeType = new ButtonGroup();

	/**
	 * The sizes are typed as text and parsed as long on save; codeName is free text, stored as
	 * entered without trimming.
	 */
	private final JTextField m_randomSize = field(), m_generateSize = field(), m_codeName = field();

	private final JCheckBox m_homology = new JCheckBox("Enumerate homology groups");

	private final JCheckBox m_valenceFilter = new JCheckBox("Valence filter (drop structures with hypervalent atoms)");

	private final JCheckBox m_alignScaffold = new JCheckBox("Align the Markush scaffold");

	private final JCheckBox m_coloringScaffold = new JCheckBox("Colour the scaffold");

	private final JCheckBox m_coloringRGroups = new JCheckBox("Colour the R-groups");

	private final JCheckBox m_code = new JCheckBox("Add the Markush code");

	private final JCheckBox m_fused = new JCheckBox("Fuse the structures (at most 100) into one molecule");

	private final JRadioButton m_generateAll = radio(m_calculationSize, "Generate all structures", "generateAll");

	private final JRadioButton m_generateMax = radio(m_calculationSize, "Generate at most", "generateMax");

	private final JRadioButton m_noId = radio(m_codeType, "No ID", "noId");

	private final JRadioButton m_id = radio(m_codeType, "ID prefix", "id");

	/**
	 * Creates a new dialog.
	 */
	MarkushEnumerationNodeDialog() {
		super();
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		final JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		addRow(columnPanel, 0, m_column.getComponentPanel(), null);
		panel.add(columnPanel);

		// "generateAll"/"generateMax" and their size belong to "sequential", the random size to
		// "random".
		final JPanel calculationPanel = SwingUtil.createSubPanel("Calculation");
		// These three buttons are local to the constructor; afterwards they are reached only
		// through their group and the listener loop below.
		final JRadioButton size = radio(m_calculationType, "Markush library size", "size");
		final JRadioButton sequential = radio(m_calculationType, "Sequential enumeration", "sequential");
		final JRadioButton random = radio(m_calculationType, "Random enumeration of", "random");
		addRow(calculationPanel, 0, size, null);
		addRow(calculationPanel, 1, sequential, null);
		// A negative row is indented: -2 puts generateAll in row 2 with a 20 pixel left inset,
		// under sequential in row 1.
		addRow(calculationPanel, -2, m_generateAll, null);
		addRow(calculationPanel, -3, m_generateMax, m_generateSize);
		// Row 4 holds random with its size field in column 1. Row numbers must stay distinct
		// within a panel, since a repeated row would put two controls in the same cell.
		addRow(calculationPanel, 4, random, m_randomSize);
		panel.add(calculationPanel);

		final JPanel optionsPanel = SwingUtil.createSubPanel("Enumeration options");
		addRow(optionsPanel, 0, m_homology, null);
		addRow(optionsPanel, 1, m_valenceFilter, null);
		addRow(optionsPanel, 2, m_alignScaffold, null);
		addRow(optionsPanel, 3, m_coloringScaffold, null);
		addRow(optionsPanel, 4, m_coloringRGroups, null);
		addRow(optionsPanel, 5, m_fused, null);
		panel.add(optionsPanel);

		// Without an ID ("noId") the code is exported alone, else after the given prefix.
		final JPanel codePanel = SwingUtil.createSubPanel("Markush code");
		addRow(codePanel, 0, m_code, null);
		// Rows 1 and 2 are indented under the code check box, and the ID prefix field sits to the
		// right of its radio button.
		addRow(codePanel, -1, m_noId, null);
		addRow(codePanel, -2, m_id, m_codeName);
		panel.add(codePanel);

		// Every radio button reruns enable(). Item events fire both for the button turning off and
		// the one turning on, so one click may run enable() twice, which only reapplies the same
		// state.
		for (final JRadioButton b : new JRadioButton[] {size, sequential, m_generateAll, m_generateMax, random, m_noId,
			m_id}) {
			b.addItemListener(e -> enable());
		}
		// The code check box also gates the ID choices and the prefix field, so it needs a
		// listener; the other check boxes change no enabled state.
		m_code.addItemListener(e -> enable());
		addTab("Options", panel);
	}

	/** Enables the fields that belong to the selected choices. */
	private void enable() {
		// The command of the selected calculation button drives the rest, e.g. "random" enables
		// only m_randomSize and disables both generate choices and m_generateSize.
		final String type = getSelectionCommand(m_calculationType);
		m_generateAll.setEnabled(type.equals("sequential"));
		m_generateMax.setEnabled(type.equals("sequential"));
		// The size field needs both sequential mode and the generateMax choice, e.g. sequential
		// with generateAll leaves it disabled.
		m_generateSize.setEnabled(type.equals("sequential") && m_generateMax.isSelected());
		m_randomSize.setEnabled(type.equals("random"));
		m_noId.setEnabled(m_code.isSelected());
		m_id.setEnabled(m_code.isSelected());
		// Likewise the prefix field needs both the code check box and the id choice.
		m_codeName.setEnabled(m_code.isSelected() && m_id.isSelected());
	}

	/** @return a number or text field */
	private static JTextField field() {
		final JTextField f = new JTextField();
		// Preferred and minimum size are equal, so the GridBagLayout keeps the field 100 by 20
		// pixels even when the panel is narrower than its preferred width.
		f.setPreferredSize(new Dimension(100, 20));
		f.setMinimumSize(new Dimension(100, 20));
		return f;
	}

	/** @return a radio button of a group, with its settings value as action command */
	private static JRadioButton radio(final ButtonGroup group, final String text, final String command) {
		final JRadioButton b = new JRadioButton(text);
		// The action command is the value stored in the settings, so renaming a command changes
		// the stored format and old settings would no longer select the button.
		b.setActionCommand(command);
		group.add(b);
		return b;
	}

	/**
	 * Adds a row to a panel with a GridBagLayout: a component and, to its right, a field. A row
	 * given as a negative number is indented (a choice under the one above).
	 */
	private void addRow(final JPanel panel, final int y, final Component comp, final Component field) {
		// The first row added to a sub-panel installs a GridBagLayout; later rows reuse that same
		// layout object.
		if (!(panel.getLayout() instanceof GridBagLayout)) {
			panel.setLayout(new GridBagLayout());
		}
		final GridBagLayout gridbag = (GridBagLayout) panel.getLayout();
		final GridBagConstraints c = new GridBagConstraints();
		// Only the left inset depends on the sign: 20 for negative rows, otherwise 1; abs() then
		// gives the actual row, e.g. -3 becomes row 3.
		c.insets = new Insets(1, y < 0 ? 20 : 1, 1, 1);
		c.gridx = 0;
		c.gridy = Math.abs(y);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Without a field the component spans to the end of the row; with one it takes a single
		// cell and the field goes in column 1.
		c.gridwidth = field == null ? GridBagConstraints.REMAINDER : 1;
		addComponent(panel, comp, gridbag, c);
		if (field != null) {
			c.gridx = 1;
			// Resets the indent so the field is not pushed further right than its component.
			c.insets.left = 1;
			addComponent(panel, field, gridbag, c);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// The fallbacks are the model's defaults.
		m_column.loadSettingsFrom(settings, specs);
		// Selecting a button fires the item listeners, so enable() can run here while later
		// controls still hold their old values; the final call below corrects that.
		setSelectedCommand(m_calculationType, settings.getString("calculationType", "sequential"));
		setSelectedCommand(m_calculationSize, settings.getString("calculationSize", "generateAll"));
		m_randomSize.setText(Long.toString(settings.getLong("randomSize", 10000L)));
		m_generateSize.setText(Long.toString(settings.getLong("generateSize", 10000L)));
		m_homology.setSelected(settings.getBoolean("homology", false));
		m_valenceFilter.setSelected(settings.getBoolean("valenceFilter", false));
		m_alignScaffold.setSelected(settings.getBoolean("alignScaffold", true));
		m_coloringScaffold.setSelected(settings.getBoolean("coloringScaffold", false));
		m_coloringRGroups.setSelected(settings.getBoolean("coloringRGroups", false));
		setSelectedCommand(m_codeType, settings.getString("codeType", "noId"));
		// An absent codeName becomes an empty field.
		final String codeName = settings.getString("codeName", null);
		m_codeName.setText(codeName == null ? "" : codeName);
		m_code.setSelected(settings.getBoolean("code", false));
		m_fused.setSelected(settings.getBoolean("fused", false));
		// The final enable() brings every enabled state in line with all loaded values, including
		// cases where no listener fired because a control's state did not change.
		enable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Both sizes are parsed whatever calculation is chosen, so a disabled field must still
		// hold a long; trimming lets " 500 " pass, while "1e4" or "10,000" fails.
		try {
			settings.addLong("randomSize", Long.parseLong(m_randomSize.getText().trim()));
			settings.addLong("generateSize", Long.parseLong(m_generateSize.getText().trim()));
		} catch (NumberFormatException e) {
			// Wrapping the parse failure keeps its message and makes the dialog refuse to save;
			// because this block runs first, none of the later keys is written on failure.
			throw new InvalidSettingsException(e.getMessage());
		}
		settings.addString("calculationType", getSelectionCommand(m_calculationType));
		settings.addString("calculationSize", getSelectionCommand(m_calculationSize));
		settings.addBoolean("homology", m_homology.isSelected());
		settings.addBoolean("valenceFilter", m_valenceFilter.isSelected());
		settings.addBoolean("alignScaffold", m_alignScaffold.isSelected());
		settings.addBoolean("coloringScaffold", m_coloringScaffold.isSelected());
		settings.addBoolean("coloringRGroups", m_coloringRGroups.isSelected());
		settings.addBoolean("code", m_code.isSelected());
		settings.addString("codeType", getSelectionCommand(m_codeType));
		// The prefix is stored even when noId is chosen or the code is off, so it is kept across
		// toggling.
		settings.addString("codeName", m_codeName.getText());
		settings.addBoolean("fused", m_fused.isSelected());
		m_column.saveSettingsTo(settings);
	}
}
