package jp.co.selnevio.cheminfo.jchem.bireactor;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.ColumnSelectionComboxBox;

/**
 * The "Synthesis code" tab of the reactor nodes that read their reaction from a file. The schema
 * field is a property of the reactions in the file (given by {@link #loadReactionProperties}),
 * and there is one column selector per reactant input, for up to three inputs. The checkbox
 * switches the other inputs on or off.
 */
public final class SynthesisCodePanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox m_synthesisCode = new JCheckBox();

	private final JComboBox<String> m_reactionProperties = new JComboBox<String>();

	private final JLabel[] m_reactantLabels = new JLabel[3];

	private final ColumnSelectionComboxBox[] m_reactantColumns = new ColumnSelectionComboxBox[3];

	private final JTextField m_synthesisCodeColumnName = new JTextField("");

	/** Number of reactant inputs, known from the specs. */
	private int m_inputs;

	public SynthesisCodePanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel optionsPanel = SwingUtil.createSubPanel("Synthesis code options");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 0;
		addLabel(optionsPanel, "Generate synthesis code ", gridbag, c);
		c.gridx = 1; c.weightx = 1.0;
		addComponent(optionsPanel, m_synthesisCode, gridbag, c);
		c.gridx = 0; c.gridy = 1; c.weightx = 0.0;
		addLabel(optionsPanel, "Field name in schema ", gridbag, c);
		c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
		addComponent(optionsPanel, m_reactionProperties, gridbag, c);
		for (int i = 0; i < m_reactantColumns.length; i++) {
			m_reactantLabels[i] = new JLabel("Field name in reactant " + (i + 1) + " ");
			m_reactantColumns[i] = new ColumnSelectionComboxBox(null, DataValue.class);
			c.gridx = 0; c.gridy = 2 + i; c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
			addComponent(optionsPanel, m_reactantLabels[i], gridbag, c);
			c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
			addComponent(optionsPanel, m_reactantColumns[i], gridbag, c);
		}
		c.gridx = 0; c.gridy = 5; c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
		addLabel(optionsPanel, "Field name in Output ", gridbag, c);
		c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
		addComponent(optionsPanel, m_synthesisCodeColumnName, gridbag, c);
		// The rows stay at the top.
		c.gridy = 6; c.weighty = 1.0;
		addComponent(optionsPanel, Box.createVerticalGlue(), gridbag, c);
		m_synthesisCode.addItemListener(e -> setInputsEnabled(m_synthesisCode.isSelected()));
		setInputsEnabled(false);
		add(optionsPanel);
	}

	private void setInputsEnabled(final boolean enabled) {
		m_reactionProperties.setEnabled(enabled);
		for (ColumnSelectionComboxBox box : m_reactantColumns) {
			box.setEnabled(enabled);
		}
		m_synthesisCodeColumnName.setEnabled(enabled);
	}

	/**
	 * Lists the reaction properties that can give the schema, keeping the selection if it is
	 * among them.
	 *
	 * @param properties the property names of the reactions in the file
	 */
	public void loadReactionProperties(final Set<String> properties) {
		Object selected = m_reactionProperties.getSelectedItem();
		m_reactionProperties.removeAllItems();
		for (String p : properties) {
			m_reactionProperties.addItem(p);
		}
		m_reactionProperties.setSelectedItem(selected);
	}

	/** Empties the list of reaction properties. */
	public void clearReactionProperties() {
		m_reactionProperties.removeAllItems();
	}

	/**
	 * Spec i feeds the selector of reactant i + 1; the selectors past the last spec are hidden.
	 */
	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		m_synthesisCode.setSelected(settings.getBoolean("synthesisCode", false));
		setInputsEnabled(m_synthesisCode.isSelected());
		String schema = settings.getString("reaction_properties_column", null);
		if (schema != null) {
			m_reactionProperties.setSelectedItem(schema);
		}
		m_inputs = Math.min(specs.length, m_reactantColumns.length);
		for (int i = 0; i < m_reactantColumns.length; i++) {
			m_reactantLabels[i].setVisible(i < m_inputs);
			m_reactantColumns[i].setVisible(i < m_inputs);
			if (i < m_inputs) {
				String column = settings.getString("reactant" + (i + 1) + "_properties_column", null);
				m_reactantColumns[i].update((DataTableSpec) specs[i], column == null ? "" : column);
			}
		}
		m_synthesisCodeColumnName.setText(settings.getString("synthesisCodeColumnName", "Synthesis Code"));
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addBoolean("synthesisCode", m_synthesisCode.isSelected());
		settings.addString("reaction_properties_column", (String) m_reactionProperties.getSelectedItem());
		for (int i = 0; i < m_inputs; i++) {
			settings.addString("reactant" + (i + 1) + "_properties_column", m_reactantColumns[i].getSelectedColumn());
		}
		settings.addString("synthesisCodeColumnName", m_synthesisCodeColumnName.getText().trim());
	}
}
