/*
 * Builds the Metabolizer options tab as a vertical stack of titled sub-panels, each laid out by
 * addRow on a GridBagLayout that addRow installs on first use. loadSettingsFrom writes each stored
 * value, or a fixed fallback, into a text field, combo box or check box, then calls enableFields
 * so that the fast mode limit follows the enumeration mode and the two global filters follow the
 * global check box; listeners keep that in step afterwards. saveSettingsTo parses the numeric
 * fields first, turning any parse failure into an InvalidSettingsException, and then writes the
 * texts, choices and flag.
 */
package jp.co.selnevio.cheminfo.jchem.metabolizer;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Metabolizer Options" tab: the exclude and termination conditions (Chemical Terms), the
 * likely and unlikely limits (%), the enumeration mode with the fast mode limit (%), the global
 * values with their accumulation (%) and number filters, the output type, and the generation and
 * population limits. The fallbacks are the model's defaults.
 */
final class MetabolizerOptionsPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Chemical Terms expressions, kept as raw text and saved without trimming or checking.
	 */
	private final JTextField m_excludeCondition = field(300), m_terminationCondition = field(300);

	/**
	 * Parsed as doubles on save, so "10" is accepted and shows as "10.0" after the next load.
	 */
	private final JTextField m_likelyLimit = field(100), m_unlikelyLimit = field(100), m_fastModeLimit = field(100);

	/**
	 * The accumulation filter is parsed as a double, the number filter as an int, so "2.5" is
	 * refused only in the number filter.
	 */
	private final JTextField m_globalAccummulationFilter = field(100), m_globalNumberFilter = field(100);

	/**
	 * Both limits are parsed as int on save, so "3.0" is refused.
	 */
	private final JTextField m_generationLimit = field(100), m_populationLimit = field(100);

	/**
	 * The choices are exactly the keys of the model's map, in its key iteration order, so the
	 * stored string is a name the model's map contains.
	 */
	private final JComboBox<String> m_enumerationMode = new JComboBox<String>(
			MetabolizerNodeModel.ENUMERATION_MODE.keySet().toArray(new String[0]));

	/**
	 * Built the same way from the model's output type map.
	 */
	private final JComboBox<String> m_outputType = new JComboBox<String>(
			MetabolizerNodeModel.OUTPUT_TYPES.keySet().toArray(new String[0]));

	private final JCheckBox m_global = new JCheckBox("Calculate global values");

	MetabolizerOptionsPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		final JPanel conditions = SwingUtil.createSubPanel("Conditions (Chemical Terms)");
		addRow(conditions, 0, "Exclude condition ", m_excludeCondition);
		addRow(conditions, 1, "Termination condition ", m_terminationCondition);
		add(conditions);

		final JPanel limits = SwingUtil.createSubPanel("Range Options");
		addRow(limits, 0, "Likely Limit (%) ", m_likelyLimit);
		addRow(limits, 1, "Unlikely Limit (%) ", m_unlikelyLimit);
		addRow(limits, 2, "Generation limit ", m_generationLimit);
		addRow(limits, 3, "Population limit (0: none) ", m_populationLimit);
		add(limits);

		// The fast mode limit applies in "Fast" mode only.
		final JPanel mode = SwingUtil.createSubPanel("Enumeration");
		addRow(mode, 0, "Enumeration mode ", m_enumerationMode);
		addRow(mode, 1, "Fast Mode Limit (%) ", m_fastModeLimit);
		// Fires on every selection, including the setSelectedItem call during load.
		m_enumerationMode.addActionListener(e -> enableFields());
		add(mode);

		// The filters apply to the global values only.
		final JPanel global = SwingUtil.createSubPanel("Global values");
		// A null label makes the check box start in column 0 and span both columns.
		addRow(global, 0, null, m_global);
		addRow(global, 1, "Global Accummulation Filter (%) ", m_globalAccummulationFilter);
		addRow(global, 2, "Global number filter (0: all) ", m_globalNumberFilter);
		m_global.addItemListener(e -> enableFields());
		add(global);

		final JPanel output = SwingUtil.createSubPanel("Output");
		addRow(output, 0, "Output type ", m_outputType);
		add(output);
	}

	/** @return a text field of the given width */
	private static JTextField field(final int width) {
		final JTextField f = new JTextField();
		f.setPreferredSize(new Dimension(width, 20));
		f.setMinimumSize(new Dimension(width, 20));
		return f;
	}

	/** Adds a row to a sub-panel: a label (if any) and a component. */
	private void addRow(final JPanel panel, final int y, final String label, final Component comp) {
		// The first row of a sub-panel installs the GridBagLayout; later rows reuse it.
		if (!(panel.getLayout() instanceof GridBagLayout)) {
			panel.setLayout(new GridBagLayout());
		}
		final GridBagLayout gridbag = (GridBagLayout) panel.getLayout();
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		// Rows are placed by the explicit y, not by call order, so each y must be distinct within
		// a panel.
		c.gridy = y;
		c.weightx = 1.0;
		if (label != null) {
			c.gridx = 0;
			addLabel(panel, label, gridbag, c);
		}
		// Without a label the component starts in column 0 and spans 2 columns, as the global
		// check box does; with a label it sits in column 1, right of the label.
		c.gridx = label == null ? 0 : 1;
		c.gridwidth = label == null ? 2 : 1;
		addComponent(panel, comp, gridbag, c);
	}

	/** Enables the fields that belong to the chosen mode and to the global values. */
	private void enableFields() {
		// Comparing from the constant copes with a null selection and simply disables the field.
		m_fastModeLimit.setEnabled("Fast".equals(m_enumerationMode.getSelectedItem()));
		m_globalAccummulationFilter.setEnabled(m_global.isSelected());
		m_globalNumberFilter.setEnabled(m_global.isSelected());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		m_excludeCondition.setText(settings.getString("excludeCondition", ""));
		m_terminationCondition.setText(settings.getString("terminationCondition", ""));
		// Double.toString shows the fallback 10 as "10.0" and 0.1 as "0.1".
		m_likelyLimit.setText(Double.toString(settings.getDouble("likelyLimit", 10d)));
		m_unlikelyLimit.setText(Double.toString(settings.getDouble("unlikelyLimit", 0.1d)));
		m_enumerationMode.setSelectedItem(settings.getString("enumerationMode", "Fast"));
		m_fastModeLimit.setText(Double.toString(settings.getDouble("fastModeLimit", 10d)));
		m_global.setSelected(settings.getBoolean("global", true));
		m_globalAccummulationFilter.setText(Double.toString(settings.getDouble("globalAccummulationFilter", -100d)));
		m_globalNumberFilter.setText(Integer.toString(settings.getInt("globalNumberFilter", 0)));
		m_outputType.setSelectedItem(settings.getString("outputType", "Molecule"));
		m_generationLimit.setText(Integer.toString(settings.getInt("generationLimit", 3)));
		m_populationLimit.setText(Integer.toString(settings.getInt("populationLimit", 0)));
		// Runs last so the enabled states match every loaded value, including cases where no
		// listener fired because a value did not change.
		enableFields();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// All seven numbers are parsed even when their fields are disabled, so a disabled field
		// holding text such as "abc" still blocks saving; on the first failure some numbers may
		// already be written, but no string or flag is.
		try {
			settings.addDouble("likelyLimit", Double.parseDouble(m_likelyLimit.getText().trim()));
			settings.addDouble("unlikelyLimit", Double.parseDouble(m_unlikelyLimit.getText().trim()));
			settings.addDouble("fastModeLimit", Double.parseDouble(m_fastModeLimit.getText().trim()));
			settings.addDouble("globalAccummulationFilter",
					Double.parseDouble(m_globalAccummulationFilter.getText().trim()));
			settings.addInt("globalNumberFilter", Integer.parseInt(m_globalNumberFilter.getText().trim()));
			settings.addInt("generationLimit", Integer.parseInt(m_generationLimit.getText().trim()));
			settings.addInt("populationLimit", Integer.parseInt(m_populationLimit.getText().trim()));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		// Condition texts are stored as typed; an empty field stores an empty string.
		settings.addString("excludeCondition", m_excludeCondition.getText());
		settings.addString("terminationCondition", m_terminationCondition.getText());
		settings.addString("enumerationMode", (String) m_enumerationMode.getSelectedItem());
		settings.addBoolean("global", m_global.isSelected());
		settings.addString("outputType", (String) m_outputType.getSelectedItem());
	}
}
