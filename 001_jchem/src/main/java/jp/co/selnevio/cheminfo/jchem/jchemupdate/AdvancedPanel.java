/*
 * Builds the Advanced tab as one titled sub-panel holding a compression check box and a commit
 * interval spinner. loadSettingsFrom and saveSettingsTo move both values to and from the
 * "compress" and "commitInterval" keys.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Advanced" tab of the JChem Update dialog: structure compression ("compress") and the
 * number of rows per commit ("commitInterval", 1 or more).
 */
final class AdvancedPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox m_compress = new JCheckBox("Compress structures (MDL formats)");

	/**
	 * Long bounds make the spinner hold Long values, starting at 50 with a minimum of 1;
	 * saveSettingsTo reads the value back through Number.
	 */
	private final JSpinner m_commitInterval = new JSpinner(new SpinnerNumberModel(Long.valueOf(50), Long.valueOf(1),
			Long.valueOf(Long.MAX_VALUE), Long.valueOf(1)));

	AdvancedPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		final JPanel panel = SwingUtil.createSubPanel("Advanced options");
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		// The check box spans both columns; gridwidth goes back to 1 for the label and spinner
		// row.
		c.gridwidth = 2;
		addComponent(panel, m_compress, gridbag, c);
		c.gridy = 1;
		c.gridwidth = 1;
		// Weight on the last row takes the spare height, and the north-west anchor keeps both rows
		// at the top.
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		addLabel(panel, "Commit interval (rows) ", gridbag, c);
		c.gridx = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		addComponent(panel, m_commitInterval, gridbag, c);
		add(panel);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		m_compress.setSelected(settings.getBoolean("compress", false));
		// Math.max keeps a stored value below 1 out of the spinner, so a stored 0 shows as 1; it
		// also gives a long that boxes to Long, like the model's values.
		m_commitInterval.setValue(Math.max(1, settings.getLong("commitInterval", 50)));
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		settings.addBoolean("compress", m_compress.isSelected());
		settings.addLong("commitInterval", ((Number) m_commitInterval.getValue()).longValue());
	}
}
