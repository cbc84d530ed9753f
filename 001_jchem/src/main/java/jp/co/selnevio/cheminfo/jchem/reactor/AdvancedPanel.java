/*
 * Builds a tab of three check boxes stacked in one titled group and mirrors them to three boolean
 * settings. The dialog calls loadSettingsFrom to set the boxes from the node settings and
 * saveSettingsTo to write their current state back under the same keys. The boxes are the panel's
 * only state.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Advanced" tab shared by the reactor nodes: which reaction rules the reactor ignores.
 */
public final class AdvancedPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox m_ignoreReactivity = new JCheckBox("Ignore reactivity rule");

	private final JCheckBox m_ignoreSelectivity = new JCheckBox("Ignore selectivity rule");

	private final JCheckBox m_ignoreTolerance = new JCheckBox("Ignore tolerance");

	public AdvancedPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel rulesPanel = SwingUtil.createSubPanel("Reaction rules");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		rulesPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		// The array order fixes the row order: each box takes the gridy of its index, 0 to 2,
		// which is why the glue below goes into row 3.
		JCheckBox[] boxes = { m_ignoreReactivity, m_ignoreSelectivity, m_ignoreTolerance };
		for (int i = 0; i < boxes.length; i++) {
			c.gridy = i;
			addComponent(rulesPanel, boxes[i], gridbag, c);
		}
		// The rows stay at the top.
		c.gridy = 3; c.weighty = 1.0;
		// The glue alone gets weighty 1.0 because it is set after the loop, so it takes all extra
		// height; the boxes keep weighty 0.
		addComponent(rulesPanel, Box.createVerticalGlue(), gridbag, c);
		add(rulesPanel);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
		// Keys must match those in saveSettingsTo; a missing key leaves the box cleared.
		m_ignoreReactivity.setSelected(settings.getBoolean("ignoreReactivity", false));
		m_ignoreSelectivity.setSelected(settings.getBoolean("ignoreSelectivity", false));
		m_ignoreTolerance.setSelected(settings.getBoolean("ignoreTolerance", false));
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addBoolean("ignoreReactivity", m_ignoreReactivity.isSelected());
		settings.addBoolean("ignoreSelectivity", m_ignoreSelectivity.isSelected());
		settings.addBoolean("ignoreTolerance", m_ignoreTolerance.isSelected());
	}
}
