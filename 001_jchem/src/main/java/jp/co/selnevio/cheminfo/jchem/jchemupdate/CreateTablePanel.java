/*
 * Builds the Create Table tab: combo boxes for the table type and fingerprint parameters, check
 * boxes for structure options, and a choice between default and custom standardization, whose XML
 * can be typed or loaded from a file. The table type drives the fingerprint lengths: each type
 * change refills m_fpNumberOfInts from that type's set and selects the type's default length.
 * loadSettingsFrom restores every control. saveSettingsTo writes them back and refuses a custom
 * standardization with no configuration text.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import chemaxon.jchem.db.TableTypeConstants;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "Create Table" tab of the JChem Update dialog: the options of a new structure table. Its
 * type ("tableType"), the fingerprint ("fp_numberOfInts", offered by table type,
 * "fp_numberOfOnes", "fp_numberOfEdges"), absolute stereo, duplicate and tautomer duplicate
 * checking, and the standardization ("defaultStandardization" or a custom configuration in
 * "standardizerConfig", typed or loaded from an XML file).
 */
final class CreateTablePanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Items are the names in TABLE_TYPES; typeNumber maps the selected name back to its number.
	 */
	private final JComboBox<String> m_tableType = new JComboBox<>(JChemUpdateNodeModel.TABLE_TYPES.keySet().toArray(
			new String[0]));

	/**
	 * Starts empty; setIntsFor fills it when settings are loaded or the table type changes.
	 */
	private final JComboBox<Integer> m_fpNumberOfInts = new JComboBox<>();

	private final JComboBox<Integer> m_fpNumberOfOnes = new JComboBox<>(JChemUpdateNodeModel.FP_NUMBER_OF_ONES.toArray(
			new Integer[0]));

	private final JComboBox<Integer> m_fpNumberOfEdges = new JComboBox<>(JChemUpdateNodeModel.FP_NUMBER_OF_EDGES
			.toArray(new Integer[0]));

	private final JCheckBox m_absoluteStereo = new JCheckBox("Absolute stereo");

	private final JCheckBox m_duplicate = new JCheckBox("Duplicate filtering");

	private final JCheckBox m_tautomerDuplicateChecking = new JCheckBox("Tautomer duplicate checking");

	/**
	 * Groups the Default and Custom buttons, whose action commands are "defaultStandardization"
	 * and "customStandardization".
	 */
	private final ButtonGroup m_standardization = new ButtonGroup();

	private final JTextArea m_standardizerConfig = new JTextArea(8, 40);

	CreateTablePanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		final JPanel table = SwingUtil.createSubPanel("Table type and fingerprint");
		GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		table.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		final String[] labels = {"Table type ", "Fingerprint length (ints) ", "Bits set per pattern ",
			"Longest pattern (bonds) "};
		final JComboBox<?>[] boxes = {m_tableType, m_fpNumberOfInts, m_fpNumberOfOnes, m_fpNumberOfEdges};
		// Each label goes in column 0 and its combo box in column 1 of the same row; only the box
		// column takes extra width.
		for (int i = 0; i < labels.length; i++) {
			c.gridx = 0;
			c.gridy = i;
			c.weightx = 0.0;
			addLabel(table, labels[i], gridbag, c);
			c.gridx = 1;
			c.weightx = 1.0;
			addComponent(table, boxes[i], gridbag, c);
		}
		// The fingerprint lengths offered depend on the table type; a new type starts at its default.
		m_tableType.addActionListener(e -> setIntsFor(TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[typeNumber()]));
		add(table);

		final JPanel options = SwingUtil.createSubPanel("Structure options");
		options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
		options.add(m_absoluteStereo);
		options.add(m_duplicate);
		options.add(m_tautomerDuplicateChecking);
		add(options);

		final JPanel std = SwingUtil.createSubPanel("Standardization");
		gridbag = new GridBagLayout();
		std.setLayout(gridbag);
		final JRadioButton def = new JRadioButton("Default");
		def.setActionCommand("defaultStandardization");
		final JRadioButton custom = new JRadioButton("Custom configuration (XML)");
		custom.setActionCommand("customStandardization");
		m_standardization.add(def);
		m_standardization.add(custom);
		// The text area and the Load button follow the Custom button and are enabled only while it
		// is selected.
		custom.addItemListener(e -> m_standardizerConfig.setEnabled(custom.isSelected()));
		final JButton load = new JButton("Load...");
		load.addActionListener(e -> loadConfiguration());
		custom.addItemListener(e -> load.setEnabled(custom.isSelected()));
		// The constraints keep the insets and anchor set for the table panel; weightx is reset so
		// the buttons keep their natural width.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		addComponent(std, def, gridbag, c);
		c.gridy = 1;
		addComponent(std, custom, gridbag, c);
		c.gridx = 1;
		addComponent(std, load, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		// Row 2 spans both columns and fills both ways, so the configuration text takes the
		// panel's spare room.
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		final JScrollPane scroll = new JScrollPane(m_standardizerConfig);
		scroll.setPreferredSize(new Dimension(400, 120));
		addComponent(std, scroll, gridbag, c);
		// Selecting Default fires no event on Custom, because Custom was never selected, so the
		// text area and button are disabled by hand.
		def.setSelected(true);
		m_standardizerConfig.setEnabled(false);
		load.setEnabled(false);
		add(std);
	}

	private int typeNumber() {
		// Unboxes the number stored for the selected name.
		return JChemUpdateNodeModel.TABLE_TYPES.get(m_tableType.getSelectedItem());
	}

	/** Offers the fingerprint lengths of the selected table type and selects the given one. */
	private void setIntsFor(final int ints) {
		final int type = typeNumber();
		// Type 1 gets the reaction lengths, type 3 the Markush library lengths, and every other
		// type the general ones.
		final Set<Integer> values = type == 1 ? JChemUpdateNodeModel.FP_NUMBER_OF_INTS_REACTIONS : type == 3
				? JChemUpdateNodeModel.FP_NUMBER_OF_INTS_MARKUSH_LIBRARIES : JChemUpdateNodeModel.FP_NUMBER_OF_INTS;
		m_fpNumberOfInts.removeAllItems();
		for (final Integer v : values) {
			m_fpNumberOfInts.addItem(v);
		}
		// Removing all items clears the selection, and the first value added becomes selected; a
		// length not offered for the type leaves that first value selected.
		m_fpNumberOfInts.setSelectedItem(ints);
	}

	/** Reads a standardizer configuration file into the text area. */
	private void loadConfiguration() {
		final JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// The whole file is read as UTF-8 and replaces the text; a read error is shown in
				// a dialog and leaves the text unchanged.
				m_standardizerConfig.setText(Files.readString(chooser.getSelectedFile().toPath(),
						StandardCharsets.UTF_8));
			} catch (final IOException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Standardizer configuration",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		// The type is selected before the lengths, so both the default length and setIntsFor use
		// the loaded type.
		m_tableType.setSelectedItem(settings.getString("tableType", "Molecules"));
		// This explicit call selects the stored length, or the type's default when none is stored,
		// whether or not the type listener fired.
		setIntsFor(settings.getInt("fp_numberOfInts", TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[typeNumber()]));
		// The defaults for bits per pattern and pattern length come from index 0 of their arrays,
		// whatever the type.
		m_fpNumberOfOnes.setSelectedItem(settings.getInt("fp_numberOfOnes",
				TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0]));
		m_fpNumberOfEdges.setSelectedItem(settings.getInt("fp_numberOfEdges",
				TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0]));
		m_absoluteStereo.setSelected(settings.getBoolean("absoluteStereo", true));
		m_duplicate.setSelected(settings.getBoolean("duplicate", false));
		m_tautomerDuplicateChecking.setSelected(settings.getBoolean("tautomerDuplicateChecking", false));
		setSelectedCommand(m_standardization, settings.getString("standardization", "defaultStandardization"));
		// A missing or null configuration shows as empty text.
		final String config = settings.getString("standardizerConfig", null);
		m_standardizerConfig.setText(config == null ? "" : config);
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// The type is saved by its name, not its number.
		settings.addString("tableType", m_tableType.getSelectedItem().toString());
		settings.addInt("fp_numberOfInts", (Integer) m_fpNumberOfInts.getSelectedItem());
		settings.addInt("fp_numberOfOnes", (Integer) m_fpNumberOfOnes.getSelectedItem());
		settings.addInt("fp_numberOfEdges", (Integer) m_fpNumberOfEdges.getSelectedItem());
		settings.addBoolean("absoluteStereo", m_absoluteStereo.isSelected());
		settings.addBoolean("duplicate", m_duplicate.isSelected());
		settings.addBoolean("tautomerDuplicateChecking", m_tautomerDuplicateChecking.isSelected());
		final String standardization = getSelectionCommand(m_standardization);
		// The text is trimmed before the check: Custom with only blanks throws, while Default with
		// blank text stores null, which loadSettingsFrom turns back into empty text.
		final String config = m_standardizerConfig.getText().trim();
		if (!standardization.equals("defaultStandardization") && config.isEmpty()) {
			throw new InvalidSettingsException("No standardizer configuration given.");
		}
		settings.addString("standardization", standardization);
		settings.addString("standardizerConfig", config.isEmpty() ? null : config);
	}
}
