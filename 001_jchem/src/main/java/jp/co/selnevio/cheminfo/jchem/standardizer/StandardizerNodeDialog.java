/*
 * Provides the KNIME settings dialog of the standardizer node, embedding the configuration builder
 * panel of its own StandardizerEditor. loadSettingsFrom turns the stored configuration string into
 * panel items through StandardizerConfigurationHandler and restores the structure column and
 * append options. saveSettingsTo goes the other way and refuses to save while the panel reports an
 * invalid configuration. The append checkbox enables the name field and fills in a default name
 * when the field is blank.
 */
package jp.co.selnevio.cheminfo.jchem.standardizer;

import chemaxon.marvin.util.SwingUtil;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/** 
 * Standardizer node dialog.
 * 
 */
final class StandardizerNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Each dialog builds its own editor application, and the panel shown in the Options tab is
	 * taken from it.
	 */
	private final StandardizerEditor m_standardizerEditor = new StandardizerEditor();

	private ConfigBuilderPanel m_configBuilderPanel;

	private ConfigurationHandler m_configurationHandler;

	private final DialogComponentColumnNameSelection m_column = StructureColumnUtil.createStructureColumnNameSelection(StandardizerNodeModel
                                                                                                                                                .createStructureColumnModel(), 0);

	private final JCheckBox m_append = new JCheckBox("Append column");

	private final JTextField m_appendColumnName = new JTextField("");

	/**
	 * Creates the node dialog
	 */
	StandardizerNodeDialog() {

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// listener for the append column checkbox
		m_append.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_appendColumnName.setEnabled(true);
					// if no name was specified, set the default name
					if (m_appendColumnName.getText().trim().length() == 0) {
						// Only a blank name is replaced: with structure column Mol selected the
						// field becomes "Mol (Standardized)", while a name the user typed is kept.
						m_appendColumnName.setText(String.valueOf(m_column.getSelected()) + " (Standardized)");
					}
				}
				else if (e.getStateChange() == ItemEvent.DESELECTED) {
					m_appendColumnName.setEnabled(false);
				}
			}
		});

		// standardizer
		JPanel standardizerPanel = SwingUtil.createSubPanel("Standardizer");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		standardizerPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1.0;
		c.weighty = 1.0;

		m_configBuilderPanel = m_standardizerEditor.getPanel();
		// Preferred and minimum sizes are both 900 by 450, so the layout cannot shrink the builder
		// panel below that.
		m_configBuilderPanel.setPreferredSize(new Dimension(900, 450));
		m_configBuilderPanel.setMinimumSize(new Dimension(900, 450));
		m_configurationHandler = new StandardizerConfigurationHandler();

		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		addComponent(standardizerPanel, m_configBuilderPanel, gridbag, c);
		panel.add(standardizerPanel);

		// structure column name
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(columnPanel, createStructureColumnPanel(), gridbag, c);
		panel.add(columnPanel);

		addTab("Options", panel);
	}

	private JPanel createStructureColumnPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(panel, m_column.getComponentPanel(), gridbag, c);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(panel, m_append, gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// Starts disabled to match the unchecked box; from then on the item listener toggles it.
		m_appendColumnName.setEnabled(false);
		m_appendColumnName.setPreferredSize(new Dimension(100, 20));
		m_appendColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(panel, m_appendColumnName, gridbag, c);

		return panel;
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Standardizer
		String standardizerConfig = settings.getString("standardizerConfig", "");
		// An empty string, the default when nothing was saved, just clears the panel.
		if (standardizerConfig != null && standardizerConfig.length() > 0) {
			try {
				// getBytes here and ByteArrayOutputStream.toString in saveSettingsTo both use the
				// platform default charset, so the saved string and its re-read bytes match on one
				// machine.
				ByteArrayInputStream stream = new ByteArrayInputStream(standardizerConfig.getBytes());
				List<Item> items = m_configurationHandler.readConfiguration(stream);
				// The panel is cleared only after parsing succeeds; any failure, including the
				// IllegalArgumentException from the handler, also ends in an empty panel instead
				// of an error.
				m_configBuilderPanel.clear();
				m_configBuilderPanel.addItems(items);
				stream.close();
			}
			catch (IOException e) {
				m_configBuilderPanel.clear();
			}
			catch (RuntimeException e) {
				m_configBuilderPanel.clear();
			}
		}
		else {
			m_configBuilderPanel.clear();
		}

		// Column name
		m_column.loadSettingsFrom(settings, specs);

		// Append column
		boolean append = settings.getBoolean("append", false);
		// setSelected fires the item listener only when the state changes. It runs before the
		// saved name is restored, so a stored name replaces any default the listener wrote.
		m_append.setSelected(append);

		// Append column name
		String appendColumnName = settings.getString("appendColumnName", null);
		// A missing name shows as an empty field even when append is checked.
		m_appendColumnName.setText(appendColumnName == null ? "" : appendColumnName);
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Standardizer
		if (m_configBuilderPanel.isValidConfiguration()) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				List<Item> items = m_configBuilderPanel.getItemList();
				// The handler drops items that are not wrapped standardizer actions, logging a
				// warning for each.
				m_configurationHandler.writeConfiguration(items, stream);
				stream.flush();
				settings.addString("standardizerConfig", stream.toString());
				stream.close();
			}
			catch (IOException e) {
				throw new InvalidSettingsException(e.getMessage());
			}

		}
		else {
			throw new InvalidSettingsException("Please set a correct configuration.");
		}

		// Column name
		m_column.saveSettingsTo(settings);

		// Append column
		settings.addBoolean("append", m_append.isSelected());

		// Append column name
		settings.addString("appendColumnName", m_appendColumnName.getText().trim());
	}

}
