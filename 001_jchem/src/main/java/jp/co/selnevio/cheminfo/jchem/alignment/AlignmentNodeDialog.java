/*
 * Builds the settings dialog of the alignment node and maps its controls to and from the node
 * settings keys "alignmentProp", "accuracyMode" and "conformerCount", plus the structure column.
 * The constructor lays the controls out once, on one "Options" tab. loadSettingsFrom then fills
 * the controls from the saved settings, and saveSettingsTo writes them back. The alignment type is
 * stored by name but selected by index, so the label and name arrays must stay aligned in both
 * directions.
 */
package jp.co.selnevio.cheminfo.jchem.alignment;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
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
 * <code>NodeDialog</code> for the "Alignment" Node: the alignment type, the accuracy, the initial
 * conformer count and the structure column.
 */
final class AlignmentNodeDialog extends MarvinNodeDialogPane {

	/** The model's alignment type names; its map is private, so they are listed here. */
	private static final String[] ALIGNMENT_PROPS = {"cxn", "mcs"};

	/**
	 * Shown in the same order as ALIGNMENT_PROPS. The combo's selected index is used directly as
	 * an index into that array, so both arrays must keep the same length and order.
	 */
	private static final String[] ALIGNMENT_LABELS = {"Shape and atom types", "Maximum common substructure"};

	private final JComboBox<String> m_alignmentProp = new JComboBox<String>(ALIGNMENT_LABELS);

	/**
	 * Offers the keys of the model's accuracy map in its iteration order; the string stored under
	 * "accuracyMode" is one of these keys.
	 */
	private final JComboBox<String> m_accuracyMode = new JComboBox<String>(
			AlignmentNodeModel.ACCURACY_MODES.keySet().toArray(new String[0]));

	/** The model accepts 1 to 999 conformers. */
	private final JSpinner m_conformerCount = new JSpinner(new SpinnerNumberModel(2, 1, 999, 1));

	/**
	 * Lists the structure-type columns of the model's input port and uses a settings model made by
	 * the model itself, so dialog and model read and write the same key.
	 */
	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil.createStructureColumnNameSelection(
			AlignmentNodeModel.createStructureColumnModel(), AlignmentNodeModel.IN_PORT);

	/**
	 * Creates the dialog with one "Options" tab.
	 */
	AlignmentNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel optionsPanel = SwingUtil.createSubPanel("Alignment Options");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		addLabel(optionsPanel, "Alignment type ", gridbag, c);
		addComponent(optionsPanel, m_alignmentProp, gridbag, c);
		c.gridy = 1;
		addLabel(optionsPanel, "Accuracy ", gridbag, c);
		addComponent(optionsPanel, m_accuracyMode, gridbag, c);
		c.gridy = 2;
		addLabel(optionsPanel, "Initial conformer count ", gridbag, c);
		addComponent(optionsPanel, m_conformerCount, gridbag, c);
		panel.add(optionsPanel);

		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);

		addTab("Options", panel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Only "mcs" selects the second entry. A missing key or any other value falls back to
		// index 0, which is "cxn".
		m_alignmentProp.setSelectedIndex("mcs".equals(settings.getString("alignmentProp", "cxn")) ? 1 : 0);
		// On this non-editable combo, a stored name that is not among the accuracy keys leaves the
		// current selection unchanged.
		m_accuracyMode.setSelectedItem(settings.getString("accuracyMode", "Normal"));
		int conformerCount = settings.getInt("conformerCount", 2);
		// Keeps the value inside the spinner's 1 to 999 range. For example, a stored 0 or 1000 is
		// shown as 2, the default.
		m_conformerCount.setValue(conformerCount < 1 || conformerCount > 999 ? 2 : conformerCount);
		m_column.loadSettingsFrom(settings, specs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Translates the selected index back to its stored name, so index 1 saves "mcs".
		settings.addString("alignmentProp", ALIGNMENT_PROPS[m_alignmentProp.getSelectedIndex()]);
		settings.addString("accuracyMode", (String) m_accuracyMode.getSelectedItem());
		settings.addInt("conformerCount", (Integer) m_conformerCount.getValue());
		m_column.saveSettingsTo(settings);
	}
}
