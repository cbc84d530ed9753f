/*
 * Builds the settings dialog for a node that runs an external tool on two structure columns and
 * reads back its output. The constructor lays out three stacked sub-panels on an "Options" tab
 * (input columns and formats, tool location with work directory and arguments, output format) and
 * adds a second tab of output options. Two browse buttons fill the tool and directory fields,
 * using a Swing chooser when a node container is present and an extension-supplied file system
 * browser otherwise. loadSettingsFrom and saveSettingsTo move each widget's value to and from the
 * node settings under fixed keys, which must match between the two methods.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool21;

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
 * <code>NodeDialog</code> for the "JChemExternalTool21" Node.
 *
 * @category JChem External 
 */
final class JChemExternalTool21NodeDialog extends MarvinNodeDialogPane {
	/**
	 * Each column selector wraps a settings model built by the node model and loads and saves
	 * itself through that model, not through the string keys used below.
	 */
	private final DialogComponentColumnNameSelection m_column1 = StructureColumnUtil.createStructureColumnNameSelection(JChemExternalTool21NodeModel.createStructure1ColumnModel(), "The structure 1 column", 0);
	private final DialogComponentColumnNameSelection m_column2 = StructureColumnUtil.createStructureColumnNameSelection(JChemExternalTool21NodeModel.createStructure2ColumnModel(), "The structure 2 column", 1);
	/**
	 * Holds the keys of EXP_FORMATS, and the chosen key string is what gets saved as
	 * "input1_format". Because the combo is not editable, loading a value that is not one of these
	 * keys leaves the current selection unchanged.
	 */
	private final JComboBox m_inFormat1 = new JComboBox(JChemExternalTool21NodeModel.EXP_FORMATS.keySet().toArray());
	private final JComboBox m_inFormat2 = new JComboBox(JChemExternalTool21NodeModel.EXP_FORMATS.keySet().toArray());
	/**
	 * Editable and starts empty; loadSettingsFrom fills it from the command history, and the saved
	 * value is taken from the editor text, so a typed path counts even if it is not in the list.
	 */
	private final JComboBox m_cmdName = new JComboBox();
	private final JButton m_cmdBrowse = new JButton("Browse...");
	private final JTextField m_workDirName = new JTextField("");
	private final JButton m_dirBrowse = new JButton("Browse...");
	private final JTextField m_arguments = new JTextField("");
	private final JComboBox m_outFormat = new JComboBox(JChemExternalTool21NodeModel.IMP_FORMATS.keySet().toArray());
	/**
	 * Assigned in the constructor after the "Options" tab is built, so it becomes the second tab.
	 */
	private final OutputOptionsPanel m_outputOptionsPanel;

	/**
	 * New dialog pane for configuring the node. The dialog created here will
	 * show up when double clicking on the node in the workflow repository.
	 */
	@SuppressWarnings("unchecked")
	JChemExternalTool21NodeDialog() {

		// Vertical stack for the input, external tool and output sub-panels, which appear top to
		// bottom in the order they are added.
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// ------------------------
		//      Action Listener
		// ------------------------

		//  for command_location button 
		m_cmdBrowse.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				// Reads the editor text rather than the selected item, so a path the user typed
				// but never committed still seeds the chooser.
				final String selectedFile = m_cmdName.getEditor().getItem().toString();
				// With a node container, a local JFileChooser is used; otherwise the choice goes
				// through the highest-priority compatible FileSystemBrowser.
				if (NodeContext.getContext().getNodeContainer() != null) {
					final JFileChooser chooser = new JFileChooser() {

						private static final long serialVersionUID = 1624654908332908320L;

						@Override
						public void approveSelection() {
							final File f = getSelectedFile();
							// Refuses a file the JVM cannot execute and returns without calling
							// super, so the chooser stays open for another pick.
							if (!f.canExecute()) {
								JOptionPane.showMessageDialog(getTopLevelAncestor(), "Can not execute selected file.", "Error", JOptionPane.ERROR_MESSAGE);
								return;
							}
							super.approveSelection();
						}
					};
					// Tries to open the chooser near the current tool path; any conversion error
					// is swallowed and the chooser opens in its default directory. Since the path
					// names a file, JFileChooser moves up to its parent directory.
					if (selectedFile != null && selectedFile.length() > 0) {
						try {
							final URL url = FileUtil.toURL(selectedFile);
							final Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (final InvalidPathException ipe) {
						} catch (final MalformedURLException mue) {
						} catch (final IOException ioe) {
						} catch (final URISyntaxException urise) {
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					final int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						final String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing before adding keeps each path in the list once, moving a
						// re-chosen path to the end before it is selected.
						m_cmdName.removeItem(newFile);
						m_cmdName.addItem(newFile);
						m_cmdName.setSelectedItem(newFile);
					}
				} else {
					// Among compatible browsers, the one with the highest priority value wins. If
					// none is compatible, an IllegalStateException leaves the listener.
					final FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					final String[] suffixes = {""};
					final String newFile = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(), null, selectedFile, suffixes);
					// Only a non-null result from the browser replaces the current tool path.
					if (newFile != null) {
						m_cmdName.removeItem(newFile);
						m_cmdName.addItem(newFile);
						m_cmdName.setSelectedItem(newFile);
					}
				}
			}
		});

		//  for work directory button 
		m_dirBrowse.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				// The text is trimmed here and again on save, so leading or trailing spaces never
				// reach the chooser or the settings.
				final String selectedDir = m_workDirName.getText().trim();
				if (NodeContext.getContext().getNodeContainer() != null) {
					final JFileChooser chooser = new JFileChooser();
					if (selectedDir != null && selectedDir.length() > 0) {
						try {
							final URL url = FileUtil.toURL(selectedDir);
							final Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								// Opens in the parent of the current work directory, so that
								// directory is shown as an entry to pick. For a path with no
								// parent this passes null, and JFileChooser then falls back to the
								// user's default directory.
								chooser.setCurrentDirectory(localPath.toFile().getParentFile());
							}
						} catch (final InvalidPathException ipe) {
						} catch (final MalformedURLException mue) {
						} catch (final IOException ioe) {
						} catch (final URISyntaxException urise) {
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					// Only directories can be chosen; unlike the tool chooser, there is no
					// executability check.
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					final int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						final String newDir = chooser.getSelectedFile().getAbsolutePath();
						m_workDirName.setText(newDir);
					}
				} else {
					// Picks the browser the same way as the tool button, and throws the same
					// exception when none is compatible.
					final FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					final String[] suffixes = {""};
					final String newDir = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.DIRECTORIES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(),
							null, selectedDir, suffixes);
					if (newDir != null) {
						m_workDirName.setText(newDir);
					}
				}
			}
		});

		// ------------------------
		//       Input File
		// ------------------------
		final JPanel inputPanel = SwingUtil.createSubPanel("Input file");
		// One constraints object is reused for every cell, so each block resets all fields it
		// depends on; a value left over from the previous block would otherwise carry into the
		// next. In this panel every row uses REMAINDER width, so each component sits alone in its
		// row.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		//  input structure 1
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_column1.getComponentPanel(), gridbag, c);
		//  input format 1 
		final JPanel inFormat1Panel = new JPanel();
		inFormat1Panel.add(new JLabel("Input 1 format "));
		inFormat1Panel.add(m_inFormat1);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, inFormat1Panel, gridbag, c);
		//  input structure 2
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_column2.getComponentPanel(), gridbag, c);
		//  input format 2 
		final JPanel inFormat2Panel = new JPanel();
		inFormat2Panel.add(new JLabel("Input 2 format "));
		inFormat2Panel.add(m_inFormat2);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, inFormat2Panel, gridbag, c);
		panel.add(inputPanel);

		// ---------------------------
		//      External Command
		// ---------------------------
		final JPanel cmdPanel = SwingUtil.createSubPanel("External tool");
		// A fresh layout and constraints object resets gridwidth to 1, which the label, field and
		// button columns of the first three rows rely on.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		cmdPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		//  command_location label
		c.gridx = 0;
		c.gridy = 0;
		// Labels and buttons take zero horizontal weight, so any extra width goes entirely to the
		// middle column's fields.
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Tool location ", gridbag, c);
		//  command_location combo box 
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_cmdName.setRenderer(new ConvenientComboBoxRenderer());
		m_cmdName.setEditable(true);
		// A fixed 350×20 preferred and minimum size keeps the editable combo from collapsing when
		// the panel is narrow.
		m_cmdName.setPreferredSize(new Dimension(350, 20));
		m_cmdName.setMinimumSize(new Dimension(350, 20));
		addComponent(cmdPanel, m_cmdName, gridbag, c);
		//  command_location button 
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Fixes the button width at 80 while keeping its native height, so both browse buttons
		// line up.
		m_cmdBrowse.setPreferredSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));
		m_cmdBrowse.setMinimumSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));
		addComponent(cmdPanel, m_cmdBrowse, gridbag, c);
		//  Work Directory label
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Work directory ", gridbag, c);
		//  Work Directory text field 
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_workDirName.setPreferredSize(new Dimension(350, 20));
		m_workDirName.setMinimumSize(new Dimension(350, 20));
		addComponent(cmdPanel, m_workDirName, gridbag, c);
		//  Work Directory button 
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_dirBrowse.setPreferredSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));
		m_dirBrowse.setMinimumSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));
		addComponent(cmdPanel, m_dirBrowse, gridbag, c);
		//  arguments label 
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(cmdPanel, "Tool arguments ", gridbag, c);
		//  arguments text field 
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// The arguments field spans to the end of the row, over the button column, which is why it
		// is sized wider (450) than the path fields.
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_arguments.setPreferredSize(new Dimension(450, 20));
		m_arguments.setMinimumSize(new Dimension(450, 20));
		addComponent(cmdPanel, m_arguments, gridbag, c);
		//  sample label
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addLabel(cmdPanel, "(The string '%input_1%' for specifying the input 1 file, the string '%input_2%' for specifying the input 2 file.)", gridbag, c);
		//  sample label 
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addLabel(cmdPanel, "(The string '%output_1%' for specifying the output file.)", gridbag, c);
		panel.add(cmdPanel);

		// ---------------------------
		//      Output File Panel
		// ---------------------------
		final JPanel outputPanel = SwingUtil.createSubPanel("Output file");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		//  output format
		final JPanel outFormatPanel = new JPanel();
		outFormatPanel.add(new JLabel("Output format "));
		outFormatPanel.add(m_outFormat);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(outputPanel, outFormatPanel, gridbag, c);
		panel.add(outputPanel);

		// Tab order: options first, output options second.
		addTab("Options", panel);

		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		m_column1.loadSettingsFrom(settings, specs);
		final String inFormat1 = settings.getString("input1_format", null);
		m_inFormat1.setSelectedItem(inFormat1 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : inFormat1);
		m_column2.loadSettingsFrom(settings, specs);
		final String inFormat2 = settings.getString("input2_format", null);
		m_inFormat2.setSelectedItem(inFormat2 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : inFormat2);
		// Clearing first keeps the history entries from piling up again each time the dialog is
		// reopened.
		m_cmdName.removeAllItems();
		for (final String cmdName : JChemExternalTool21NodeModel.CMD_HISTORY.getHistory()) {
			m_cmdName.addItem(cmdName);
		}
		final String cmdName = settings.getString("cmd_name", null);
		// On this editable combo, selecting a name that is not in the history still puts it in the
		// editor, so a saved command appears even if it is no longer in the history.
		m_cmdName.setSelectedItem(cmdName == null ? "" : cmdName);
		final String workDirName = settings.getString("workDirName", null);
		m_workDirName.setText(workDirName == null ? "" : workDirName);
		final String arguments = settings.getString("arguments", null);
		m_arguments.setText(arguments == null ? "" : arguments);
		final String outFormat = settings.getString("output_format", null);
		m_outFormat.setSelectedItem(outFormat == null ? MFileFormatUtil.getFormat("mrv").getDescription() : outFormat);
		// The output options panel reads its own keys from the same settings object.
		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Each key written here must match the one read in loadSettingsFrom, or a reopened dialog
		// falls back to defaults.
		m_column1.saveSettingsTo(settings);
		settings.addString("input1_format", m_inFormat1.getSelectedItem().toString());
		m_column2.saveSettingsTo(settings);
		settings.addString("input2_format", m_inFormat2.getSelectedItem().toString());
		// Unlike the work directory and arguments, the tool path is saved untrimmed, exactly as
		// typed in the editor.
		settings.addString("cmd_name", m_cmdName.getEditor().getItem().toString());
		settings.addString("workDirName", m_workDirName.getText().trim());
		settings.addString("arguments", m_arguments.getText().trim());
		settings.addString("output_format", m_outFormat.getSelectedItem().toString());
		m_outputOptionsPanel.saveSettingsTo(settings);
	}
}
