/*
 * Provides the KNIME settings dialog for the structure checker node, with two tabs. The first tab
 * embeds the config builder panel of a new StructureCheckerEditor above a structure column
 * selector; the second holds a StructureCheckerOptionsPanel. Loading parses the text stored under
 * "structureCheckerConfig" through the panel's ConfigurationHandler and replaces the panel's
 * items, then loads the column and the options. Saving rejects an invalid configuration, writes
 * the panel's item list back as text under the same key, and only then saves the column and the
 * options. The panel and its handler are set once in the constructor and shared by both methods.
 */
package jp.co.selnevio.cheminfo.jchem.structurechecker;

import chemaxon.marvin.util.SwingUtil;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "StructureChecker" Node.
 */
final class StructureCheckerNodeDialog extends MarvinNodeDialogPane {

	/**
	 * The editor is created only to supply the config builder panel; that panel and its handler
	 * are cached in the next two fields.
	 */
	private final StructureCheckerEditor m_structureCheckerEditor;
    private ConfigBuilderPanel m_configBuilderPanel;
    private ConfigurationHandler m_configurationHandler;
    private final DialogComponentColumnNameSelection m_column;
    private final StructureCheckerOptionsPanel m_structureCheckerOptionsPanel;

    StructureCheckerNodeDialog() {
    	m_structureCheckerEditor = new StructureCheckerEditor();
		/***** First tab *****/
        m_column = StructureColumnUtil.createStructureColumnNameSelection(StructureCheckerNodeModel.createStructureColumnModel(), 0);
		// Options panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel structureCheckerPanel = SwingUtil
				.createSubPanel("Structure Checker");
		GridBagLayout grigbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		structureCheckerPanel.setLayout(grigbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1d;
		c.weighty = 1d;
		m_configBuilderPanel = m_structureCheckerEditor.getPanel();
		// Preferred and minimum size are both 900x450, so the surrounding layout cannot shrink the
		// panel below that.
		m_configBuilderPanel.setPreferredSize(new Dimension(900, 450));
		m_configBuilderPanel.setMinimumSize(new Dimension(900, 450));
		// The same handler both parses on load and serializes on save, so the stored text
		// round-trips through one format.
		m_configurationHandler = m_configBuilderPanel.getConfigurationHandler();

		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		addComponent(structureCheckerPanel, m_configBuilderPanel, grigbag, c);
		panel.add(structureCheckerPanel);
		JPanel columnPanel = SwingUtil
		.createSubPanel("Structure column");
		grigbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(grigbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The column sub-panel stretches across the tab width, while the selector inside it keeps
		// its own size (see createStructureColumnPanel).
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(columnPanel, 
				createStructureColumnPanel(), 
				grigbag, 
				c);
		panel.add(columnPanel);
        addTab("Options", panel);
        /***** Second tab *****/
        m_structureCheckerOptionsPanel = new StructureCheckerOptionsPanel();
        addTab("Structure Checker Options", m_structureCheckerOptionsPanel);
    }

    /**
     * 
     * @return structure Column Panel
     */
    private JPanel createStructureColumnPanel() {
    	JPanel panel = new JPanel();
        GridBagLayout grigbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(grigbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// NONE with WEST anchoring keeps the selector at its preferred size, pinned to the left
		// edge.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Add the input structure column selection
		addComponent(panel, m_column.getComponentPanel(), grigbag, c);
		return panel;
	}
    
	/**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        // A missing key yields "", which takes the else branch and leaves the panel empty.
        String structureCheckerConfig = settings.getString("structureCheckerConfig", "");
		if (structureCheckerConfig != null && structureCheckerConfig.length() > 0) {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(structureCheckerConfig.getBytes());
				List<Item> items = m_configurationHandler.readConfiguration(stream);
				// Clearing after a successful parse makes the stored items replace the current
				// ones instead of being appended to them.
				m_configBuilderPanel.clear();
				m_configBuilderPanel.addItems(items);
				stream.close();
			} catch (IOException e) {
				// A parse failure also empties the panel and raises no error, so the dialog opens
				// with no configuration.
				m_configBuilderPanel.clear();
			}
		} else {
			m_configBuilderPanel.clear();
		}        
		// Column and options load whatever happened to the configuration text above.
		m_column.loadSettingsFrom(settings, specs);
        m_structureCheckerOptionsPanel.loadSettingsFrom(settings, specs);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
    	// When the configuration is invalid, nothing is written and the dialog refuses to save
    	// with the message below.
    	boolean isValidConfiguration = m_configBuilderPanel.isValidConfiguration();
		if (isValidConfiguration) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();				
				List<Item> items = m_configBuilderPanel.getItemList();				
	            m_configurationHandler.writeConfiguration(items, stream);
	            stream.flush();
				// The key must match the one read in loadSettingsFrom, or saved configurations
				// would not reload.
				settings.addString("structureCheckerConfig", stream.toString());
				stream.close();
			} catch (IOException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
			// Reached only after the configuration text was written, so column and options are
			// never saved without it.
			m_column.saveSettingsTo(settings);
			m_structureCheckerOptionsPanel.saveSettingsTo(settings);
		} else {
			throw new InvalidSettingsException("Please set a correct configuration.");
		}
    }
}
