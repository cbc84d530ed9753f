/*
 * Builds the two-tab settings dialog for a node that runs an external executable. It has an
 * editable tool-path combo that carries a history, a working-directory field, an argument string,
 * two output-format combos filled from the model's IMP_FORMATS keys, and a shared
 * OutputOptionsPanel. Both Browse buttons use a local Swing chooser when a node container exists;
 * otherwise they use the highest-priority compatible FileSystemBrowser. loadSettingsFrom rebuilds
 * the history from CMD_HISTORY and restores the stored values with defaults. saveSettingsTo writes
 * the same keys back, so any renamed key must change in both methods.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool02;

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

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeDialog</code> for the "JChemExternalTool02" Node.
 */
final class JChemExternalTool02NodeDialog extends MarvinNodeDialogPane {
	/**
	 * Editable combo. The path is always read from its editor text rather than the selected item,
	 * so a typed but uncommitted path still counts.
	 */
	private final JComboBox m_cmdName;
	private final JButton m_cmdBrowse;
	private final JTextField m_workDirName;
	private final JButton m_dirBrowse;
	private final JTextField m_arguments;
	/**
	 * The format combos are not editable, so setSelectedItem with a string that is not one of the
	 * IMP_FORMATS keys leaves the selection unchanged.
	 */
	private final JComboBox m_outFormat1;
	private final JComboBox m_outFormat2;
	private final OutputOptionsPanel m_outputOptionsPanel;

	/**
	 * New dialog pane for configuring the node. The dialog created here will show
	 * up when double clicking on the node in the flow.
	 */
	JChemExternalTool02NodeDialog() {
		super();
		m_cmdName = new JComboBox();
		m_cmdBrowse = new JButton("Browse...");
		m_workDirName = new JTextField("");
		m_dirBrowse = new JButton("Browse...");
		m_arguments = new JTextField("");
		m_outFormat1 = new JComboBox(JChemExternalTool02NodeModel.IMP_FORMATS.keySet().toArray());
		m_outFormat2 = new JComboBox(JChemExternalTool02NodeModel.IMP_FORMATS.keySet().toArray());

		JPanel panel = new JPanel();
		// Axis 1 is BoxLayout.Y_AXIS, which stacks the tool sub-panel above the output sub-panel.
		panel.setLayout(new BoxLayout(panel, 1));

		m_cmdBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current editor text seeds the starting folder of whichever chooser opens.
				String selectedFile = m_cmdName.getEditor().getItem().toString();

				// With a node container, use a local Swing chooser. Without one, use the
				// compatible FileSystemBrowser with the highest priority value; if none is
				// compatible, throw IllegalStateException.
				if (NodeContext.getContext().getNodeContainer() != null) {
					// Overriding approveSelection keeps the chooser open and shows an error while
					// the chosen file is not executable.
					final JFileChooser chooser = new JFileChooser() {
						private static final long serialVersionUID = 3405049535479746106L;

						@Override
						public void approveSelection() {
							File f = getSelectedFile();
							if (!f.canExecute()) {
								// Message type 0 is JOptionPane.ERROR_MESSAGE.
								JOptionPane.showMessageDialog(this.getTopLevelAncestor(), "Can not execute selected file.", "Error", 0);
							} else {
								super.approveSelection();
							}
						}
					};
					// JFileChooser uses the parent folder when given a non-directory, so the
					// chooser opens beside the current tool. Any failure to resolve the path is
					// swallowed, and the chooser then opens in its default folder.
					if ((selectedFile != null) && (selectedFile.length() > 0)) {
						try {
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (InvalidPathException e2) {
						} catch (MalformedURLException e2) {
						} catch (IOException e1) {
						} catch (URISyntaxException e1) {
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing before adding moves the chosen path to the end of the list
						// instead of duplicating it.
						m_cmdName.removeItem(newFile);
						m_cmdName.addItem(newFile);
						m_cmdName.setSelectedItem(newFile);
					}
				} else {
					// The comparator sorts by descending priority, so findFirst picks the highest
					// one. For example, priorities 10 and 50 order as 50, 10.
					FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					String[] suffixes = { "" };
					String newFile = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(), null, selectedFile, suffixes);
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
				// The text is trimmed here, matching the trimmed value that saveSettingsTo stores.
				String selectedDir = m_workDirName.getText().trim();

				if (NodeContext.getContext().getNodeContainer() != null) {
					JFileChooser chooser = new JFileChooser();
					if ((selectedDir != null) && (selectedDir.length() > 0)) {
						try {
							URL url = FileUtil.toURL(selectedDir);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								// The parent of the current work directory is used, so the chooser
								// opens one level up, showing the current folder as a selectable
								// entry. For example, /data/run opens in /data.
								chooser.setCurrentDirectory(localPath.toFile().getParentFile());
							}
						} catch (InvalidPathException e2) {
						} catch (MalformedURLException e2) {
						} catch (IOException e1) {
						} catch (URISyntaxException e1) {
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					// Directory-only mode makes the approved selection a folder, not a file.
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String newDir = chooser.getSelectedFile().getAbsolutePath();
						m_workDirName.setText(newDir);
					}
				} else {
					FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
					String[] suffixes = { "" };
					String newDir = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.DIRECTORIES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(), null, selectedDir, suffixes);
					if (newDir != null) {
						m_workDirName.setText(newDir);
					}
				}
			}
		});

		// Rows 0 to 2 each hold a label, a field and, for the first two rows, a Browse button.
		// Anchor 17 is WEST, fill 2 is HORIZONTAL and fill 0 is NONE. Only the field column gets
		// weightx 1, so it takes all extra width.
		JPanel cmdPanel = SwingUtil.createSubPanel("External tool");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		cmdPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		addLabel(cmdPanel, "Tool location ", gridbag, c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = 17;

		m_cmdName.setRenderer(new ConvenientComboBoxRenderer());
		m_cmdName.setEditable(true);
		m_cmdName.setPreferredSize(new Dimension(350, 20));
		m_cmdName.setMinimumSize(new Dimension(350, 20));

		addComponent(cmdPanel, m_cmdName, gridbag, c);

		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;

		m_cmdBrowse.setPreferredSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));
		m_cmdBrowse.setMinimumSize(new Dimension(80, m_cmdBrowse.getPreferredSize().height));

		addComponent(cmdPanel, m_cmdBrowse, gridbag, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		addLabel(cmdPanel, "Work directory ", gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = 17;

		m_workDirName.setPreferredSize(new Dimension(350, 20));
		m_workDirName.setMinimumSize(new Dimension(350, 20));

		addComponent(cmdPanel, m_workDirName, gridbag, c);

		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 0.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;

		m_dirBrowse.setPreferredSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));
		m_dirBrowse.setMinimumSize(new Dimension(80, m_dirBrowse.getPreferredSize().height));

		addComponent(cmdPanel, m_dirBrowse, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		addLabel(cmdPanel, "Tool arguments ", gridbag, c);

		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = 17;
		// gridwidth 0 is REMAINDER, so the arguments field also spans the button column. The next
		// row sets the same value again.
		c.gridwidth = 0;

		m_arguments.setPreferredSize(new Dimension(450, 20));
		m_arguments.setMinimumSize(new Dimension(450, 20));

		addComponent(cmdPanel, m_arguments, gridbag, c);

		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		c.gridwidth = 0;
		// The hint only informs the user; the dialog does not check the arguments for these
		// placeholders.
		addLabel(cmdPanel, "(The string '%output_1%' for specifying the output 1 file, the string '%output_2%' for specifying the output 2 file.)", gridbag, c);
		panel.add(cmdPanel);

		JPanel outputPanel = SwingUtil.createSubPanel("Output file");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		JPanel outFormat1Panel = new JPanel();
		JLabel outputIfLabel = new JLabel("Output 1 format ");
		outFormat1Panel.add(outputIfLabel);
		outFormat1Panel.add(m_outFormat1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		// Anchor 18 is NORTHWEST, which pins each format row to the top-left.
		c.anchor = 18;
		c.gridwidth = 0;
		addComponent(outputPanel, outFormat1Panel, gridbag, c);

		JPanel outFormat2Panel = new JPanel();
		JLabel outputIfLabel2 = new JLabel("Output 2 format ");
		outFormat2Panel.add(outputIfLabel2);
		outFormat2Panel.add(m_outFormat2);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 18;
		c.gridwidth = 0;
		addComponent(outputPanel, outFormat2Panel, gridbag, c);
		panel.add(outputPanel);

		addTab("Options", panel);
		// OutputOptionsPanel gets its own tab and reads and writes its own keys through the same
		// settings object.
		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	// --- protected methods ---

	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		// The combo is cleared first so that repeated dialog opens do not stack duplicate history
		// entries.
		m_cmdName.removeAllItems();
		for (String cmdName : JChemExternalTool02NodeModel.CMD_HISTORY.getHistory()) {
			m_cmdName.addItem(cmdName);
		}
		String cmdName = settings.getString("cmd_name", null);
		// Because the combo is editable, a stored path that is not in the history still shows. A
		// missing value shows as an empty string.
		m_cmdName.setSelectedItem(cmdName == null ? "" : cmdName);

		String workDirName = settings.getString("workDirName", null);
		m_workDirName.setText(workDirName == null ? "" : workDirName);

		String arguments = settings.getString("arguments", null);
		m_arguments.setText(arguments == null ? "" : arguments);

		String outFormat1 = settings.getString("output1_format", null);
		// A missing format falls back to the description of the "mrv" format. It only selects if
		// that description is one of the combo's keys.
		m_outFormat1.setSelectedItem(outFormat1 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : outFormat1);

		String outFormat2 = settings.getString("output2_format", null);
		m_outFormat2.setSelectedItem(outFormat2 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : outFormat2);

		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// The tool path is stored untrimmed, unlike the work directory and arguments below.
		settings.addString("cmd_name", m_cmdName.getEditor().getItem().toString());
		settings.addString("workDirName", m_workDirName.getText().trim());
		settings.addString("arguments", m_arguments.getText().trim());
		settings.addString("output1_format", m_outFormat1.getSelectedItem().toString());
		settings.addString("output2_format", m_outFormat2.getSelectedItem().toString());

		// Called last so the options panel adds its keys to the same settings object after the
		// fields above.
		m_outputOptionsPanel.saveSettingsTo(settings);
	}
}
