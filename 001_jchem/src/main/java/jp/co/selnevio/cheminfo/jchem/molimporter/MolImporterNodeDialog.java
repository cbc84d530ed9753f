/*
 * Builds the settings dialog for the structure-file importer node and moves its values to and from
 * the node settings. The constructor wires an editable file combo box, a browse button, a
 * flow-variable button and four checkbox/text-field pairs into an "Options" tab, then adds an
 * "Output options" tab. loadSettingsFrom fills the combo from the model's file history before
 * restoring each control, and saveSettingsTo writes the same keys back; both hand the same
 * settings object to OutputOptionsPanel. getSelectedFile and setSelectedFile read and write the
 * combo's editor text, which the flow-variable listeners also use to mirror a variable's value
 * into the dialog.
 */
package jp.co.selnevio.cheminfo.jchem.molimporter;

import chemaxon.alchemist.utils.AlchemistFileChooserForMarvin;
import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.marvin.common.swing.modules.MolFileFilter;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.util.ViewUtils;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

final class MolImporterNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Editable combo of file paths. Its editor text, not the selected list item, is what
	 * getSelectedFile and saveSettingsTo read, so a path typed by hand counts even if it was never
	 * added to the list.
	 */
	private final JComboBox m_fileName = new JComboBox();
	private final JButton m_browse = new JButton("Browse...");

	private final JCheckBox m_checkWholeFile = new JCheckBox(
			"Check whole file for field names in selected file");
	/**
	 * Holds the record count as text; it is parsed as an int only when saving, and it is disabled
	 * while whole-file checking is ticked.
	 */
	private final JTextField m_numberOfRecords = new JTextField("");

	private final JCheckBox m_molName = new JCheckBox("Read the molecule name");
	private final JTextField m_molNameColumnName = new JTextField("");

	private final JCheckBox m_comment = new JCheckBox("Read the comment");
	private final JTextField m_commentColumnName = new JTextField("");

	private final JCheckBox m_addFileName = new JCheckBox(
			"Add the input file name");
	private final JTextField m_fileNameColumnName = new JTextField("");
	
	/**
	 * Built at the end of the constructor, after the Options tab, so it becomes the second tab.
	 */
	private final OutputOptionsPanel m_outputOptionsPanel;

	MolImporterNodeDialog() {

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		m_browse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Read once, before choosing a dialog, so both branches can start from the path
				// currently typed, which may be empty.
				final String selectedFile = m_fileName.getEditor().getItem()
						.toString();
				// a node container is available: use the structure file chooser
				if (NodeContext.getContext().getNodeContainer() != null) {
					final AlchemistFileChooserForMarvin chooser = new AlchemistFileChooserForMarvin(
							true) {
						private static final long serialVersionUID = -9082815480608929667L;

						// Refuses to close on an unreadable file: it shows an error and returns
						// without calling super, so the chooser stays open for another pick.
						@Override
						public void approveSelection() {
							File f = getSelectedFile();
							if (!f.canRead()) {
								JOptionPane.showMessageDialog(
										getTopLevelAncestor(),
										"Can not read selected file.", "Error",
										JOptionPane.ERROR_MESSAGE);
							} else {
								super.approveSelection();
							}
						}
					};

					// The typed path goes through a URL to a local path only to preset the
					// chooser's start folder. Any conversion failure, or a null path for a
					// non-local URL, is ignored and leaves the default folder.
					if (selectedFile != null && selectedFile.length() > 0) {
						try {
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								// JFileChooser uses the parent folder when given a file, so a
								// typed file path opens the chooser in that file's folder.
								chooser.setCurrentDirectory(localPath.toFile());
							}
						} catch (InvalidPathException e1) {
							// do nothing
						} catch (MalformedURLException e1) {
							// do nothing
						} catch (IOException e1) {
							// do nothing, no preselection available
						} catch (URISyntaxException e1) {
							// same as IOException -> do nothing
						}
					}

					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					// The combined structure filter is added first and reselected after the
					// per-format filters, so it is the default view.
					FileFilter allStructureFileFilter = new MolFileFilter(
							"ALL_STRUCTURE_FILES");
					chooser.resetChoosableFileFilters();
					chooser.addChoosableFileFilter(allStructureFileFilter);

					// One extra filter is added for each format this lookup returns; an empty
					// result leaves only the combined filter.
					MFileFormat[] formats = MFileFormatUtil.findFormats(null,
							2L, 258L);
					for (int i = 0; i < formats.length; i++) {
						chooser.addChoosableFileFilter(new MolFileFilter(
								formats[i]));
					}

					chooser.setFileFilter(allStructureFileFilter);
					int returnVal = chooser.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String newFile = chooser.getSelectedFile()
								.getAbsolutePath();
						// Removing before adding keeps each path in the list once and moves it to
						// the end, so picking an already listed file adds no duplicate.
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				} else {
					// no node container: use a registered file system browser
					FileSystemBrowser browser = FileSystemBrowserExtension
							.collectFileSystemBrowsers().stream()
							.filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority()
									- b1.getPriority())
							.findFirst()
							.orElseThrow(() -> new IllegalStateException(
									"No applicable file system browser available"));

					// The browser came from sorting by b2 minus b1, i.e. descending priority, so
					// findFirst took the highest; with none compatible the click ends in
					// IllegalStateException. The current path is passed as the starting selection,
					// with a single empty suffix.
					final String[] suffixes = { "" };
					String newFile = browser
							.openDialogAndGetSelectedFileName(
									FileSystemBrowser.FileSelectionMode
											.fromJFileChooserCode(JFileChooser.FILES_ONLY),
									FileSystemBrowser.DialogType
											.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
									panel.getParent(), null, selectedFile,
									suffixes);
					// Only a non-null name is stored; the list update then matches the chooser
					// branch above.
					if (newFile != null) {
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
			}
		});

		// Ties the "file_name" settings key to a string flow variable; the button lets the user
		// bind one, and the listener below reacts when the binding changes.
		FlowVariableModel fvm = createFlowVariableModel("file_name",
				FlowVariable.Type.STRING);
		FlowVariableModelButton fvmBtn = new FlowVariableModelButton(fvm);
		fvm.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent e) {
				FlowVariableModel model = (FlowVariableModel) e.getSource();
				// While a variable controls the file, the combo and browse button are disabled and
				// the combo shows the variable's value; unbinding re-enables them but keeps the
				// text shown.
				m_fileName.setEnabled(!model.isVariableReplacementEnabled());
				m_browse.setEnabled(!model.isVariableReplacementEnabled());
				if (model.isVariableReplacementEnabled()) {
					model.getVariableValue()
							.ifPresent(fv -> setSelectedFile(
									fv.getStringValue()));
				}
			}
		});
		panel.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(final AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(final AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(final AncestorEvent event) {
				// Each time the panel is shown, the variable's current value may differ from the
				// combo, so it is copied in later on the EDT; a null value or an unchanged path
				// skips the update.
				if (fvm.isVariableReplacementEnabled()
						&& fvm.getVariableValue().isPresent()) {
					String newPath = fvm.getVariableValue().get()
							.getStringValue();
					String oldPath = getSelectedFile();
					if (newPath != null && !newPath.equals(oldPath)) {
						ViewUtils
								.invokeLaterInEDT(() -> setSelectedFile(
										newPath));
					}
				}
			}
		});

		m_checkWholeFile.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// The field is disabled only while whole-file checking is ticked. Since the box
				// starts unticked and the field enabled, loading true fires SELECTED and disables
				// it.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_numberOfRecords.setEnabled(false);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_numberOfRecords.setEnabled(true);
				}
			}
		});

		m_molName.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_molNameColumnName.setEnabled(true);
					// A blank name is replaced by "MolName" when the box is ticked; a typed name
					// is kept. loadSettingsFrom sets the stored name after the box, so a saved
					// name overwrites this default.
					if (m_molNameColumnName.getText().trim().length() == 0) {
						m_molNameColumnName.setText("MolName");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_molNameColumnName.setEnabled(false);
				}
			}
		});

		m_comment.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_commentColumnName.setEnabled(true);
					// Same rule as the molecule name field, with "Comment" as the default.
					if (m_commentColumnName.getText().trim().length() == 0) {
						m_commentColumnName.setText("Comment");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_commentColumnName.setEnabled(false);
				}
			}
		});

		m_addFileName.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_fileNameColumnName.setEnabled(true);
					// Same rule again, with "File name" as the default.
					if (m_fileNameColumnName.getText().trim().length() == 0) {
						m_fileNameColumnName.setText("File name");
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_fileNameColumnName.setEnabled(false);
				}
			}
		});

		/* input file location in a JPanel */
		JPanel filePanel = SwingUtil.createSubPanel("Input file location");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		filePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		// Row 0 holds the stretching combo; the browse and flow-variable buttons sit in columns 1
		// and 2 at fixed width.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_fileName.setRenderer(new ConvenientComboBoxRenderer());
		m_fileName.setEditable(true);
		m_fileName.setPreferredSize(new Dimension(300, 20));
		m_fileName.setMinimumSize(new Dimension(300, 20));
		addComponent(filePanel, m_fileName, gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_browse.setPreferredSize(new Dimension(80, m_browse
				.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
		addComponent(filePanel, m_browse, gridbag, c);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(filePanel, fvmBtn, gridbag, c);
		panel.add(filePanel);

		/* input file options in a JPanel */
		JPanel inputPanel = SwingUtil.createSubPanel("Input file options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// The checkbox spans the whole first row; the label and record field below start at column
		// 1, which indents them under it.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_checkWholeFile, gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		addLabel(inputPanel, "Number of records to check ", gridbag, c);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_numberOfRecords.setPreferredSize(new Dimension(100, 20));
		m_numberOfRecords.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_numberOfRecords, gridbag, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_molName, gridbag, c);

		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Starts disabled, matching the unticked box; only the checkbox listener enables it.
		m_molNameColumnName.setEnabled(false);
		m_molNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_molNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_molNameColumnName, gridbag, c);

		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_comment, gridbag, c);

		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_commentColumnName.setEnabled(false);
		m_commentColumnName.setPreferredSize(new Dimension(100, 20));
		m_commentColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_commentColumnName, gridbag, c);

		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_addFileName, gridbag, c);

		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_fileNameColumnName.setEnabled(false);
		m_fileNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_fileNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_fileNameColumnName, gridbag, c);

		panel.add(inputPanel);
		addTab("Options", panel);

		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);

	}

	/**
	 * Returns the editor text, so unsaved typing is included; the ancestor listener compares it
	 * with the variable value.
	 */
	public String getSelectedFile() {
		return m_fileName.getEditor().getItem().toString();
	}

	/**
	 * Swing components are updated on the EDT; when called from another thread this blocks until
	 * the update has run there.
	 */
	public void setSelectedFile(final String url) {
		if (SwingUtilities.isEventDispatchThread()) {
			m_fileName.setSelectedItem(url);
		} else {
			ViewUtils.invokeAndWaitInEDT(new Runnable() {
				@Override
				public void run() {
					m_fileName.setSelectedItem(url);
				}
			});

		}
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		String fileName;

		// The history is reloaded on every load and the saved name is then selected; a missing key
		// shows empty text.
		m_fileName.removeAllItems();
		for (String history : MolImporterNodeModel.FILE_HISTORY.getHistory()) {
			m_fileName.addItem(history);
		}

		fileName = settings.getString("file_name", null);
		m_fileName.setSelectedItem(fileName == null ? "" : fileName);

		boolean checkWholeFile = settings.getBoolean("checkWholeFile", false);
		m_checkWholeFile.setSelected(checkWholeFile);

		// Missing keys fall back to false for every checkbox, 100 records and empty column names.
		int numberOfRecords = settings.getInt("numberOfRecords", 100);
		m_numberOfRecords.setText(Integer.toString(numberOfRecords));

		boolean molName = settings.getBoolean("molName", false);
		m_molName.setSelected(molName);

		String molNameColumnName = settings.getString("molNameColumnName",
				null);
		m_molNameColumnName.setText(molNameColumnName == null ? ""
				: molNameColumnName);

		boolean comment = settings.getBoolean("comment", false);
		m_comment.setSelected(comment);

		String commentColumnName = settings.getString("commentColumnName",
				null);
		m_commentColumnName.setText(commentColumnName == null ? ""
				: commentColumnName);

		boolean addFileName = settings.getBoolean("addFileName", false);
		m_addFileName.setSelected(addFileName);

		String fileNameColumnName = settings.getString("fileNameColumnName",
				null);
		m_fileNameColumnName.setText(fileNameColumnName == null ? ""
				: fileNameColumnName);
		
		// The output panel reads the same settings object, so its keys sit beside the ones above.
		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		try {
			// The record count is parsed first; trimmed text such as " 50 " saves 50, while empty
			// or "10a" aborts the save with InvalidSettingsException before any other key is
			// written.
			settings.addInt("numberOfRecords",
					Integer.parseInt(m_numberOfRecords.getText().trim()));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		settings.addString("file_name",
				m_fileName.getEditor().getItem().toString());
		settings.addBoolean("checkWholeFile",
				m_checkWholeFile.isSelected());
		settings.addBoolean("molName",
				m_molName.isSelected());
		// Column names are saved trimmed, and the text is saved even when its field is disabled.
		settings.addString("molNameColumnName",
				m_molNameColumnName.getText().trim());
		settings.addBoolean("comment",
				m_comment.isSelected());
		settings.addString("commentColumnName",
				m_commentColumnName.getText().trim());
		settings.addBoolean("addFileName",
				m_addFileName.isSelected());
		settings.addString("fileNameColumnName",
				m_fileNameColumnName.getText().trim());
		m_outputOptionsPanel.saveSettingsTo(settings);
	}

}
