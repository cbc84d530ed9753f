/*
 * Lets the user choose a .docx or .pptx file, whose path lives as the text of an editable combo
 * box and is saved under "file_name". Browse opens one of two pickers, chosen by whether the node
 * context has a node container: an AlchemistFileChooser limited to Word and PowerPoint filters, or
 * the highest-priority compatible FileSystemBrowser. Both move the chosen path to the end of the
 * combo list and select it. A flow variable model on the same key disables the combo and button
 * while a variable controls the path, and copies the variable's value into the combo when it
 * changes and when the panel gains an ancestor.
 */
package jp.co.selnevio.cheminfo.jchem.jc4oreader;

import chemaxon.alchemist.utils.AlchemistFileChooser;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.FileNameExtensionFilter;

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

/** <code>NodeDialog</code> for the "JC4OReader" Node.
 * Office Reader
 */
final class JC4OReaderNodeDialog extends MarvinNodeDialogPane {

    /**
     * Editable combo whose editor text, not its selected item, is what getSelectedFile and
     * saveSettingsTo read, so a typed path that was never committed is still saved.
     */
    private final JComboBox m_fileName;
    private final JButton m_browse;

    /**
     * New pane for configuring JC4OReaderNode node dialog. 
     */
    JC4OReaderNodeDialog() {
	super();
	m_fileName = new JComboBox();
	m_browse = new JButton("Browse...");
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	m_browse.addActionListener(new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		// The current editor text, possibly empty, is the starting point for both pickers.
		String selectedFile = m_fileName.getEditor().getItem().toString();
                 
                // With a node container the local Swing chooser is used; otherwise the
                // extension-provided file system browser takes over.
                if (NodeContext.getContext().getNodeContainer() != null) {
                    AlchemistFileChooser chooser = new AlchemistFileChooser() {

                        private static final long serialVersionUID = 1103228713686362913L;

                        @Override
                        public void approveSelection() {
                            File f = getSelectedFile();
                            // An unreadable file gets an error message and the chooser stays open;
                            // only readable files reach super.approveSelection.
                            if (!f.canRead()) {
                                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                    "Can not read selected file.", 
                                    "Error", JOptionPane.ERROR_MESSAGE);                                
                            } else {
                                super.approveSelection();
                            }
                        }
                    };

                    // The typed path is turned into a URL and resolved to a local Path to seed the
                    // start directory; a null path or any of the caught exceptions leaves the
                    // chooser's default directory.
                    if (selectedFile != null && selectedFile.length() > 0) {
                        URL url;
                        try {
                            url = FileUtil.toURL(selectedFile);
                            Path localPath;
                            
                            localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                chooser.setCurrentDirectory(localPath.toFile());
                            }
                        } catch (InvalidPathException ex) {
                            // invalid file, that is ok, just do not select a file
                        } catch (MalformedURLException ex) {
                            // invalid file, that is ok, just do not select a file
                        } catch (IOException ex) {
                        } catch (URISyntaxException ex) {
                        }
                    }

                    chooser.setDialogType(AlchemistFileChooser.OPEN_DIALOG);

                    FileNameExtensionFilter docxfilter = new FileNameExtensionFilter();
                    docxfilter.addExtension("docx");
                    docxfilter.setDescription("Microsoft Office Word 2010");
                    chooser.addChoosableFileFilter(docxfilter);

                    FileNameExtensionFilter pptxfilter = new FileNameExtensionFilter();
                    pptxfilter.addExtension("pptx");
                    pptxfilter.setDescription("Microsoft Office PowerPoint 2010");
                    chooser.addChoosableFileFilter(pptxfilter);

                    // Without the accept-all filter, only the Word and PowerPoint filters are
                    // offered.
                    chooser.setAcceptAllFileFilterUsed(false);

                    // Preselects the filter that accepts the typed path, e.g. "report.pptx" picks
                    // the PowerPoint filter. The loop does not break, so the last accepting filter
                    // wins. If the path resolves to null, no filter is set explicitly.
                    if (selectedFile != null && selectedFile.length() > 0) {
                        URL url;
                        try {
                            url = FileUtil.toURL(selectedFile);
                            Path localPath;

                            localPath = FileUtil.resolveToPath(url);
                            if (localPath != null) {
                                FileFilter[] filters = chooser.getChoosableFileFilters();
                                for (int i=0;i<filters.length;i++) {
                                    if (filters[i].accept(localPath.toFile())) {
                                        chooser.setFileFilter(filters[i]);
                                    }
                                }
                            }
                        } catch (InvalidPathException ex) {
                            // invalid file, fall back to the Word filter
                            chooser.setFileFilter(docxfilter);
                        } catch (MalformedURLException ex) {
                            // invalid file, fall back to the Word filter
                            chooser.setFileFilter(docxfilter);
                        } catch (IOException ex) {
                            // Parsing or resolution errors fall back to the Word filter, as an
                            // empty path does below.
                            chooser.setFileFilter(docxfilter);
                        } catch (URISyntaxException ex) {
                            chooser.setFileFilter(docxfilter);
                        }
                    } else {
                        chooser.setFileFilter(docxfilter);
                    }

                    // The dialog is parented to the options panel's container.
                    int returnVal = chooser.showOpenDialog(panel.getParent());
                    if (returnVal == AlchemistFileChooser.APPROVE_OPTION) {
                        String newFile = chooser.getSelectedFile().getAbsolutePath();
                        // Removing before adding keeps each path in the list once, moved to the
                        // end, instead of duplicating it.
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                } else {
                    // Uses the compatible browser with the highest priority value. With no
                    // compatible browser, clicking Browse throws IllegalStateException.
                    FileSystemBrowser browser = FileSystemBrowserExtension.collectFileSystemBrowsers().stream()
                        .filter(b -> b.isCompatible())
                        .sorted((b1, b2) -> b2.getPriority() - b1.getPriority())
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("No applicable file system browser available"));
                    // Suffixes limit the browser to the same two formats as the Swing filters.
                    String[] suffixes = {".docx", ".pptx"};
                    // The JFileChooser codes for files-only and open mode are converted to the
                    // browser's enums; the typed path is passed as the initial selection.
                    final String newFile = browser.openDialogAndGetSelectedFileName(FileSystemBrowser.FileSelectionMode.fromJFileChooserCode(AlchemistFileChooser.FILES_ONLY), FileSystemBrowser.DialogType.fromJFileChooserCode(AlchemistFileChooser.OPEN_DIALOG), panel.getParent(), null, selectedFile, suffixes);
                    // null when the dialog was cancelled
                    if (newFile != null) {
                        m_fileName.removeItem(newFile);
                        m_fileName.addItem(newFile);
                        m_fileName.setSelectedItem(newFile);
                    }
                }
	    }
	});

	// Uses the same key as JC4OReaderNodeModel.CFG_FILE_NAME, so a STRING variable can replace the
	// saved file name.
	final FlowVariableModel fvm =
	    createFlowVariableModel("file_name",
	    FlowVariable.Type.STRING);
        final FlowVariableModelButton fvmBtn =
            new FlowVariableModelButton(fvm);
	fvm.addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(final ChangeEvent e) {
			FlowVariableModel model = (FlowVariableModel)e.getSource();
			// While a variable controls the setting, manual editing and browsing are switched off.
			m_fileName.setEnabled(!model.isVariableReplacementEnabled());
			m_browse.setEnabled(!model.isVariableReplacementEnabled());
			if (model.isVariableReplacementEnabled()) {
				// If the variable has no value, the combo keeps its current text.
				model.getVariableValue().ifPresent(fv ->
				setSelectedFile(fv.getStringValue()));
			}
	    }
	});

	panel.addAncestorListener(new AncestorListener() {
	    @Override
	    public void ancestorRemoved(final AncestorEvent e) {
		    // on close
	    }

	    @Override
	    public void ancestorMoved(final AncestorEvent e) {
		    // ignore
	    }

	    @Override
	    public void ancestorAdded(final AncestorEvent e) {
			// this is the test if dialog opens
			if (fvm.isVariableReplacementEnabled() && fvm.getVariableValue().isPresent()) {
				String newPath = fvm.getVariableValue().get().getStringValue();
				String oldPath = getSelectedFile();
				// Skips the update when the value is null or already equals the editor text.
				if (newPath != null && !newPath.equals(oldPath)) {
					// The update is queued on the event thread instead of running inside the
					// listener.
					ViewUtils.invokeLaterInEDT(() -> setSelectedFile(newPath));
				}
			}
	    }
	});

        // One row: the combo in column 0 takes all extra width, the Browse button in column 1 is
        // fixed at 80 px, and the flow variable button sits in column 2.
        JPanel filePanel = SwingUtil.createSubPanel("Input file location");
        GridBagLayout gridbag = new GridBagLayout(); 
        GridBagConstraints c = new GridBagConstraints();
        filePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);

        // The fileName JComboBox         
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;      
        m_fileName.setRenderer(new ConvenientComboBoxRenderer());
        m_fileName.setEditable(true);
        // Preferred and minimum width of 300 px keep long paths readable when the panel shrinks.
        m_fileName.setPreferredSize(new Dimension(300, 20));
        m_fileName.setMinimumSize(new Dimension(300, 20));
        addComponent(filePanel, m_fileName, gridbag, c);


        // The Browse button
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.;
        c.weighty = 1.;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_browse.setPreferredSize(new Dimension(80, m_browse.getPreferredSize().height));
        m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
        addComponent(filePanel, m_browse, gridbag, c);
	// The flow variable
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0.;
        c.weighty = 1.;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(filePanel, fvmBtn, gridbag, c);

		panel.add(filePanel);
       //end of file location group
		addTab("Options", panel);
    }

    /**
     * Returns the editor's text, which can differ from the selected item while the user is typing.
     */
    public String getSelectedFile() {
		return m_fileName.getEditor().getItem().toString();
    }

    /**
     * Swing state must only be touched on the event thread; from any other thread the call blocks
     * until the selection has been applied there.
     */
    public void setSelectedFile(final String url) {
		if (SwingUtilities.isEventDispatchThread()) {
			m_fileName.setSelectedItem(url);
		} else {
			ViewUtils.invokeAndWaitInEDT(new Runnable() {
				public void run() {
					m_fileName.setSelectedItem(url);
				}
			});
		}
	}

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
	final DataTableSpec[] specs) throws NotConfigurableException {
        // The list is rebuilt from the model's shared history on every load, so only paths
        // recorded in that history survive reopening.
        m_fileName.removeAllItems();
        for (String fileName : JC4OReaderNodeModel.FILE_HISTORY.getHistory()) {
			m_fileName.addItem(fileName);
        }
        // A missing key gives null, which is shown as an empty path.
        final String fileName = settings.getString("file_name", null);
        m_fileName.setSelectedItem(fileName == null ? "" : fileName);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
	throws InvalidSettingsException {

        // Writes the raw editor text; format checks happen in the model's validateSettings.
        settings.addString(JC4OReaderNodeModel.CFG_FILE_NAME, m_fileName.getEditor().getItem().toString());
    }
}
