/*
 * Builds the settings dialog of a KNIME node that exports structure columns to a molecule or image
 * file. The constructor lays out one "Options" tab of titled sub-panels and wires the listeners.
 * The browse button picks an output path and, through the Marvin chooser, can change the format
 * string m_formatAndOptions, which no widget displays. A flow variable for "file_name" can take
 * over the path and disable the path controls. loadSettingsFrom fills every widget from the node
 * settings with defaults, and saveSettingsTo writes the same keys back, so the key names in both
 * methods must stay in step.
 */
package jp.co.selnevio.cheminfo.jchem.molexporter;

import chemaxon.alchemist.utils.AlchemistFileChooserForMarvin;
import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.marvin.common.swing.modules.MolFileFilter;
import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.FlowVariableModelButton;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnFilter;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.util.ViewUtils;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;

final class MolExporterNodeDialog extends MarvinNodeDialogPane {
	/**
	 * Editable combo holding the file history. The text in its editor, not the selected list item,
	 * is what getSelectedFile returns and what is saved as "file_name".
	 */
	private final JComboBox<String> m_fileName = new JComboBox<String>();

	/**
	 * Format name, optionally followed by a colon and options. Only the browse chooser and
	 * loadSettingsFrom change it, and it is saved as "formatAndOptions".
	 */
	private String m_formatAndOptions = MFileFormatUtil.getFormat("mrv").getName();

	private final JButton m_browse = new JButton("Browse...");

	private final JComboBox<Object> m_encoding = new JComboBox<Object>(
			MolExporterNodeModel.SUPPORTED_ENCODINGS.toArray());

	private final JCheckBox m_multiple = new JCheckBox("Produce multiple output files");

	/**
	 * Column filter over the structure columns of input table 0; it loads and saves its own keys
	 * through the same settings objects.
	 */
	private final DialogComponentColumnFilter m_columns = StructureColumnUtil
			.createStructureColumnFilter(MolExporterNodeModel.createStructureColumnsModel(), 0);

	/**
	 * Groups the two export radio buttons; their action commands "exportCol" and "exportRow" are
	 * the values stored under "exportType".
	 */
	private final ButtonGroup m_exportType = new ButtonGroup();

	private final JCheckBox m_includeProp = new JCheckBox("Including properties");

	/**
	 * Enabled only while m_includeProp is selected, by the item listener and by loadSettingsFrom.
	 */
	private final JCheckBox m_includeStruc = new JCheckBox(
			"Including nonselected structures as property by smiles related format");

	private final JCheckBox m_includeDataType = new JCheckBox("Including data types of properties");

	/**
	 * m_missing is enabled only while this box is selected.
	 */
	private final JCheckBox m_empty = new JCheckBox("Export empty structures");

	private final JCheckBox m_missing = new JCheckBox("Export missing structures as empty structures");

	private final JTextField m_outoption = new JTextField("");

	/**
	 * Blank means -1 in the settings; any other text must parse as an int when saving.
	 */
	private final JTextField m_imageWidth = new JTextField("");

	private final JTextField m_imageHeight = new JTextField("");

	private final JComboBox m_imageExportStyle = new JComboBox(
			MolExporterNodeModel.IMAGE_EXPORT_STYLES.toArray());

	MolExporterNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		m_browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the editor text, so a path typed but not yet committed is used as the
				// starting point.
				String selectedFile = m_fileName.getEditor().getItem().toString();
				// Without a node container the Marvin chooser is skipped. The first compatible
				// file system browser with the highest priority value is used instead, and this
				// path never changes m_formatAndOptions. If no browser is compatible, an
				// IllegalStateException is thrown.
				if (NodeContext.getContext().getNodeContainer() != null) {
					// Save chooser that asks before overwriting. On Cancel, or when the file is
					// not writable, it does not call super.approveSelection, so the dialog stays
					// open.
					AlchemistFileChooserForMarvin chooser = new AlchemistFileChooserForMarvin() {
						private static final long serialVersionUID = -297006469200374983L;

						public void approveSelection() {
							File f = getSelectedFile();
							if (f.exists()) {
								int result = JOptionPane.showConfirmDialog(super.getTopLevelAncestor(),
										"Overwrite existing file?", "Overwrite", JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE);
								// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing
								// OK in this OK/Cancel prompt passes this check.
								if (result == JOptionPane.YES_OPTION)
									if (!f.canWrite()) {
										JOptionPane.showMessageDialog(super.getTopLevelAncestor(),
												"Can not overwrite existing file.", "Error", JOptionPane.ERROR_MESSAGE);
									} else {
										super.approveSelection();
									}
							} else {
								super.approveSelection();
							}
						}
					};
					// With an empty path the chooser opens at its default location and the stored
					// format is left as it is.
					if (selectedFile != null && selectedFile.length() > 0) {
						try {
							// Turns the typed text into a URL and then a local path; when no local
							// path results, the chooser keeps its default directory.
							URL url = FileUtil.toURL(selectedFile);
							Path localPath = FileUtil.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile());
								chooser.setSelectedFile(localPath.toFile());
							}
						} catch (InvalidPathException | MalformedURLException e1) {
							// invalid path, the chooser keeps its default location
						} catch (IOException | URISyntaxException e1) {
							// path could not be resolved
						}
						String format = null;
						// Takes the format part before the first colon. For example, "x:opt" gives
						// "x". A colon at index 0, or no colon at all, leaves the whole string as
						// the format.
						int i = m_formatAndOptions.indexOf(":");
						if (i > 0) {
							format = m_formatAndOptions.substring(0, i);
						} else {
							format = m_formatAndOptions;
						}
						// Guesses the format from the lowercased file name. An unknown guess
						// resets the string to the mrv default. A different guess replaces the
						// whole string, dropping any options. A matching guess keeps the options:
						// "x:opt" with a guess of "x" stays "x:opt", while a guess of "y" gives
						// "y".
						String fileFormat = MFileFormatUtil.getMostLikelyMolFormat(selectedFile.toLowerCase());
						if (fileFormat == null) {
							m_formatAndOptions = MFileFormatUtil.getFormat("mrv").getName();
						} else if (!format.equals(fileFormat)) {
							m_formatAndOptions = fileFormat;
						}
					}
					chooser.setDialogType(JFileChooser.SAVE_DIALOG);
					// The chooser's current filter is the fallback when no added filter's format
					// equals m_formatAndOptions.
					FileFilter currentFileFilter = chooser.getFileFilter();
					chooser.resetChoosableFileFilters();
					// Adds one filter for each format returned for these flag arguments.
					MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
					for (int i = 0; i < formats.length; i++) {
						MolFileFilter molFileFilter = new MolFileFilter(formats[i]);
						String format = molFileFilter.getFormat();
						// This compares against the whole string, options included, so a value
						// like "x:opt" matches no filter and the fallback stays selected.
						if (m_formatAndOptions.equals(format))
							currentFileFilter = molFileFilter;
						chooser.addChoosableFileFilter(molFileFilter);
					}
					// Image formats are added after the molecule formats and are matched against
					// the stored string in the same way.
					Set<MFileFormat> imageFormats = MolExporterNodeModel.IMAGE_FORMATS;
					Iterator iterator = imageFormats.iterator();
					// The loop adds one image filter per pass. Once the iterator is empty it shows
					// the dialog a single time and breaks, so every filter is in place before the
					// dialog opens.
					while (true) {
						if (!iterator.hasNext()) {
							// Drops the accept-all filter, so the user picks among the format
							// filters.
							chooser.setAcceptAllFileFilterUsed(false);
							chooser.setFileFilter(currentFileFilter);
							int returnVal = chooser.showSaveDialog(panel.getParent());
							if (returnVal == JFileChooser.APPROVE_OPTION) {
								String fileName = chooser.getSelectedFile().getAbsolutePath();
								String newFile = fileName.toString();
								// Removing before adding moves an existing path to the end of the
								// list instead of duplicating it.
								m_fileName.removeItem(newFile);
								m_fileName.addItem(newFile);
								m_fileName.setSelectedItem(newFile);
								// The filter active at approval sets the format, which replaces
								// any options held in the string.
								FileFilter filter = chooser.getFileFilter();
								if (filter instanceof MolFileFilter) {
									MolFileFilter molFileFilter = (MolFileFilter) filter;
									m_formatAndOptions = molFileFilter.getFormat();
								}
							}
							break;
						}
						MFileFormat imageFormat = (MFileFormat) iterator.next();
						MolFileFilter imageFileFilter = new MolFileFilter(imageFormat);
						String format = imageFileFilter.getFormat();
						if (m_formatAndOptions.equals(format))
							currentFileFilter = imageFileFilter;
						chooser.addChoosableFileFilter(imageFileFilter);
					}
				} else {
					FileSystemBrowser browser = (FileSystemBrowser) FileSystemBrowserExtension
							.collectFileSystemBrowsers().stream().filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority() - b1.getPriority()).findFirst().orElseThrow(
									() -> new IllegalStateException("No applicable file system browser available"));
					String[] suffixes = { "" };
					String newFile = browser.openDialogAndGetSelectedFileName(
							FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(JFileChooser.FILES_ONLY),
							FileSystemBrowser.DialogType.fromJFileChooserCode(JFileChooser.SAVE_DIALOG),
							panel.getParent(), null, selectedFile, suffixes);
					// A null or empty result means nothing was chosen, and the combo is left
					// unchanged.
					if (newFile != null && !newFile.isEmpty()) {
						m_fileName.removeItem(newFile);
						m_fileName.addItem(newFile);
						m_fileName.setSelectedItem(newFile);
					}
				}
			}
		});
		// Uses the same key as the saved "file_name" setting, so a flow variable can override the
		// output path.
		FlowVariableModel fvm = createFlowVariableModel("file_name", FlowVariable.Type.STRING);
		FlowVariableModelButton fvmBtn = new FlowVariableModelButton(fvm);
		fvm.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				FlowVariableModel model = (FlowVariableModel) e.getSource();
				// While a variable controls the path, both path controls are disabled and the
				// combo shows the variable's value.
				m_fileName.setEnabled(!model.isVariableReplacementEnabled());
				m_browse.setEnabled(!model.isVariableReplacementEnabled());
				if (model.isVariableReplacementEnabled()) {
					model.getVariableValue().ifPresent((fv) -> {
						setSelectedFile(fv.getStringValue());
					});
				}
			}
		});
		panel.addAncestorListener(new AncestorListener() {
			public void ancestorRemoved(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
			}

			// Runs when the panel joins a visible hierarchy. It copies the variable's value into
			// the combo only when it differs from the current text, deferring the update to the
			// event dispatch thread.
			public void ancestorAdded(AncestorEvent event) {
				if (fvm.isVariableReplacementEnabled() && fvm.getVariableValue().isPresent()) {
					String newPath = ((FlowVariable) fvm.getVariableValue().get()).getStringValue();
					String oldPath = getSelectedFile();
					if (newPath != null && !newPath.equals(oldPath))
						ViewUtils.invokeLaterInEDT(() -> {
							setSelectedFile(newPath);
						});
				}
			}
		});
		// The radio buttons are local; their state is read and set only through m_exportType and
		// the action commands.
		JRadioButton exportCol = new JRadioButton("Export structures by column");
		exportCol.setActionCommand("exportCol");
		JRadioButton exportRow = new JRadioButton("Export structures by row");
		exportRow.setActionCommand("exportRow");
		m_exportType.add(exportCol);
		m_exportType.add(exportRow);
		// Keeps the dependent boxes in step as the user toggles. loadSettingsFrom also sets their
		// enabled state directly, because setSelected fires no event when the value does not
		// change.
		m_includeProp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_includeStruc.setEnabled(true);
					m_includeDataType.setEnabled(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_includeStruc.setEnabled(false);
					m_includeDataType.setEnabled(false);
				}
			}
		});
		m_empty.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_missing.setEnabled(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_missing.setEnabled(false);
				}
			}
		});
		JPanel filePanel = SwingUtil.createSubPanel("Output file location");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		filePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		// Fill 2 is GridBagConstraints.HORIZONTAL, so the path combo stretches across the row.
		c.fill = 2;
		c.anchor = GridBagConstraints.WEST;
		m_fileName.setRenderer(new ConvenientComboBoxRenderer());
		m_fileName.setEditable(true);
		// Fixed size of 550 by 20 pixels for the path combo.
		m_fileName.setPreferredSize(new Dimension(550, 20));
		m_fileName.setMinimumSize(new Dimension(550, 20));
		addComponent(filePanel, m_fileName, gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 1.0D;
		// Fill 0 is NONE, so the button keeps its 80-pixel width.
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
		addComponent(filePanel, m_browse, gridbag, c);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addComponent(filePanel, fvmBtn, gridbag, c);
		panel.add(filePanel);
		JPanel outputPanel = SwingUtil.createSubPanel("Output file options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		outputPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addLabel(outputPanel, "Encoding ", gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addComponent(outputPanel, m_encoding, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the checkbox takes the rest of its
		// row.
		c.gridwidth = 0;
		addComponent(outputPanel, m_multiple, gridbag, c);
		panel.add(outputPanel);
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		// Fill 1 is BOTH, so the column filter grows in both directions.
		c.fill = 1;
		c.anchor = GridBagConstraints.WEST;
		m_columns.setExcludeTitle("Available Structures");
		m_columns.setIncludeTitle("Selected Structures");
		// A single-cell grid makes the filter's contents fill the whole panel.
		m_columns.getComponentPanel().setLayout(new GridLayout(1, 1));
		addComponent(columnPanel, m_columns.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);
		JPanel optionsPanel = SwingUtil.createSubPanel("Output options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		optionsPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		// Each option row ends its grid row through REMAINDER, which stacks the options
		// vertically.
		c.gridwidth = 0;
		addComponent(optionsPanel, exportCol, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, exportRow, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_includeProp, gridbag, c);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_includeStruc, gridbag, c);
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_includeDataType, gridbag, c);
		c.gridx = 0;
		c.gridy = 5;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_empty, gridbag, c);
		c.gridx = 0;
		c.gridy = 6;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		addComponent(optionsPanel, m_missing, gridbag, c);
		c.gridx = 0;
		c.gridy = 7;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		// Resets gridwidth to 1 so the label and text field share row 7.
		c.gridwidth = 1;
		addLabel(optionsPanel, "The output option ", gridbag, c);
		c.gridx = 1;
		c.gridy = 7;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		m_outoption.setPreferredSize(new Dimension(100, 20));
		m_outoption.setMinimumSize(new Dimension(100, 20));
		addComponent(optionsPanel, m_outoption, gridbag, c);
		panel.add(optionsPanel);
		JPanel imagePanel = SwingUtil.createSubPanel("Image output options");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		imagePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		// The image options come from a nested panel built by createImageOptionsPanel.
		addComponent(imagePanel, createImageOptionsPanel(), gridbag, c);
		panel.add(imagePanel);
		addTab("Options", panel);
	}

	/**
	 * Lays out width and height fields side by side on the first row, with the export style panel
	 * on the row below.
	 */
	private JPanel createImageOptionsPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addLabel(panel, "Width ", gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = GridBagConstraints.WEST;
		m_imageWidth.setPreferredSize(new Dimension(100, 20));
		m_imageWidth.setMinimumSize(new Dimension(100, 20));
		addComponent(panel, m_imageWidth, gridbag, c);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		// Five-pixel gap between the width field and the height label.
		addComponent(panel, Box.createHorizontalStrut(5), gridbag, c);
		c.gridx = 3;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addLabel(panel, "Height ", gridbag, c);
		c.gridx = 4;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 2;
		c.anchor = GridBagConstraints.WEST;
		m_imageHeight.setPreferredSize(new Dimension(100, 20));
		m_imageHeight.setMinimumSize(new Dimension(100, 20));
		addComponent(panel, m_imageHeight, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER lets the style panel span the whole second row.
		c.gridwidth = 0;
		addComponent(panel, createImageExportStylePanel(), gridbag, c);
		return panel;
	}

	private JPanel createImageExportStylePanel() {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addLabel(panel, "Image Export Style ", gridbag, c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		c.fill = 0;
		c.anchor = GridBagConstraints.WEST;
		addComponent(panel, m_imageExportStyle, gridbag, c);

		return panel;
	}

	/**
	 * Returns the editor text, which can differ from the selected item while the user is typing.
	 */
	public String getSelectedFile() {
		return m_fileName.getEditor().getItem().toString();
	}

	/**
	 * Updates the combo on the event dispatch thread. When called from another thread it blocks
	 * until the update has run.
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

	/**
	 * Fills the history first and then selects the saved path. On an editable combo that selection
	 * also works for a path that is not in the history.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
			throws NotConfigurableException {
		m_fileName.removeAllItems();
		String[] history;
		int length = (history = MolExporterNodeModel.FILE_HISTORY.getHistory()).length;
		for (int i = 0; i < length; i++) {
			String fileName = history[i];
			m_fileName.addItem(fileName);
		}
		String fileName = settings.getString("file_name", (String) null);
		// A missing key shows an empty path.
		m_fileName.setSelectedItem(fileName == null ? "" : fileName);
		String formatAndOptions = settings.getString("formatAndOptions", (String) null);
		// A missing format falls back to the name of the mrv format.
		m_formatAndOptions = formatAndOptions == null ? MFileFormatUtil.getFormat("mrv").getName()
				: formatAndOptions;
		String encoding = settings.getString("encoding", (String) null);
		// With no saved encoding, the name of the platform's default charset is selected.
		m_encoding.setSelectedItem(encoding == null ? Charset.defaultCharset().name() : encoding);
		boolean multiple = settings.getBoolean("multiple", false);
		m_multiple.setSelected(multiple);
		m_columns.loadSettingsFrom(settings, specs);
		String exportType = settings.getString("exportType", (String) null);
		// A missing export type selects export by column.
		setSelectedCommand(m_exportType, exportType == null ? "exportCol" : exportType);
		boolean includeProp = settings.getBoolean("includeProp", true);
		m_includeProp.setSelected(includeProp);
		// The enabled state is set directly, because setSelected below may not fire the item
		// listener.
		m_includeStruc.setEnabled(includeProp);
		m_includeDataType.setEnabled(includeProp);
		boolean includeStruc = settings.getBoolean("includeStruc", true);
		m_includeStruc.setSelected(includeStruc);
		boolean includeDataType = settings.getBoolean("includeDataType", false);
		m_includeDataType.setSelected(includeDataType);
		boolean empty = settings.getBoolean("empty", true);
		m_empty.setSelected(empty);
		// The same reasoning applies here: m_missing follows the saved "empty" value, not a
		// listener event.
		m_missing.setEnabled(empty);
		boolean missing = settings.getBoolean("missing", false);
		m_missing.setSelected(missing);
		String outoption = settings.getString("outoption", (String) null);
		m_outoption.setText(outoption == null ? "" : outoption);
		int imageWidth = settings.getInt("imageWidth", -1);
		// A negative stored size, including the -1 default, is shown as an empty field.
		m_imageWidth.setText(imageWidth < 0 ? "" : Integer.toString(imageWidth));
		int imageHeight = settings.getInt("imageHeight", -1);
		m_imageHeight.setText(imageHeight < 0 ? "" : Integer.toString(imageHeight));
		String imageExportStyle = settings.getString("imageExportStyle", (String) null);
		// With no saved style, "Marvin Renderer Option" is selected. A value not among the combo's
		// items leaves the current selection, since this combo is not editable.
		m_imageExportStyle.setSelectedItem(imageExportStyle == null ? "Marvin Renderer Option"
				: imageExportStyle);
	}

	/**
	 * Parses the image sizes first, so bad text throws InvalidSettingsException, with the parser's
	 * message, before any other key is written. Negative numbers are stored as typed. For example,
	 * "-5" is saved as -5 and appears blank on the next load.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		try {
			String imageWidth = m_imageWidth.getText().trim();
			if (imageWidth.length() == 0)
				settings.addInt("imageWidth", -1);
			else
				settings.addInt("imageWidth", Integer.parseInt(imageWidth));
			String imageHeight = m_imageHeight.getText().trim();
			if (imageHeight.length() == 0)
				settings.addInt("imageHeight", -1);
			else
				settings.addInt("imageHeight", Integer.parseInt(imageHeight));
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
		// Saves the editor text, as getSelectedFile returns it.
		settings.addString("file_name", m_fileName.getEditor().getItem().toString());
		settings.addString("formatAndOptions", m_formatAndOptions);
		settings.addString("encoding", m_encoding.getSelectedItem().toString());
		settings.addBoolean("multiple", m_multiple.isSelected());
		m_columns.saveSettingsTo(settings);
		settings.addString("exportType", getSelectionCommand(m_exportType));
		settings.addBoolean("includeProp", m_includeProp.isSelected());
		// These boxes are saved with their selected state even while they are disabled.
		settings.addBoolean("includeStruc", m_includeStruc.isSelected());
		settings.addBoolean("includeDataType", m_includeDataType.isSelected());
		settings.addBoolean("empty", m_empty.isSelected());
		settings.addBoolean("missing", m_missing.isSelected());
		settings.addString("outoption", m_outoption.getText().trim());
		settings.addString("imageExportStyle", m_imageExportStyle.getSelectedItem().toString());
	}
}
