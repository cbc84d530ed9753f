/*
 * Builds the configuration dialog for a node that reads structures from several files. The dialog
 * has two tabs: an Options tab and an Output options tab handled by OutputOptionsPanel. The
 * Options tab holds an editable list of input file paths and the reading options. Swing listeners
 * keep the controls consistent: a list selection enables removal, and each checkbox enables its
 * own text field. loadSettingsFrom copies stored settings into the controls, and saveSettingsTo
 * writes them back under the same keys; each then hands the settings to the output panel after its
 * own keys.
 */
package jp.co.selnevio.cheminfo.jchem.multiplemolimporter;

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
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.ConvenientListCellRenderer;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.util.FileUtil;

/**
 * Package-private, so it is created from within this package, as the factory's
 * createNodeDialogPane does.
 */
final class MultipleMolImporterNodeDialog extends MarvinNodeDialogPane {
	/** The list of file names.*/
	private final DefaultListModel m_model = new DefaultListModel();
	/**
	 * Displays m_model; entries are path strings (absolute when added through the chooser), and
	 * their order is the order saved under file_names.
	 */
	private final JList m_fileNames = new JList(m_model);

	/** Button "Add File" (add input file). */
	private final JButton m_addFile;

	/** Button "Remove File" (remove selected file name from list). */
	private final JButton m_remFile;

	/** Checkbox - check whole file for field names in selected file. */
	private final JCheckBox m_checkWholeFile;

	/** Text field - number of records to check for field names in selected file. */
	private final JTextField m_numberOfRecords;

	/** Checkbox - Read the molecule name. */
	private final JCheckBox m_molName;
	/** Field Name for molecule name column. */
	private final JTextField m_molNameColumnName;
	
	/** Checkbox - Read the comment. */
	private final JCheckBox m_comment;
	/** Field Name for comment column. */
	private final JTextField m_commentColumnName;
	
	/** Checkbox - Add a column with the path of the input file. */
	private final JCheckBox m_addFileName;
	/** Field Name for file name column. */
	private final JTextField m_fileNameColumnName;
	
	/** Output options panel. */
	private final OutputOptionsPanel m_outputOptionsPanel;

	/**
	 * Creates the dialogue panel for the Multiple mol importer node.
	 */
	MultipleMolImporterNodeDialog() {
		
		m_addFile = new JButton("Add File");
		m_remFile = new JButton("Remove File");
		m_checkWholeFile = new JCheckBox(
				"Check whole file for field names in selected file");
		m_numberOfRecords = new JTextField("");
		m_molName = new JCheckBox("Read the molecule name");
		m_molNameColumnName = new JTextField("");
		m_comment = new JCheckBox("Read the comment");
		m_commentColumnName = new JTextField("");
		m_addFileName = new JCheckBox("Add the input file name");
		m_fileNameColumnName = new JTextField("");
		
		// Stacks the two titled sub-panels vertically and becomes the content of the Options tab.
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// listen to selection events of the list
		m_fileNames.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still being dragged, so the
				// button state is updated once per finished change.
				if (!e.getValueIsAdjusting()) {
					if (m_fileNames.getSelectedIndex() == -1) {
						// no selection, disable button.
						// and forbid removing the selected item
						m_remFile.setEnabled(false);
					} else {
						// selection, enable button
						m_remFile.setEnabled(true);
					}
				}
			}
		});

		// add specified local file to the list of files
		m_addFile.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				AlchemistFileChooserForMarvin chooser =
					new AlchemistFileChooserForMarvin(true) {
					

			            /** Default serial version UID. */
			            private static final long serialVersionUID = 4301580689489194218L;
			            
						// Keeps the chooser open with an error message while getSelectedFile
						// cannot be read, instead of approving.
						public void approveSelection() {
							File f = getSelectedFile();
							if (!f.canRead()) {
								JOptionPane.showMessageDialog(getTopLevelAncestor(),
										"Can not read selected file.", "Error",
										JOptionPane.ERROR_MESSAGE);
							} else {
								super.approveSelection();
							}
						}
					};

				// Starts browsing in the folder of the last list entry, not the selected one; if
				// the entry cannot be turned into a URL or a local path, the chooser keeps its
				// default directory.
				if (!m_model.isEmpty()) {
					String selectedFile = m_model.lastElement().toString();
					try {
						URL url = FileUtil.toURL(selectedFile);
						// use only selected files contained in the local file system
						// (problem with ftp, http, etc.)
						Path localPath = FileUtil.resolveToPath(url);
						if (localPath != null) {
							chooser.setCurrentDirectory(localPath.toFile());
						}
					} catch (InvalidPathException e1) {
					} catch (MalformedURLException e1) {
					} catch (IOException e1) {
					} catch (URISyntaxException e1) {
					}
				}

				chooser.setDialogType(JFileChooser.OPEN_DIALOG);
				// Filters are rebuilt on every click: the combined structure-file filter first,
				// then one filter per format returned by findFormats, with the combined filter
				// preselected.
				FileFilter allStructureFileFilter = new MolFileFilter("ALL_STRUCTURE_FILES");
				chooser.resetChoosableFileFilters();
				chooser.addChoosableFileFilter(allStructureFileFilter);
				MFileFormat[] formats = MFileFormatUtil.findFormats(null,
						2L, 258L);
			    for (int i = 0; i < formats.length; i++) {
			        chooser.addChoosableFileFilter(new MolFileFilter(formats[i]));
			    }
				chooser.setFileFilter(allStructureFileFilter);

				chooser.setMultiSelectionEnabled(true);
				// Blocks until the chooser closes; any result other than approval leaves the list
				// unchanged.
				int returnVal = chooser.showOpenDialog(panel.getParent());
				if (!(returnVal == JFileChooser.APPROVE_OPTION)) {
					// not OK, return immediately
					return;
				}
				File[] newFiles = chooser.getSelectedFiles();
				// remember selected index in list and insert new location there
				int index = m_fileNames.getSelectedIndex();
				if (index == -1) {
					index = 0;
				} else {
					index++;
				}
				// insert all new locations, except existing ones
				for (int i = 0; i < newFiles.length; i++) {
					String newFile = newFiles[i].getAbsolutePath();
					// Duplicates are detected by exact string equality with existing entries, and
					// a skipped file does not advance index; the selection ends on the last
					// inserted entry.
					if (!m_model.contains(newFile)) {
						m_model.insertElementAt(newFile, index);
						m_fileNames.setSelectedIndex(index);
						m_fileNames.ensureIndexIsVisible(index);
						index++;
					}
				}
			}
		});

		// remove selected entry from file list
		m_remFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = 0;
				// Indices arrive in ascending order; removing from the end backwards keeps the
				// smaller ones valid, and index ends at the lowest removed position.
				int[] indices = m_fileNames.getSelectedIndices();
				
				// more than one entry might be selected
				if (indices.length > 0) {
					// delete from the last backwards
					for (int i = indices.length - 1; i >= 0; i--) {
						m_model.remove(indices[i]);
						index = indices[i];
					}
				} else {
					// no entry selected, do nothing
					return;
				}
				
				// if there are items left, choose item directly above
				// the deleted ones
				int size = m_model.getSize();
				// disable button and return immediately if the list is empty
				if (size == 0) {
					m_remFile.setEnabled(false);
					return;
				}
				// if index is last entry, decrement
				if (index == m_model.getSize()) {
					index--;
				}
				// set next selection and ensure index is visible
				m_fileNames.setSelectedIndex(index);
				m_fileNames.ensureIndexIsVisible(index);
			}
		});

		// "Check whole file for field names in selected file" checkbox
		m_checkWholeFile.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
            	// The record count only matters when the whole file is not scanned, so the field
            	// is editable only while this box is unchecked.
            	if (e.getStateChange() == ItemEvent.SELECTED) {
            		m_numberOfRecords.setEnabled(false);
            	} else if (e.getStateChange() == ItemEvent.DESELECTED) {
            		m_numberOfRecords.setEnabled(true);
            	}
            }
		});
		
		// "Read the molecule name" checkbox
		m_molName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
            	if (e.getStateChange() == ItemEvent.SELECTED) {
            		m_molNameColumnName.setEnabled(true);
                    // Fills a default column name only when the field is blank, so a name the user
                    // typed survives turning the box off and on.
                    if (m_molNameColumnName.getText().trim().length() == 0) {
                    	m_molNameColumnName.setText("MolName");
                    }
            	} else if (e.getStateChange() == ItemEvent.DESELECTED) {
            		m_molNameColumnName.setEnabled(false);
            	}
            }
		});
		
		// "Read the comment" checkbox
		m_comment.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
            	if (e.getStateChange() == ItemEvent.SELECTED) {
            		m_commentColumnName.setEnabled(true);
                    // Same rule as the molecule name: default only for a blank field.
                    if (m_commentColumnName.getText().trim().length() == 0) {
                    	m_commentColumnName.setText("Comment");
                    }
            	} else if (e.getStateChange() == ItemEvent.DESELECTED) {
            		m_commentColumnName.setEnabled(false);
            	}
            }
		});
		
		// "Add the input file name" checkbox
		m_addFileName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
            	if (e.getStateChange() == ItemEvent.SELECTED) {
            		m_fileNameColumnName.setEnabled(true);
                    // Same rule again: a typed file name column is kept, a blank one gets the
                    // default.
                    if (m_fileNameColumnName.getText().trim().length() == 0) {
                    	m_fileNameColumnName.setText("File name");
                    }
            	} else if (e.getStateChange() == ItemEvent.DESELECTED) {
            		m_fileNameColumnName.setEnabled(false);
            	}
            }
		});
		
		// finish layouting UI
		// we need a panel for the buttons
		JPanel buttonPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		buttonPanel.setLayout(gridbag);
		
		c.insets = new Insets(0, 1, 0, 1);
		// Add "Add File" button
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		// A fixed width of 100 gives both buttons the same width while keeping the height the
		// look-and-feel prefers.
		m_addFile.setPreferredSize(new Dimension(100, m_addFile.getPreferredSize().height));
		m_addFile.setMinimumSize(new Dimension(100, m_addFile.getPreferredSize().height));
		addComponent(buttonPanel, m_addFile, gridbag, c);
		
		// Add "Remove File" button
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Starts disabled because the list has no selection yet; the list selection listener
		// enables it.
		m_remFile.setEnabled(false);
		m_remFile.setPreferredSize(new Dimension(100, m_remFile.getPreferredSize().height));
		m_remFile.setMinimumSize(new Dimension(100, m_remFile.getPreferredSize().height));
		addComponent(buttonPanel, m_remFile, gridbag, c);

		// Add subpanel:Input file location
		JPanel filePanel = SwingUtil.createSubPanel("Input file location");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		filePanel.setLayout(gridbag);	
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		m_fileNames.setCellRenderer(new ConvenientListCellRenderer());
		JScrollPane scrollPane = new JScrollPane(m_fileNames,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Setting the minimum equal to the preferred size keeps GridBagLayout from collapsing the
		// list below 300x100.
		scrollPane.setPreferredSize(new Dimension(300, 100));
		scrollPane.setMinimumSize(new Dimension(300, 100));
		addComponent(filePanel, scrollPane, gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		// Zero horizontal weight for the button column sends all extra width to the list.
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		addComponent(filePanel, buttonPanel, gridbag, c);
		panel.add(filePanel);

		// Add subpanel:Input file options
		JPanel inputPanel = SwingUtil.createSubPanel("Input file options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);	
		c.insets = new Insets(1, 1, 1, 1);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER makes the checkbox span the whole row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(inputPanel, m_checkWholeFile, gridbag, c);
		
		// The label starts at column 1, indenting the record count under the checkbox.
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		addLabel(inputPanel, "Number of records to check ", gridbag, c);
		
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_numberOfRecords.setPreferredSize(new Dimension(100, 20));
		m_numberOfRecords.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_numberOfRecords, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_molName, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Column-name fields start disabled to match their unchecked boxes; the item listeners
		// change this when a box is toggled, including when loadSettingsFrom toggles it.
		m_molNameColumnName.setEnabled(false);
		m_molNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_molNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_molNameColumnName, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_comment, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_commentColumnName.setEnabled(false);
		m_commentColumnName.setPreferredSize(new Dimension(100, 20));
		m_commentColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_commentColumnName, gridbag, c);
		
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(inputPanel, m_addFileName, gridbag, c);
		
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_fileNameColumnName.setEnabled(false);
		m_fileNameColumnName.setPreferredSize(new Dimension(100, 20));
		m_fileNameColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(inputPanel, m_fileNameColumnName, gridbag, c);
	
		
		panel.add(inputPanel);
		
		// add the panel 
		addTab("Options", panel);

		// Add output panel.
		m_outputOptionsPanel = new OutputOptionsPanel();
		
		// add the panel
		addTab("Output options", m_outputOptionsPanel);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// remove old entries from ListModel
		m_model.clear();
		// retrieve and set the file names
		String[] fileName = settings.getStringArray("file_names",
				new String[0]);
		// Entries are added in stored order; a missing key gives an empty list, because the
		// existing entries were cleared above.
		for (int i = 0; i < fileName.length; i++) {
			m_model.addElement(fileName[i]);
		}
		boolean checkWholeFile = settings.getBoolean("checkWholeFile",
				false);
		// Selecting the box disables the record count field through its item listener, and
		// deselecting enables it.
		m_checkWholeFile.setSelected(checkWholeFile);
		// Defaults to 100 when the key is absent.
		int numberOfRecords = settings.getInt("numberOfRecords",
				100);
		m_numberOfRecords.setText(Integer.toString(numberOfRecords));
		boolean molName = settings.getBoolean("molName",
				false);
		// setSelected fires the item listener only when the state changes, which may fill in a
		// default name; the stored text set right after replaces it, even when it is empty.
		m_molName.setSelected(molName);
		String molNameColumnName = settings.getString("molNameColumnName",
				null);
		// A missing name is shown as empty text, not as null.
		m_molNameColumnName.setText(molNameColumnName == null ? "" : molNameColumnName);
		boolean comment = settings.getBoolean("comment",
				false);
		m_comment.setSelected(comment);
		String commentColumnName = settings.getString("commentColumnName",
				null);
		m_commentColumnName.setText(commentColumnName == null ? "" : commentColumnName);
		boolean addFileName = settings.getBoolean("addFileName",
				false);
		m_addFileName.setSelected(addFileName);
		String fileNameColumnName = settings.getString("fileNameColumnName",
				null);
		m_fileNameColumnName.setText(fileNameColumnName == null ? "" : fileNameColumnName);
		
		// load the output options panel
		m_outputOptionsPanel.loadSettingsFrom(settings, specs);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		
		// Check if numberOfRecords is integer
		try {
			// Parsed first, so blank or non-integer text aborts the save with
			// InvalidSettingsException before any other key is written; the parse itself does not
			// reject zero or negative numbers.
			settings.addInt("numberOfRecords",
					Integer.parseInt(m_numberOfRecords.getText().trim()));
			
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		
		// The array follows the list order; entries are cast to String, which holds for everything
		// the add button and loadSettingsFrom put in the model.
		String[] fileName = new String[m_model.size()];
		for (int i = 0; i < m_model.size(); i++) {
			fileName[i] = (String) m_model.get(i);
		}
		settings.addStringArray("file_names",
				fileName);
		settings.addBoolean("checkWholeFile",
				m_checkWholeFile.isSelected());
		settings.addBoolean("molName",
				m_molName.isSelected());
		// Names are stored trimmed even when their checkbox is off, so loadSettingsFrom restores
		// them into the field either way.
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
		
		// save the output options panel
		m_outputOptionsPanel.saveSettingsTo(settings);
	}
}
