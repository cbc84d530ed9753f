/*
 * Builds one grid of three labelled combo boxes, a ratio field and three check boxes, and copies
 * them to and from the node settings. loadSettingsFrom selects items by their stored strings,
 * rebuilds the ratio text and records its entry count in m_ratioLength. saveSettingsTo relies on
 * that count to decide whether a ratio is written and how many numbers it must hold. A listener on
 * the output type enables mapping style and centre mark only while "Reaction" is selected.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Reactor Options" tab shared by the reactor nodes: reactant combination, output type,
 * mapping style and reaction centre mark (both only for the "Reaction" output), the ratio, and
 * whether unsuccessful reactions are shown and only a single product set is made. The ratio is
 * shown only when the node's settings hold one, and keeps the number of entries they give it,
 * e.g. "1:2" for two reactants.
 */
public final class ReactorOptionsPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> m_combType = new JComboBox<String>(new String[] { "Sequential", "Combinatorial" });

	private final JComboBox<String> m_outputType = new JComboBox<String>(
			new String[] { "Product", "Reaction", "Fused reaction" });

	private final JComboBox<String> m_mappingStyle = new JComboBox<String>(
			new String[] { "none", "Changing", "Complete", "Matching" });

	private final JCheckBox m_reactionCenterMark = new JCheckBox("Mark reaction center");

	private final JLabel m_ratioLabel = new JLabel("Ratio ");

	private final JTextField m_ratio = new JTextField("");

	/** Entries of the ratio the settings hold; 0 when they hold none. */
	private int m_ratioLength;

	private final JCheckBox m_showUnsuccessfulReactions = new JCheckBox("Show unsuccessful reactions");

	private final JCheckBox m_single = new JCheckBox("Single reaction");

	public ReactorOptionsPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel optionsPanel = SwingUtil.createSubPanel("Reactor options");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		String[] labels = { "Reactant combination ", "Output type ", "Mapping style " };
		JComboBox<?>[] combos = { m_combType, m_outputType, m_mappingStyle };
		for (int i = 0; i < combos.length; i++) {
			// Column 0 holds the label at its natural width; column 1 holds the combo, stretched
			// horizontally and given all spare width.
			c.gridx = 0; c.gridy = i; c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
			addLabel(optionsPanel, labels[i], gridbag, c);
			c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
			addComponent(optionsPanel, combos[i], gridbag, c);
		}
		c.gridx = 0; c.gridy = 3; c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
		addComponent(optionsPanel, m_ratioLabel, gridbag, c);
		c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
		addComponent(optionsPanel, m_ratio, gridbag, c);
		// gridwidth 2 lets each check box span both columns in rows 4 to 6, below the ratio in row
		// 3; the glue row keeps this span too.
		c.gridx = 0; c.gridwidth = 2; c.fill = GridBagConstraints.NONE;
		JCheckBox[] boxes = { m_reactionCenterMark, m_showUnsuccessfulReactions, m_single };
		for (int i = 0; i < boxes.length; i++) {
			c.gridy = 4 + i;
			addComponent(optionsPanel, boxes[i], gridbag, c);
		}
		// The rows stay at the top.
		c.gridy = 7; c.weighty = 1.0;
		addComponent(optionsPanel, Box.createVerticalGlue(), gridbag, c);
		// Mapping style and reaction centre mark apply to the "Reaction" output only.
		m_outputType.addItemListener(e -> {
			// Each change also fires a DESELECTED event whose item is the old value, so only
			// SELECTED events decide the enabled state.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				m_mappingStyle.setEnabled("Reaction".equals(e.getItem()));
				m_reactionCenterMark.setEnabled("Reaction".equals(e.getItem()));
			}
		});
		// "Product" is selected from the start, and selecting the same item again fires no event,
		// so the matching disabled state has to be set here rather than by the listener.
		m_mappingStyle.setEnabled(false);
		m_reactionCenterMark.setEnabled(false);
		add(optionsPanel);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
		m_combType.setSelectedItem(settings.getString("combType", "Sequential"));
		m_outputType.setSelectedItem(settings.getString("outputType", "Product"));
		m_mappingStyle.setSelectedItem(settings.getString("mappingStyle", "none"));
		m_reactionCenterMark.setSelected(settings.getBoolean("reactionCenterMark", false));
		// A null default lets an absent key mean "no ratio"; both null and an empty array give
		// length 0.
		int[] ratio = settings.getIntArray("ratio", (int[]) null);
		m_ratioLength = ratio == null ? 0 : ratio.length;
		StringBuilder text = new StringBuilder();
		// Entries are joined with colons and no leading one, e.g. [1, 2] gives "1:2".
		for (int i = 0; i < m_ratioLength; i++) {
			text.append(i > 0 ? ":" : "").append(ratio[i]);
		}
		m_ratio.setText(text.toString());
		// With length 0 the field and its label are hidden, so the user can't enter a ratio the
		// settings never had.
		m_ratio.setVisible(m_ratioLength > 0);
		m_ratioLabel.setVisible(m_ratioLength > 0);
		m_showUnsuccessfulReactions.setSelected(settings.getBoolean("showUnsuccessfulReactions", false));
		m_single.setSelected(settings.getBoolean("single", false));
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		settings.addString("combType", (String) m_combType.getSelectedItem());
		settings.addString("outputType", (String) m_outputType.getSelectedItem());
		settings.addString("mappingStyle", (String) m_mappingStyle.getSelectedItem());
		settings.addBoolean("reactionCenterMark", m_reactionCenterMark.isSelected());
		// Without a stored ratio nothing is written, so the key stays absent just as it was
		// loaded.
		if (m_ratioLength > 0) {
			// Splits on colons with any surrounding spaces after trimming, e.g. " 1 : 2 " gives
			// ["1", "2"]; empty text gives one empty part.
			String[] parts = m_ratio.getText().trim().split("\\s*:\\s*");
			// The count is checked before parsing, e.g. "1:2:3" against a stored ratio of two
			// entries is refused.
			if (parts.length != m_ratioLength) {
				throw new InvalidSettingsException("Ratio must have " + m_ratioLength + " numbers separated by \":\".");
			}
			int[] ratio = new int[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) {
					// parseInt rejects empty parts, non-digits and values beyond int range, each
					// reported as an invalid ratio; signed values such as "-1" pass.
					ratio[i] = Integer.parseInt(parts[i]);
				}
			} catch (NumberFormatException e) {
				throw new InvalidSettingsException("Invalid ratio: " + m_ratio.getText());
			}
			settings.addIntArray("ratio", ratio);
		}
		settings.addBoolean("showUnsuccessfulReactions", m_showUnsuccessfulReactions.isSelected());
		settings.addBoolean("single", m_single.isSelected());
	}
}
