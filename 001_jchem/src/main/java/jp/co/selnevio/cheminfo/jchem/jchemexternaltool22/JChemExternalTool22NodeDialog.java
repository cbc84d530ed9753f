/*
 * Builds the settings dialog for a node that hands two structure columns to an external tool and
 * reads two results back. The "Options" tab holds the two input column selectors and their export
 * formats, the tool path, the work directory, the argument string and two import formats. The
 * "Output options" tab holds an OutputOptionsPanel. loadSettingsFrom fills every widget from
 * string keys and refills the tool combo from the model's command history, and saveSettingsTo
 * writes the same keys back, so a key renamed in one method must be renamed in the other. Both
 * Browse buttons use a Swing chooser when the current node context has a node container, and
 * otherwise use a registered file system browser.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool22;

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

final class JChemExternalTool22NodeDialog extends MarvinNodeDialogPane
{
	/**
	 * Both selectors are built from settings models the node model supplies, and they differ only
	 * in the label and the trailing index (0 here, 1 for the second). Their state is loaded and
	 * saved through their own loadSettingsFrom/saveSettingsTo calls.
	 */
	private final DialogComponentColumnNameSelection m_column1 = StructureColumnUtil
			.createStructureColumnNameSelection(JChemExternalTool22NodeModel.createStructure1ColumnModel(),
					"The structure 1 column", 0);

	private final DialogComponentColumnNameSelection m_column2 = StructureColumnUtil
			.createStructureColumnNameSelection(JChemExternalTool22NodeModel.createStructure2ColumnModel(),
					"The structure 2 column", 1);

	/**
	 * The items are the keys of the model's EXP_FORMATS map, and the selected key string is what
	 * gets saved. Because the combo is not editable, setSelectedItem ignores a value that is not
	 * one of these keys and leaves the current selection in place.
	 */
	private final JComboBox m_inFormat1 = new JComboBox(JChemExternalTool22NodeModel.EXP_FORMATS.keySet().toArray());

	private final JComboBox m_inFormat2 = new JComboBox(JChemExternalTool22NodeModel.EXP_FORMATS.keySet().toArray());

	/**
	 * Editable, so the tool path can be typed freely. Its items come only from the command history
	 * in loadSettingsFrom and from the Browse button.
	 */
	private final JComboBox m_cmdName = new JComboBox();

	private final JButton m_cmdBrowse = new JButton("Browse...");

	private final JTextField m_workDirName = new JTextField("");

	private final JButton m_dirBrowse = new JButton("Browse...");

	private final JTextField m_arguments = new JTextField("");

	private final JComboBox m_outFormat1 = new JComboBox(JChemExternalTool22NodeModel.IMP_FORMATS.keySet().toArray());

	private final JComboBox m_outFormat2 = new JComboBox(JChemExternalTool22NodeModel.IMP_FORMATS.keySet().toArray());

	private final OutputOptionsPanel m_outputOptionsPanel;

	JChemExternalTool22NodeDialog()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, 1));

		m_cmdBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The editor text is read rather than the selected item, so a path typed but not
				// yet committed still seeds the chooser.
				String selectedFile = m_cmdName.getEditor().getItem().toString();
				if (NodeContext.getContext().getNodeContainer() != null)
				{
					JFileChooser chooser = new JFileChooser()
					{
						private static final long serialVersionUID = -6879025403402689304L;

						// Keeps the chooser open with an error message (type 0 is ERROR_MESSAGE)
						// when the chosen file is not executable. Only an executable file closes
						// the dialog with APPROVE_OPTION.
						public void approveSelection()
						{
							File f = getSelectedFile();
							if (!f.canExecute())
							{
								JOptionPane.showMessageDialog(getTopLevelAncestor(),
										"Can not execute selected file.", "Error", 0);
							}
							else
							{
								super.approveSelection();
							}
						}
					};
					// Only a non-empty path seeds the start folder. Any conversion failure is
					// swallowed, so the chooser opens at its default location. When the path is a
					// file, JFileChooser starts in that file's folder.
					if ((selectedFile != null) && (selectedFile.length() > 0))
					{
						try
						{
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null)
								chooser.setCurrentDirectory(localPath.toFile());
						}
						catch (InvalidPathException | MalformedURLException e1) {}catch (IOException | URISyntaxException e1)
						{}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						String newFile = chooser.getSelectedFile().getAbsolutePath();
						// Removing the path before adding it keeps the list free of duplicates and
						// moves the chosen path to the end. For example, items [a, b] with a
						// chosen become [b, a], with a selected.
						m_cmdName.removeItem(newFile);
						m_cmdName.addItem(newFile);
						m_cmdName.setSelectedItem(newFile);
					}
				}
				else
				{
					// Picks the compatible browser with the highest priority value. If none is
					// compatible, an IllegalStateException reaches the button handler.
					FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension
							.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst()
							.orElseThrow(() -> new IllegalStateException(
									"No applicable file system browser available"));

					String[] suffixes = {""};
					String newFile = browser.openDialogAndGetSelectedFileName(
							FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
							FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(), null,
							selectedFile, suffixes);
					// A null result means nothing was chosen, so the combo is left unchanged.
					if (newFile != null)
					{
						m_cmdName.removeItem(newFile);
						m_cmdName.addItem(newFile);
						m_cmdName.setSelectedItem(newFile);
					}
				}
			}
		});
		m_dirBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String selectedDir = m_workDirName.getText().trim();
				if (NodeContext.getContext().getNodeContainer() != null)
				{
					JFileChooser chooser = new JFileChooser();
					if ((selectedDir != null) && (selectedDir.length() > 0))
					{
						try
						{
							URL url = FileUtil.toURL(selectedDir);
							Path localPath = FileUtil.resolveToPath(url);
							// The chooser starts in the parent of the current work directory, so
							// that directory appears as an entry. For a root path getParentFile
							// gives null, and the chooser then falls back to its default
							// directory.
							if (localPath != null)
								chooser.setCurrentDirectory(localPath.toFile().getParentFile());
						}
						catch (InvalidPathException | MalformedURLException e1) {}catch (IOException | URISyntaxException e1)
						{}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					// Only directories can be approved, unlike the tool chooser, which takes
					// executable files.
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						String newDir = chooser.getSelectedFile().getAbsolutePath();
						m_workDirName.setText(newDir);
					}
				}
				else
				{
					FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension
							.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst()
							.orElseThrow(() -> new IllegalStateException(
									"No applicable file system browser available"));

					String[] suffixes = {""};
					String newDir = browser.openDialogAndGetSelectedFileName(
							FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.DIRECTORIES_ONLY),
							FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(), null,
							selectedDir, suffixes);
					if (newDir != null)
						m_workDirName.setText(newDir);
				}
			}
		});
		// Each sub-panel uses a GridBagLayout with one constraints object reused for every child,
		// so every field is set again before each addComponent call. Here 0 for gridwidth is
		// REMAINDER, anchor 17 is WEST, 18 is NORTHWEST, and fill 0 and 2 are NONE and HORIZONTAL.
		JPanel inputPanel = SwingUtil.createSubPanel("Input file");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		c.gridwidth = 0;
		addComponent(inputPanel, m_column1.getComponentPanel(), gridbag, c);

		JPanel inFormat1Panel = new JPanel();
		inFormat1Panel.add(new JLabel("Input 1 format "));
		inFormat1Panel.add(m_inFormat1);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 18;
		c.gridwidth = 0;
		addComponent(inputPanel, inFormat1Panel, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		c.gridwidth = 0;
		addComponent(inputPanel, m_column2.getComponentPanel(), gridbag, c);

		JPanel inFormat2Panel = new JPanel();
		inFormat2Panel.add(new JLabel("Input 2 format "));
		inFormat2Panel.add(m_inFormat2);

		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 18;
		c.gridwidth = 0;
		addComponent(inputPanel, inFormat2Panel, gridbag, c);
		panel.add(inputPanel);

		JPanel cmdPanel = SwingUtil.createSubPanel("External tool");
		gridbag = new GridBagLayout();
		// A fresh constraints object keeps the REMAINDER gridwidth set in the input panel from
		// carrying into this three-column grid of label, field and button.
		c = new GridBagConstraints();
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
		// Fixes the width at 80 while keeping the button's own preferred height. Both buttons get
		// the same width so they line up.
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
		// REMAINDER lets the arguments field span the button column as well, which is why it is
		// wider than the two fields above it.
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
		// The label is only text. Nothing in this dialog checks the argument string for these
		// tokens.
		addLabel(cmdPanel,
				"(The string '%input_1%' for specifying the input 1 file, the string '%input_2%' for specifying the input 2 file.)",
				gridbag, c);

		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		c.gridwidth = 0;
		addLabel(cmdPanel,
				"(The string '%output_1%' for specifying the output 1 file, the string '%output_2%' for specifying the output 2 file.)",
				gridbag, c);
		panel.add(cmdPanel);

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
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 18;
		c.gridwidth = 0;
		addComponent(outputPanel, outFormat1Panel, gridbag, c);

		JPanel outFormat2Panel = new JPanel();
		outFormat2Panel.add(new JLabel("Output 2 format "));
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
		// Added as a second tab, and its settings load and save after everything on the Options
		// tab.
		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
	{
		m_column1.loadSettingsFrom(settings, specs);
		// A missing key gives null, which falls back to the description of the "mrv" format. That
		// fallback is selected only if it matches one of the EXP_FORMATS keys.
		String inFormat1 = settings.getString("input1_format", null);
		m_inFormat1.setSelectedItem(inFormat1 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : inFormat1);

		m_column2.loadSettingsFrom(settings, specs);
		String inFormat2 = settings.getString("input2_format", null);
		m_inFormat2.setSelectedItem(inFormat2 == null ? MFileFormatUtil.getFormat("mrv").getDescription() : inFormat2);

		// Clearing first stops the history from piling up again each time the dialog is opened.
		m_cmdName.removeAllItems();
		String[] history;
		int i;
		int length = (history = JChemExternalTool22NodeModel.CMD_HISTORY.getHistory()).length;
		for (i = 0; i < length;)
		{
			String cmdName = history[i];
			m_cmdName.addItem(cmdName);
			i++;
		}
		String cmdName = settings.getString("cmd_name", null);
		// Because the combo is editable, this shows the stored path even when it is not in the
		// history. A missing key shows an empty field.
		m_cmdName.setSelectedItem(cmdName == null ? "" : cmdName);

		String workDirName = settings.getString("workDirName", null);
		m_workDirName.setText(workDirName == null ? "" : workDirName);

		String arguments = settings.getString("arguments", null);
		m_arguments.setText(arguments == null ? "" : arguments);

		String outFormat1 = settings.getString("output1_format", null);
		// Same fallback as the inputs, checked here against the IMP_FORMATS keys.
		m_outFormat1.setSelectedItem(outFormat1 == null ? MFileFormatUtil.getFormat("mrv").getDescription()
				: outFormat1);

		String outFormat2 = settings.getString("output2_format", null);
		m_outFormat2.setSelectedItem(outFormat2 == null ? MFileFormatUtil.getFormat("mrv").getDescription()
				: outFormat2);

		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	/**
	 * Writes the same keys that loadSettingsFrom reads.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
	{
		m_column1.saveSettingsTo(settings);

		settings.addString("input1_format", m_inFormat1.getSelectedItem().toString());

		m_column2.saveSettingsTo(settings);

		settings.addString("input2_format", m_inFormat2.getSelectedItem().toString());

		// The tool path comes from the editor text, so a typed path is saved without Enter being
		// pressed. Unlike the work directory and the arguments below, it is saved without
		// trimming.
		settings.addString("cmd_name", m_cmdName.getEditor().getItem().toString());

		settings.addString("workDirName", m_workDirName.getText().trim());

		settings.addString("arguments", m_arguments.getText().trim());

		settings.addString("output1_format", m_outFormat1.getSelectedItem().toString());

		settings.addString("output2_format", m_outFormat2.getSelectedItem().toString());

		m_outputOptionsPanel.saveSettingsTo(settings);
	}
}
