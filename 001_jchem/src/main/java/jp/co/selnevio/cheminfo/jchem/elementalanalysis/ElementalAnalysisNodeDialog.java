/*
 * Builds the configuration dialog for the elemental analysis node as a single "Options" tab. The
 * tab holds a scrolling checklist of eleven result types, two more toggles below it, and a
 * structure column selector. The check boxes are fields shared by the layout code and the two
 * settings methods. loadSettingsFrom and saveSettingsTo read and write each box under the same
 * fixed key string, so the two lists must stay in step or a choice will not survive a save and
 * reload. The column choice is handed to a DialogComponentColumnNameSelection, which stores it in
 * a model from ElementalAnalysisNodeModel.
 */
package jp.co.selnevio.cheminfo.jchem.elementalanalysis;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;

import org.knime.core.data.AdapterValue;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * Dialog for the Elemental Analysis node.
 */
final class ElementalAnalysisNodeDialog extends MarvinNodeDialogPane {

	/**
	 * The first eleven boxes are placed in the scrolling checklist by createCheckList, in the
	 * order they are added there. The last two sit below the list in the options panel. Each box
	 * maps to exactly one settings key.
	 */
	private final JCheckBox m_mass = new JCheckBox("Mass"),
			m_exactMass = new JCheckBox("Exact mass"),
			m_formula = new JCheckBox("Formula"),
			m_isotopeFormula = new JCheckBox("Isotope formula"),
			m_dotDisconnectedFormula = new JCheckBox(
					"Dot-disconnected formula"),
			m_groupedDotDisconnectedFormula = new JCheckBox(
					"Grouped dot-disconnected formula"),
			m_dotDisconnectedIsotopeFormula = new JCheckBox(
					"Dot-disconnected isotope formula"),
			m_isotopeDistribution = new JCheckBox("Mass spectrum"),
			m_composition = new JCheckBox("Composition"),
			m_isotopeComposition = new JCheckBox("Isotope composition"),
			m_atomCount = new JCheckBox("Atom count"),
			m_formulafrompseudo = new JCheckBox(
					"Recognize formula in pseudo labels"),
			m_symbolD = new JCheckBox(
					"Use D / T symbols for Deuterium / Tritium");

	/**
	 * Offers columns from the spec of input port 0 whose type is compatible with StringValue or
	 * AdapterValue, and keeps the chosen name in the settings model it is given.
	 */
	private final DialogComponentColumnNameSelection m_column = new DialogComponentColumnNameSelection(
			ElementalAnalysisNodeModel.createStructureColumnModel(),
			"The structure column", 0, StringValue.class, AdapterValue.class);

	/**
	 * Stacks two titled sub-panels top to bottom with a vertical BoxLayout, then registers the
	 * stack as the "Options" tab.
	 */
	ElementalAnalysisNodeDialog() {

		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel optionsPanel = SwingUtil.createSubPanel("Elemental Analysis Options");

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);

		// One GridBagConstraints object is reused for every cell, so each block below resets all
		// the fields it relies on rather than trusting the values left by the previous cell.
		c.insets = new Insets(1, 1, 1, 1);

		// Row 0, column 0 holds the "Type " label with zero weight, so it keeps its natural size
		// and the list beside it takes the spare space.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;

		addLabel(optionsPanel, "Type ", gridbag, c);

		// Weight 1.0 gives this cell the spare room, while fill NONE keeps the scroll pane at its
		// preferred size, pinned to the top-left.
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		addComponent(optionsPanel, createCheckList(), gridbag, c);

		// gridwidth REMAINDER lets this box span both columns of row 1 instead of sitting under
		// the narrow label column.
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;

		addComponent(optionsPanel, m_formulafrompseudo, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;

		addComponent(optionsPanel, m_symbolD, gridbag, c);

		panel.add(optionsPanel);

		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		// A fresh layout and constraints object keep the options panel's settings, such as
		// gridwidth REMAINDER, from leaking into the column panel.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();

		columnPanel.setLayout(gridbag);

		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);

		panel.add(columnPanel);

		addTab("Options", panel);
	}

	/**
	 * Puts each of the eleven result-type boxes in its own row of column 0 on a white panel and
	 * wraps the panel in a scroll pane. Each box's background is also set white so it matches the
	 * panel.
	 */
	private JScrollPane createCheckList() {
		JPanel panel = new JPanel();
		JScrollPane scrollPane = new JScrollPane(panel);
		panel.setBackground(Color.white);

		GridBagLayout gridBagLayout = new GridBagLayout();
		panel.setLayout(gridBagLayout);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_mass.setBackground(Color.white);
		panel.add(m_mass, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_exactMass.setBackground(Color.white);
		panel.add(m_exactMass, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_formula.setBackground(Color.white);
		panel.add(m_formula, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_isotopeFormula.setBackground(Color.white);
		panel.add(m_isotopeFormula, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_dotDisconnectedFormula.setBackground(Color.white);
		panel.add(m_dotDisconnectedFormula, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_groupedDotDisconnectedFormula.setBackground(Color.white);
		panel.add(m_groupedDotDisconnectedFormula, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_dotDisconnectedIsotopeFormula.setBackground(Color.white);
		panel.add(m_dotDisconnectedIsotopeFormula, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_isotopeDistribution.setBackground(Color.white);
		panel.add(m_isotopeDistribution, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_composition.setBackground(Color.white);
		panel.add(m_composition, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_isotopeComposition.setBackground(Color.white);
		panel.add(m_isotopeComposition, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		m_atomCount.setBackground(Color.white);
		panel.add(m_atomCount, gridBagConstraints);

		// The preferred size is read only after all rows are added, so it covers the whole list.
		// Ten pixels are added each way, for example 200×150 becomes 210×160. The same size is
		// used as the minimum because GridBagLayout falls back to minimum sizes when space runs
		// short, and this keeps the list from collapsing.
		Dimension dimension = scrollPane.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(dimension.width + 10,
				dimension.height + 10));
		scrollPane.setMinimumSize(new Dimension(dimension.width + 10,
				dimension.height + 10));

		return scrollPane;
	}

	/**
	 * Every key defaults to true when it is absent, so a node with no saved settings opens with
	 * all thirteen boxes selected. The column selector loads last, and any
	 * NotConfigurableException it throws passes straight out.
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		boolean value = settings.getBoolean("mass", true);
		m_mass.setSelected(value);
		
		value = settings.getBoolean("exactMass", true);
		m_exactMass.setSelected(value);
		
		value = settings.getBoolean("formula", true);
		m_formula.setSelected(value);
		
		value = settings.getBoolean("isotopeFormula", true);
		m_isotopeFormula.setSelected(value);
		
		value = settings.getBoolean("dotDisconnectedFormula", true);
		m_dotDisconnectedFormula.setSelected(value);
		
		value = settings.getBoolean("groupedDotDisconnectedFormula", true);
		m_groupedDotDisconnectedFormula.setSelected(value);
		
		value = settings.getBoolean("dotDisconnectedIsotopeFormula", true);
		m_dotDisconnectedIsotopeFormula.setSelected(value);

		value = settings.getBoolean("isotopeDistribution", true);
		m_isotopeDistribution.setSelected(value);
		
		value = settings.getBoolean("composition", true);
		m_composition.setSelected(value);
		
		value = settings.getBoolean("isotopeComposition", true);
		m_isotopeComposition.setSelected(value);
		
		value = settings.getBoolean("atomCount", true);
		m_atomCount.setSelected(value);
		
		value = settings.getBoolean("formulafrompseudo", true);
		m_formulafrompseudo.setSelected(value);
		
		value = settings.getBoolean("symbolD", true);
		m_symbolD.setSelected(value);

		m_column.loadSettingsFrom(settings, specs);
		
	}

	/**
	 * Writes every box's current state under the key strings that loadSettingsFrom reads. Renaming
	 * a key in only one of the two methods would make the dialog reset that option to true on the
	 * next open.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		settings.addBoolean("mass", m_mass.isSelected());
		settings.addBoolean("exactMass", m_exactMass.isSelected());
		settings.addBoolean("formula", m_formula.isSelected());
		settings.addBoolean("isotopeFormula", m_isotopeFormula.isSelected());
		settings.addBoolean("dotDisconnectedFormula", m_dotDisconnectedFormula.isSelected());
		settings.addBoolean("groupedDotDisconnectedFormula", m_groupedDotDisconnectedFormula.isSelected());
		settings.addBoolean("dotDisconnectedIsotopeFormula", m_dotDisconnectedIsotopeFormula.isSelected());
		settings.addBoolean("isotopeDistribution", m_isotopeDistribution.isSelected());
		settings.addBoolean("composition", m_composition.isSelected());
		settings.addBoolean("isotopeComposition", m_isotopeComposition.isSelected());
		settings.addBoolean("atomCount", m_atomCount.isSelected());
		settings.addBoolean("formulafrompseudo", m_formulafrompseudo.isSelected());
		settings.addBoolean("symbolD", m_symbolD.isSelected());

		// The column name goes through the selector's own settings model, not a key written here.
		m_column.saveSettingsTo(settings);
	}
}
