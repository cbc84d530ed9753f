package jp.co.selnevio.cheminfo.jchem.structurechecker;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Structure Checker Options" tab: whether problems are only reported or also fixed
 * ("operationMode"), and whether all rows go to the first output or the rows with remaining
 * problems to the second ("outputType").
 */
final class StructureCheckerOptionsPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	/** The selected button's action command is saved as "operationMode": "check" or "fix". */
	private final ButtonGroup m_operationMode = new ButtonGroup();

	/** The selected button's action command is saved as "outputType": "single" or "multiple". */
	private final ButtonGroup m_outputType = new ButtonGroup();

	/**
	 * Creates the panel.
	 */
	StructureCheckerOptionsPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(createGroupPanel("Operation mode", m_operationMode, new String[] {"check", "fix"},
				new String[] {"Check only", "Check and fix"}));
		add(createGroupPanel("Output", m_outputType, new String[] {"single", "multiple"},
				new String[] {"All rows in the first table",
					"Rows with remaining problems in the second table"}));
	}

	private JPanel createGroupPanel(final String title, final ButtonGroup group, final String[] commands,
			final String[] labels) {
		JPanel panel = SwingUtil.createSubPanel(title);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		for (int i = 0; i < commands.length; i++) {
			JRadioButton button = new JRadioButton(labels[i]);
			button.setActionCommand(commands[i]);
			group.add(button);
			addComponent(panel, button, gridbag, c);
		}
		return panel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		// The model fixes only for "fix" and splits the output for any value but "single".
		setSelectedCommand(m_operationMode, "fix".equals(settings.getString("operationMode", "check")) ? "fix" : "check");
		setSelectedCommand(m_outputType, "single".equals(settings.getString("outputType", "single")) ? "single"
				: "multiple");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		settings.addString("operationMode", getSelectionCommand(m_operationMode));
		settings.addString("outputType", getSelectionCommand(m_outputType));
	}
}
