/*
 * Builds the settings dialog for the fragmenter node: a configuration file combo with a browse
 * button, two numeric limits, two checkboxes, three attachment-point radio buttons and a structure
 * column selector, all in one "Options" tab. loadSettingsFrom first refills the file combo from
 * the example list and the file history, then fills every widget from the stored settings.
 * saveSettingsTo writes the widgets back under the same keys. A blank limit field saves as -1, and
 * any negative stored limit loads as a blank field.
 */
package jp.co.selnevio.cheminfo.jchem.fragmenter;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;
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

final class FragmenterNodeDialog extends MarvinNodeDialogPane {
	/**
	 * Editable combo; saveSettingsTo and the browse listener read its editor text, so a typed path
	 * counts even if it never became a list item.
	 */
	private final JComboBox                            m_fileName;
	private final JButton                              m_browse;
	/**
	 * Parsed as an int in saveSettingsTo; a blank field stands for -1.
	 */
	private final JTextField                           m_maxfragmentcount;
	private final JTextField                           m_maxsetcount;
	private final JCheckBox                            m_extensive;
	private final JCheckBox                            m_dataInLabel;
	/**
	 * The buttons' action commands ("none", "atom", "alar") are the values stored under
	 * attachmentPointType.
	 */
	private final ButtonGroup                          m_attachmentPointType;
	private final DialogComponentColumnNameSelection   m_column;
	
	FragmenterNodeDialog() {
		m_fileName = new JComboBox();
		m_browse = new JButton("Browse...");
		m_maxfragmentcount = new JTextField("");
		m_maxsetcount = new JTextField("");
		m_extensive = new JCheckBox("Include extendable cut sets");
		m_dataInLabel = new JCheckBox("Set fragment cut data in atom labels");
		m_attachmentPointType = new ButtonGroup();
		
		// Loaded and saved through its own settings methods, called last in loadSettingsFrom and
		// saveSettingsTo.
		m_column = StructureColumnUtil.createStructureColumnNameSelection(FragmenterNodeModel.createStructureColumnModel(), 0);
		
		final JPanel panel = new JPanel();
		// Axis 1 is BoxLayout.Y_AXIS, so the three sub-panels stack top to bottom in the order
		// they are added.
		panel.setLayout(new BoxLayout(panel, 1));
		
		m_browse.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Uses the editor text so that a path typed but not yet committed still sets
					// the chooser's starting point.
					String selectedFile = m_fileName.getEditor().getItem().toString();
					
					// With a node container in the current context a local file chooser is shown;
					// otherwise the highest-priority-value compatible FileSystemBrowser is used.
					if (NodeContext.getContext().getNodeContainer() != null) {
						final AlchemistFileChooser chooser = new AlchemistFileChooser();
						// Only a non-empty path is resolved; if it cannot become a URL or a local
						// path, the caught exceptions are ignored and the chooser opens in its
						// default directory.
						if ((selectedFile != null) && (selectedFile.length() > 0)) {
							try {
								URL url = FileUtil.toURL(selectedFile);
								Path localPath = FileUtil.resolveToPath(url);
								if (localPath != null) {
									// If the path names a file rather than a directory,
									// JFileChooser opens in its parent directory.
									chooser.setCurrentDirectory(localPath.toFile());
								}
							}
							catch (InvalidPathException | MalformedURLException ex) {}
							catch (IOException | URISyntaxException ex) {}
						}
						chooser.setDialogType(JFileChooser.OPEN_DIALOG);
						
						FileNameExtensionFilter filter = new FileNameExtensionFilter("xml",
								"Configuration file");
						
						// With the accept-all filter off, the xml filter is the only one offered.
						chooser.setAcceptAllFileFilterUsed(false);
						chooser.setFileFilter(filter);
						
						int returnVal = chooser.showOpenDialog(panel.getParent());
						// Cancel leaves the combo unchanged.
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							final String newFile = chooser.getSelectedFile().getAbsolutePath();
							// Removing before adding moves an existing entry to the end instead of
							// duplicating it: with [a, b, c], choosing b gives [a, c, b] with b
							// selected.
							m_fileName.removeItem(newFile);
							m_fileName.addItem(newFile);
							m_fileName.setSelectedItem(newFile);
						}
					} else {
						// Compatible browsers are sorted by descending priority (b2 - b1), so with
						// priorities 1 and 5 the one with 5 is used; if none is compatible, the
						// IllegalStateException propagates out of the listener.
						@SuppressWarnings("unchecked")
						FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
								.filter(b -> b.isCompatible()).sorted((b1, b2) -> b2.getPriority() - b1.getPriority())
								.findFirst().orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
						String[] suffixes = {".xml"};
						
						// The current editor text is passed as the initial selection, and the .xml
						// suffix restricts which files are shown.
						final String newFile = browser.openDialogAndGetSelectedFileName(
								FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
								FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.OPEN_DIALOG), panel.getParent(),
								null, selectedFile, suffixes);
						// null when the dialog was cancelled
						if (newFile != null) {
							m_fileName.removeItem(newFile);
							m_fileName.addItem(newFile);
							m_fileName.setSelectedItem(newFile);
						}
					}
				}
			});
		// The action commands, not the labels, are what is saved and matched when loading.
		JRadioButton none = new JRadioButton("No marker atoms");
		none.setActionCommand("none");
		JRadioButton atom = new JRadioButton("Denoted by any-atom markers");
		atom.setActionCommand("atom");
		JRadioButton alar = new JRadioButton("Denoted by Al and Ar atom markers");
		alar.setActionCommand("alar");
		
		m_attachmentPointType.add(none);
		m_attachmentPointType.add(atom);
		m_attachmentPointType.add(alar);
		
		final JPanel filePanel = SwingUtil.createSubPanel("Configuration file location");
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		filePanel.setLayout(gridbag);
		
		c.insets = new Insets(1, 1, 1, 1);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		// Fill 2 is HORIZONTAL and anchor 17 is WEST, so the combo widens with the dialog and
		// stays left-aligned.
		c.fill = 2;
		c.anchor = 17;
		
		m_fileName.setRenderer(new ConvenientComboBoxRenderer());
		m_fileName.setEditable(true);
		m_fileName.setPreferredSize(new Dimension(300, 20));
		m_fileName.setMinimumSize(new Dimension(300, 20));
		addComponent(filePanel, m_fileName, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 0;
		// A weightx of 0 keeps the button at a fixed width, so all extra width goes to the combo.
		c.weightx = 0.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;

		// The width is fixed at 80, while the height keeps the button's own preferred height.
		m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
		addComponent(filePanel, m_browse, gridbag, c);
		
		panel.add(filePanel);
		
		final JPanel optionsPanel = SwingUtil.createSubPanel("Fragmenter Options");
		
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		
		c.insets = new Insets(1, 1, 1, 1);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		// Labels go in column 0 without weight, and their input fields go in column 1 with weight,
		// so the fields take the extra space.
		addLabel(optionsPanel, "The maximum number of fragments per fragment set ", gridbag, c);
		
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = 17;
		m_maxfragmentcount.setPreferredSize(new Dimension(100, 20));
		m_maxfragmentcount.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_maxfragmentcount, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		addLabel(optionsPanel, "The maximum number of fragment sets per molecule ", gridbag, c);
		
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = 17;
		m_maxsetcount.setPreferredSize(new Dimension(100, 20));
		m_maxsetcount.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_maxsetcount, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		// Gridwidth 0 is REMAINDER, so each checkbox spans the rest of its row.
		c.gridwidth = 0;
		addComponent(optionsPanel, m_extensive, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_dataInLabel, gridbag, c);
		
		// Resets the gridwidth to 1; otherwise the label would take the whole row and push the
		// radio buttons below it.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = 17;
		addLabel(optionsPanel, "Fragment attachment points ", gridbag, c);
		
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		// The three radio buttons stack in column 1 on rows 4 to 6, with the label only on row 4.
		addComponent(optionsPanel, none, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 5;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		addComponent(optionsPanel, atom, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 6;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		addComponent(optionsPanel, alar, gridbag, c);
		
		panel.add(optionsPanel);
		
		final JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		
		c.insets = new Insets(1, 1, 1, 1);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = 17;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		
		panel.add(columnPanel);
		
		addTab("Options", panel);
	}
	
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Clearing first stops repeated dialog opens from piling up entries; example files come
		// before history entries, and a name in both lists appears twice.
		m_fileName.removeAllItems();
		for (String fileName : FragmenterNodeModel.EXAMPLE_CONFIG_FILES) {
			m_fileName.addItem(fileName);
		}
		for (String fileName : FragmenterNodeModel.FILE_HISTORY.getHistory()) {
			m_fileName.addItem(fileName);
		}
		String fileName = settings.getString("file_name", null);
		// A missing file_name selects the empty string, which leaves the editable combo blank.
		m_fileName.setSelectedItem(fileName == null ? "" : fileName);
		
		int maxfragmentcount = settings.getInt("maxfragmentcount", -1);
		
		// A negative value, such as the default of -1 used when the key is missing, shows as an
		// empty field.
		m_maxfragmentcount.setText(maxfragmentcount < 0 ? "" : Integer.toString(maxfragmentcount));
		
		int maxsetcount = settings.getInt("maxsetcount", -1);
		
		m_maxsetcount.setText(maxsetcount < 0 ? "" : Integer.toString(maxsetcount));
		
		boolean extensive = settings.getBoolean("extensive", false);
		m_extensive.setSelected(extensive);
		
		boolean dataInLabel = settings.getBoolean("dataInLabel", false);
		m_dataInLabel.setSelected(dataInLabel);
		
		String attachmentPointType = settings.getString("attachmentPointType", null);
		// A missing key selects the "none" button.
		setSelectedCommand(m_attachmentPointType, attachmentPointType == null ? "none" : attachmentPointType);
		
		m_column.loadSettingsFrom(settings, specs);
	}
	
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Text that is not an integer, such as "1O", throws a NumberFormatException, which is
		// rethrown as InvalidSettingsException; this stops the save before any later key is
		// written.
		try {
			String maxfragmentcount = m_maxfragmentcount.getText().trim();
			if (maxfragmentcount.length() == 0) {
				settings.addInt("maxfragmentcount", -1);
			} else {
				settings.addInt("maxfragmentcount", Integer.parseInt(maxfragmentcount));
			}
			String maxsetcount = m_maxsetcount.getText().trim();
			if (maxsetcount.length() == 0) {
				settings.addInt("maxsetcount", -1);
			} else {
				settings.addInt("maxsetcount", Integer.parseInt(maxsetcount));
			}
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		// Saves the editor text rather than the selected item, so a hand-typed path is kept.
		settings.addString("file_name", m_fileName.getEditor().getItem().toString());
		settings.addBoolean("extensive", m_extensive.isSelected());
		settings.addBoolean("dataInLabel", m_dataInLabel.isSelected());
		// Stores the action command of the selected button in the group.
		settings.addString("attachmentPointType", getSelectionCommand(m_attachmentPointType));
		
		m_column.saveSettingsTo(settings);
	}
}
