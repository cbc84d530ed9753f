/*
 * Builds the settings tab for a node that imports several PDB files: a list of file paths with Add
 * File and Remove File buttons beside it. The list model is the one piece of state that the button
 * listeners and the settings methods share. loadSettingsFrom fills it from the "file_names" string
 * array, and saveSettingsTo writes it back in display order. Add File inserts new absolute paths
 * after the current selection, and Remove File deletes every selected entry and then moves the
 * selection to a neighbouring entry.
 */
package jp.co.selnevio.cheminfo.jchem.multiplepdbimporter;

import chemaxon.alchemist.utils.AlchemistFileChooser;
import chemaxon.formats.MFileFormat;
import chemaxon.marvin.common.swing.modules.MolFileFilter;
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
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.ConvenientListCellRenderer;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.util.FileUtil;

/**
 * This class implements the configuration dialog for the MultiplePdbImporter node.
 * Node reads multiple files from the given locations and makes every molecule to be loaded as new rows
 * with PDB file format for proteins.
 */
final class MultiplePdbImporterNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Holds the file paths as strings, and their order here is the order that is saved and later
	 * read by the node model. The same model object backs the JList, so any insert or remove shows
	 * up in the list at once.
	 */
	private final DefaultListModel m_model = new DefaultListModel();
	private final JList m_fileNames = new JList(m_model);

	private final JButton m_addFile = new JButton("Add File");
	private final JButton m_remFile = new JButton("Remove File");

	/**
	 * New pane for configuring the node dialog.
	 */
	MultiplePdbImporterNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Remove File is enabled only while an entry is selected. Events that are still adjusting
		// are ignored, so the button state is set once the selection has settled.
		m_fileNames.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					if (m_fileNames.getSelectedIndex() == -1) {
						m_remFile.setEnabled(false);
					} else {
						m_remFile.setEnabled(true);
					}
				}
			}
		});

		m_addFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				// This chooser refuses to approve a file that cannot be read: it shows an error
				// and stays open instead of returning APPROVE_OPTION.
				AlchemistFileChooser chooser = new AlchemistFileChooser() {

					private static final long serialVersionUID = 3348448217965054379L;

					@Override
					public void approveSelection() {
						File f = getSelectedFile();
						if (!f.canRead()) {
							JOptionPane.showMessageDialog(getTopLevelAncestor(), "Can not read selected file.", "Error",
									JOptionPane.ERROR_MESSAGE);
						} else {
							super.approveSelection();
						}
					}
				};

				// When the list already has entries, the chooser starts in the location of the
				// last entry, which is resolved through KNIME's URL and path helpers. If
				// resolution fails, or gives no local path, the chooser keeps its default
				// directory.
				if (!m_model.isEmpty()) {
					String selectedFile = m_model.lastElement().toString();
					try {
						URL url = FileUtil.toURL(selectedFile);
						Path localPath = FileUtil.resolveToPath(url);

						if (localPath != null) {
							chooser.setCurrentDirectory(localPath.toFile());
						}
					} catch (InvalidPathException ex) {
						// Do nothing, we can live with this
					} catch (MalformedURLException ex) {
						// Do nothing, we can live with this
					} catch (IOException ex) {
						// Do nothing, we can live with this
					} catch (URISyntaxException ex) {
						// Do nothing, we can live with this
					}
				}
				chooser.setDialogType(AlchemistFileChooser.OPEN_DIALOG);
				// Only the PDB filter is offered, because the accept-all filter is turned off.
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileFilter(new MolFileFilter(MFileFormat.PDB));
				chooser.setMultiSelectionEnabled(true);
				int returnVal = chooser.showOpenDialog(panel.getParent());

				if (returnVal == AlchemistFileChooser.APPROVE_OPTION) {
					File[] newFiles = chooser.getSelectedFiles();
					// New files go directly after the selected entry, or at the top when nothing
					// is selected. For example, with entry 2 selected and two new files chosen,
					// they land at indices 3 and 4, and the selection ends on 4. A path already in
					// the list is skipped and does not move the insertion index.
					int index = m_fileNames.getSelectedIndex();
					if (index == -1) {
						index = 0;
					} else {
						index++;
					}
					for (int i = 0; i < newFiles.length; i++) {
						String newFile = newFiles[i].getAbsolutePath();
						if (!m_model.contains(newFile)) {
							m_model.insertElementAt(newFile, index);
							m_fileNames.setSelectedIndex(index);
							m_fileNames.ensureIndexIsVisible(index);
							index++;
						}
					}
				}
			}
		});

		m_remFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Selected indices are removed from highest to lowest, so the lower indices stay
				// valid as entries shift. The loop leaves index at the lowest removed position.
				// For example, removing {1,3} from five entries leaves three, and entry 1 is then
				// selected.
				int index = 0;
				int[] indices = m_fileNames.getSelectedIndices();

				if (indices.length > 0) {
					for (int i = indices.length - 1; i >= 0; i--) {
						m_model.remove(indices[i]);
						index = indices[i];
					}

					int size = m_model.getSize();

					if (size == 0) {
						m_remFile.setEnabled(false);

					} else {
						// When the lowest removed entry was at the end, index equals the new size,
						// so it steps back by one. For example, removing {2} from three entries
						// leaves two, and entry 1 is selected.
						if (index == m_model.getSize()) {
							index--;
						}
						m_fileNames.setSelectedIndex(index);
						m_fileNames.ensureIndexIsVisible(index);
					}
				}
			}
		});

		JPanel buttonPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		buttonPanel.setLayout(gridbag);
		c.insets = new Insets(0, 1, 0, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Both buttons get a fixed width of 100 while keeping their natural height, so they line
		// up in the button column.
		m_addFile.setPreferredSize(new Dimension(100, m_addFile.getPreferredSize().height));
		m_addFile.setMinimumSize(new Dimension(100, m_addFile.getPreferredSize().height));
		addComponent(buttonPanel, m_addFile, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Nothing is selected when the dialog is built, so Remove File starts disabled.
		m_remFile.setEnabled(false);
		m_remFile.setPreferredSize(new Dimension(100, m_remFile.getPreferredSize().height));
		m_remFile.setMinimumSize(new Dimension(100, m_remFile.getPreferredSize().height));
		addComponent(buttonPanel, m_remFile, gridbag, c);

		JPanel filePanel = SwingUtil.createSubPanel("Input file location");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		filePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The scrolling list sits in column 0 and takes all spare width and height. The button
		// panel in column 1 has zero horizontal weight and keeps its size.
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		m_fileNames.setCellRenderer(new ConvenientListCellRenderer());
		JScrollPane scrollPane = new JScrollPane(m_fileNames, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(300, 100));
		scrollPane.setMinimumSize(new Dimension(300, 100));
		addComponent(filePanel, scrollPane, gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		addComponent(filePanel, buttonPanel, gridbag, c);
		panel.add(filePanel);
		addTab("Options", panel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// The model is cleared first so that reopening the dialog does not append to the old
		// entries. A missing key gives an empty list.
		m_model.clear();
		String[] fileName = settings.getStringArray("file_names", new String[0]);
		for (int i = 0; i < fileName.length; i++) {
			m_model.addElement(fileName[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Writes the entries in list order under "file_names", the key the node model reads.
		String[] fileName = new String[m_model.size()];
		for (int i = 0; i < m_model.size(); i++) {
			fileName[i] = (String) m_model.get(i);
		}
		settings.addStringArray("file_names", fileName);
	}
}
