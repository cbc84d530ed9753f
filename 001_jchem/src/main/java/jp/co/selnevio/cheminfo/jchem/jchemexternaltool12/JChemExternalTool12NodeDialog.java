/*
 * Builds the two-tab settings dialog for a node that passes a structure column to an external
 * program and reads back two output files. The constructor creates all controls and wires the two
 * Browse buttons. It lays out three titled sub-panels on the "Options" tab and adds an output
 * options panel as a second tab. loadSettingsFrom fills every control from stored settings,
 * falling back to the mrv format description or empty text. saveSettingsTo writes the same keys
 * back, so a key renamed in one method must be renamed in the other.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool12;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeDialog</code> for the JChem External Tool node.
 */
final class JChemExternalTool12NodeDialog extends MarvinNodeDialogPane {

	/**
	 * Structure column selector built from the node model's column settings model; loading and
	 * saving are delegated to it.
	 */
	private final DialogComponentColumnNameSelection m_column;

	/**
	 * Input format choices are the key set of EXP_FORMATS; the selected key's text is stored under
	 * "input_format".
	 */
	private final JComboBox m_inFormat;

	/**
	 * Editable combo of tool paths; its items are rebuilt from CMD_HISTORY on every load, and the
	 * saved value is the editor text, so a typed path counts even if it is not in the list.
	 */
	private final JComboBox m_cmdName;

	private final JButton m_cmdBrowse;

	/**
	 * Work directory path; it is trimmed both when saved and when used as the Browse start
	 * location.
	 */
	private final JTextField m_workDirName;

	private final JButton m_dirBrowse;

	/**
	 * Free-text tool arguments; the hint labels in the layout name the %input_1%, %output_1% and
	 * %output_2% tokens.
	 */
	private final JTextField m_arguments;

	/**
	 * Both output format combos share the key set of IMP_FORMATS and are stored under
	 * "output1_format" and "output2_format".
	 */
	private final JComboBox m_outFormat1;

	private final JComboBox m_outFormat2;

	/**
	 * Second tab; it loads and saves its own settings after all the other controls.
	 */
	private final OutputOptionsPanel m_outputOptionsPanel;

	JChemExternalTool12NodeDialog() {
		// Input file setting
		m_column = StructureColumnUtil
				.createStructureColumnNameSelection(JChemExternalTool12NodeModel.createStructureColumnModel(), 0);
		m_inFormat = new JComboBox(JChemExternalTool12NodeModel.EXP_FORMATS.keySet().toArray());
		// External tool setting
		m_cmdName = new JComboBox();
		m_cmdBrowse = new JButton("Browse...");
		m_workDirName = new JTextField("");
		m_dirBrowse = new JButton("Browse...");
		m_arguments = new JTextField("");
		// Output options
		m_outFormat1 = new JComboBox(JChemExternalTool12NodeModel.IMP_FORMATS.keySet().toArray());
		m_outFormat2 = new JComboBox(JChemExternalTool12NodeModel.IMP_FORMATS.keySet().toArray());
		// Declared final before the listeners so both Browse handlers can capture it and use its
		// parent as the owner of the file dialogs; the sub-panels stack top to bottom.
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		m_cmdBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the editor text rather than the selected item, so a path typed but not yet
				// committed still sets the start location.
				String selectedFile = m_cmdName.getEditor().getItem().toString();
                // With a node container the plain Swing chooser is used; otherwise a registered
                // FileSystemBrowser extension opens the dialog.
                if (NodeContext.getContext().getNodeContainer() != null) {
                    // There is a NodeContainer: Use JFileChooser
                    final JFileChooser chooser = new JFileChooser() {
                        private static final long serialVersionUID = -7661886489962021052L;
                        // Keeps the chooser open with an error message until the chosen file is
                        // executable, so only runnable files can be approved.
                        @Override
                        public void approveSelection () {
                            File f = getSelectedFile();
                            if (!f.canExecute()) {
                                // Error
                                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                        "Can not execute selected file.",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            } else {
                                // All set, close dialog
                                super.approveSelection();
                            }
                        }
                    };
                    if (selectedFile != null && selectedFile.length() > 0) {
                        try {
                            // Open JFileDialog in selected directory
                            URL url = FileUtil.toURL(selectedFile);
                            Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                chooser.setCurrentDirectory(localPath.toFile());
                            }
                        } catch (InvalidPathException e1) {
                            // does not resolve to a local file, ignore // NOSONAR
                        } catch (MalformedURLException e1) {
                            // not a valid URI, we cannot use it to start the JFileDialog
                        } catch (IOException | URISyntaxException ex) {
                        }

                    }
                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    final int returnVal = chooser.showOpenDialog(mainPanel.getParent());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // Removing before adding leaves each path once in the list, moved to the
                        // end and selected; choosing an already listed path does not duplicate it.
                        String newFile = chooser.getSelectedFile().getAbsolutePath();
                        m_cmdName.removeItem(newFile);
                        m_cmdName.addItem(newFile);
                        m_cmdName.setSelectedItem(newFile);
                    }
                } else {
                    // No NodeContainer
                    FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
                                                    .filter(b -> b.isCompatible())
                                                    .sorted((b1, b2) -> b2.getPriority() - b1.getPriority())
                                                    .findFirst()
                                                    .orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
                    String[] suffixes = {""};
                    String newFile = browser.openDialogAndGetSelectedFileName(
                            FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
                            FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
                            mainPanel.getParent(), null, selectedFile, suffixes);
                    // A null result means nothing was chosen, so the combo is left unchanged.
                    if (newFile != null) {
                        m_cmdName.removeItem(newFile);
                        m_cmdName.addItem(newFile);
                        m_cmdName.setSelectedItem(newFile);
                    }
                }
			}
		});
		m_dirBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String selectedDir = m_workDirName.getText().trim();
                if (NodeContext.getContext().getNodeContainer() != null) {
                    // There is a NodeContainer: Use JFileChooser
                    final JFileChooser chooser = new JFileChooser();
    				if (selectedDir != null && selectedDir.length() > 0) {
                        try {
                            // Open JFileDialog in selected directory
                            URL url = FileUtil.toURL(selectedDir);
                            Path localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                // Starts at the parent of the typed directory; for example,
                                // "/opt/tools" opens the chooser in "/opt".
                                chooser.setCurrentDirectory(localPath.toFile().getParentFile());
                            }
                        } catch (InvalidPathException e1) {
                            // does not resolve to a local file, ignore // NOSONAR
                        } catch (MalformedURLException e1) {
                            // not a valid URI, we cannot use it to start the JFileDialog
                        } catch (IOException | URISyntaxException ex) {
                        }
    				}
                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    // Directory mode, so the approved selection is a folder path written straight
                    // into the text field.
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    final int returnVal = chooser.showOpenDialog(mainPanel.getParent());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String newDir = chooser.getSelectedFile().getAbsolutePath();
                        m_workDirName.setText(newDir);
                    }
                } else {
                    // No NodeContainer
                    FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
                                                    .filter(b -> b.isCompatible())
                                                    .sorted((b1, b2) -> b2.getPriority() - b1.getPriority())
                                                    .findFirst()
                                                    .orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
                    String[] suffixes = {""};
                    // Same browser selection as the tool Browse button, but in directories-only
                    // mode.
                    String newDir = browser.openDialogAndGetSelectedFileName(
                            FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.DIRECTORIES_ONLY),
                            FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
                            mainPanel.getParent(), null, selectedDir, suffixes);
                    if (newDir != null) {
                        m_workDirName.setText(newDir);
                    }
                }
			}
		});

		// Each sub-panel gets its own GridBagLayout. One constraints object is mutated between
		// additions, so every field that matters is reset before each addComponent call.
		JPanel inputPanel = SwingUtil.createSubPanel("Input file");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_column.getComponentPanel(), gridbag, c);
		JPanel inFormatPanel = new JPanel();
		inFormatPanel.add(new JLabel("Input format "));
		inFormatPanel.add(m_inFormat);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, inFormatPanel, gridbag, c);
		mainPanel.add(inputPanel);

		// Grid for the tool panel: rows 0 and 1 hold label, field and Browse button in columns 0
		// to 2. Row 2 holds the arguments field, spanning to the end, and rows 3 and 4 hold
		// full-width hint labels.
		JPanel cmdPanel = SwingUtil.createSubPanel("External tool");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		cmdPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Tool location ", gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_cmdName.setRenderer(new ConvenientComboBoxRenderer());
		m_cmdName.setEditable(true);
		// Fixed 350 by 20 pixel preferred and minimum sizes stop GridBagLayout from shrinking the
		// combo when space is short.
		m_cmdName.setPreferredSize(new Dimension(350, 20));
		m_cmdName.setMinimumSize(new Dimension(350, 20));
		addComponent(cmdPanel, m_cmdName, gridbag, c);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Width is fixed at 80 pixels while the button keeps its natural height, so both Browse
		// buttons line up.
		m_cmdBrowse.setPreferredSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));
		m_cmdBrowse.setMinimumSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));
		addComponent(cmdPanel, m_cmdBrowse, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Work directory ", gridbag, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_workDirName.setPreferredSize(new Dimension(350, 20));
		m_workDirName.setMinimumSize(new Dimension(350, 20));
		addComponent(cmdPanel, m_workDirName, gridbag, c);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_dirBrowse.setPreferredSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));
		m_dirBrowse.setMinimumSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));
		addComponent(cmdPanel, m_dirBrowse, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Tool arguments ", gridbag, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// gridwidth stays REMAINDER from here on, so the remaining rows each take the full width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_arguments.setPreferredSize(new Dimension(450, 20));
		m_arguments.setMinimumSize(new Dimension(450, 20));
		addComponent(cmdPanel, m_arguments, gridbag, c);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Hint labels telling the user which tokens stand for the input and output files in the
		// arguments.
		String str = "(The string '%input_1%' for specifying the input file.)";
		addLabel(cmdPanel, str, gridbag, c);
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		str = "(The string '%output_1%' for specifying the output 1 file, the string '%output_2%' for specifying the output 2 file.)";
		addLabel(cmdPanel, str, gridbag, c);
		mainPanel.add(cmdPanel);

		JPanel outputPanel = SwingUtil.createSubPanel("Output file");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		JPanel outFormat1Panel = new JPanel();
		outFormat1Panel.add(new JLabel("Output 1 format "));
		outFormat1Panel.add(m_outFormat1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(outputPanel, outFormat1Panel, gridbag, c);
		JPanel outFormat2Panel = new JPanel();
		outFormat2Panel.add(new JLabel("Output 2 format "));
		outFormat2Panel.add(m_outFormat2);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(outputPanel, outFormat2Panel, gridbag, c);
		mainPanel.add(outputPanel);
		addTab("Options", mainPanel);

		// Output Options
		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {

		m_column.loadSettingsFrom(settings, specs);

		String inFormat = settings.getString("input_format", null);
		// A missing key selects the mrv format's description, the same kind of text as the combo
		// items. A non-editable JComboBox ignores a value that is not in its list.
		m_inFormat.setSelectedItem(inFormat == null ? MFileFormatUtil.getFormat("mrv").getDescription() : inFormat);

		// Clearing first keeps repeated loads from duplicating the history entries.
		m_cmdName.removeAllItems();
		for (String cmdName : JChemExternalTool12NodeModel.CMD_HISTORY.getHistory()) {
			m_cmdName.addItem(cmdName);
		}
		String cmdName = settings.getString("cmd_name", null);
		// Editable combo, so a stored path not in the history is still shown; a missing key gives
		// an empty path.
		m_cmdName.setSelectedItem(cmdName == null ? "" : cmdName);

		String workDirName = settings.getString("workDirName", null);
		m_workDirName.setText(workDirName == null ? "" : workDirName);

		String arguments = settings.getString("arguments", null);
		m_arguments.setText(arguments == null ? "" : arguments);

		String outFormat1 = settings.getString("output1_format", null);
		m_outFormat1.setSelectedItem(outFormat1 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : outFormat1);

		String outFormat2 = settings.getString("output2_format", null);
		m_outFormat2.setSelectedItem(outFormat2 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : outFormat2);

		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		m_column.saveSettingsTo(settings);
		settings.addString("input_format", m_inFormat.getSelectedItem().toString());
		// Reads the editor text to match how the tool Browse button reads the current path.
		settings.addString("cmd_name", m_cmdName.getEditor().getItem().toString());
		settings.addString("workDirName", m_workDirName.getText().trim());
		settings.addString("arguments", m_arguments.getText().trim());
		settings.addString("output1_format", m_outFormat1.getSelectedItem().toString());
		settings.addString("output2_format", m_outFormat2.getSelectedItem().toString());

		// Output options are saved last, after all keys of the Options tab.
		m_outputOptionsPanel.saveSettingsTo(settings);
	}

}
