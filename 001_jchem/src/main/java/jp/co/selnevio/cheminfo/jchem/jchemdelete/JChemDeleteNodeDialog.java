/*
 * Builds the options dialog for the JChem delete node: an editable combo box for the target
 * structure table, and two radio buttons that choose between deleting rows with a WHERE condition
 * and dropping the table. When the dialog opens, loadSettingsFrom connects to the database
 * described by the incoming port spec, fills the combo with the structure tables the database
 * reports and closes the connection. It then applies the saved settings. saveSettingsTo writes the
 * same three keys (structure_table_name, deleteType, where) that the node model reads back.
 */
package jp.co.selnevio.cheminfo.jchem.jchemdelete;

import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.marvin.util.SwingUtil;
import chemaxon.util.ConnectionHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.KnimeEncryption;

final class JChemDeleteNodeDialog extends MarvinNodeDialogPane {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemDeleteNodeDialog.class);

	/**
	 * Editable, so a table name typed by hand is kept even when it is not among the names read
	 * from the database.
	 */
	private final JComboBox m_structureTableName = new JComboBox();

	/**
	 * Groups the two radio buttons; their action commands, deleteRows and dropTable, are exactly
	 * the strings the model compares its delete type against.
	 */
	private final ButtonGroup m_deleteType = new ButtonGroup();

	/**
	 * Holds condition text that the model places after WHERE; the listeners below enable it only
	 * while the delete-rows option is selected.
	 */
	private final JTextField m_where = new JTextField("");

	JChemDeleteNodeDialog() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Target table panel
		JPanel tablePanel = SwingUtil.createSubPanel("Target structure Table");
		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is reused for every cell, so each field that differs between
		// cells is set again before each add.
		GridBagConstraints c = new GridBagConstraints();
		tablePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addLabel(tablePanel, "The target structure table ", gridbag, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_structureTableName.setEditable(true);
		m_structureTableName.setPreferredSize(new Dimension(200, 20));
		m_structureTableName.setMinimumSize(new Dimension(200, 20));
		addComponent(tablePanel, m_structureTableName, gridbag, c);
		panel.add(tablePanel);

		// Delete options panel
		JPanel deletePanel = SwingUtil.createSubPanel("Delete options");
		gridbag = new GridBagLayout();
		// Fresh constraints for the second panel, so the weights and fill left over from the table
		// panel do not carry over.
		c = new GridBagConstraints();
		deletePanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);

		// Delete rows
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		JRadioButton deleteRows = new JRadioButton("Delete rows WHERE");
		deleteRows.setActionCommand("deleteRows");
		m_deleteType.add(deleteRows);
		addComponent(deletePanel, deleteRows, gridbag, c);
		// Reacts only to selection; the drop-table listener handles the opposite case, so together
		// they keep the WHERE field's enabled state in step with the chosen button.
		deleteRows.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_where.setEnabled(true);
				}
			}
		});

		// Where clause
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		// The WHERE field stretches across its cell, while the buttons and the combo keep fill
		// NONE.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_where.setPreferredSize(new Dimension(150, 20));
		m_where.setMinimumSize(new Dimension(150, 20));
		addComponent(deletePanel, m_where, gridbag, c);

		// Drop table
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// The drop button spans from column 0 to the end of its row instead of sharing the column
		// grid with the WHERE field above.
		c.gridwidth = GridBagConstraints.REMAINDER;
		JRadioButton dropTable = new JRadioButton("Drop table");
		dropTable.setActionCommand("dropTable");
		m_deleteType.add(dropTable);
		addComponent(deletePanel, dropTable, gridbag, c);
		// Disables the WHERE field while dropping is selected; its text is kept and is still
		// written by saveSettingsTo.
		dropTable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_where.setEnabled(false);
				}
			}
		});

		panel.add(deletePanel);
		this.addTab("Options", panel);
	}

	/**
	 * Replaces the items of tableNames with the structure table names the JChem database reports.
	 * The login comes from the workflow credentials named in the connection model when that key is
	 * present, otherwise from the stored login and decrypted password. Settings, decryption and
	 * SQL errors, and a handler that reports no connection, all surface as
	 * NotConfigurableException, so the dialog cannot open.
	 */
	private void loadStructureTableName(JChemDatabasePortObjectSpec dbSpec, JComboBox tableNames) throws NotConfigurableException {
		Connection conn = null;
		try {
			String driver = null, url = null, loginName = null, password = null, propertyTable = null;
			final ConfigRO model = dbSpec.getConnectionModel();
			driver = model.getString("driver");
			url = model.getString("url");
			propertyTable = model.getString("property_table");
			boolean useCredential = model.containsKey("credential_name");
			if (useCredential) {
				// $JL-EXC$ not handling InvalidSettingsException
				CredentialsProvider cp = getCredentialsProvider();
				// $JL-EXC$
				String credName = model.getString("credential_name");
				ICredentials cred = cp.get(credName);
				loginName = cred.getLogin();
				password = cred.getPassword();
				if (password == null) {
					LOGGER.warn("Credentials/Password has not been set, using empty password.");
					password = "";
				}
			} else {
				loginName = model.getString("login_name");
				try {
					String coded = model.getString("password");
					password = KnimeEncryption.decrypt(coded);
				} catch (Exception e) {
					LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
					throw new NotConfigurableException("Password could not be decrypted, reason: " + e.getMessage());
				}
			}
			conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
			ConnectionHandler ch = new ConnectionHandler();
			ch.setConnection(conn);
			ch.setPropertyTable(propertyTable);
			if (ch.isConnected()) {
				// The list is cleared only after the connection is confirmed, so a failed
				// connection throws before the existing items are touched.
				tableNames.removeAllItems();
				DatabaseProperties dbProp = new DatabaseProperties(ch, false);
				for (Object structureTableName : dbProp.getStructureTableNames()) {
					String tableName = (String) structureTableName;
					tableNames.addItem(tableName);
				}
			} else {
				throw new NotConfigurableException(ch.getErrorMessage());
			}
		} catch (InvalidSettingsException e) {
			// $JL-EXC$ rethrow it to inform the framework
			throw new NotConfigurableException(e.getMessage());
		} catch (SQLException e) {
			// $JL-EXC$ rethrow it to inform the framework
			throw new NotConfigurableException(e.getMessage());
		} finally {
			// Closing runs on every path; an SQL error here replaces any exception already leaving
			// the try block.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				// $JL-EXC$ rethrow it to inform the framework
				throw new NotConfigurableException(e.getMessage());
			}
		}
	}

	/**
	 * The first input spec must be a non-null JChemDatabasePortObjectSpec. The table list is
	 * loaded first, and then the saved name is put into the editable combo whether or not it is
	 * among the listed names.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
		JChemDatabasePortObjectSpec dbSpec;
		try {
			dbSpec = (JChemDatabasePortObjectSpec) specs[0];
		} catch (ClassCastException cce) {
			// $JL-EXC$ Setting new message
			throw new NotConfigurableException("Wrong type of PortObject for JChem Database Connection, expecting JChemDatabaseSpec!");
		}
		if (dbSpec == null) {
			throw new NotConfigurableException("Need JChem Database Connection to configure dialog. Configure or execute predecessor JChemManager node.");
		}
		loadStructureTableName(dbSpec, m_structureTableName);

		// Load target structure table name
		String structureTableName = settings.getString("structure_table_name", null);
		m_structureTableName.setSelectedItem(structureTableName == null ? "" : structureTableName);

		// Load delete type
		String deleteType = settings.getString("deleteType", null);
		// Without a saved delete type the dialog falls back to deleteRows, the same initial value
		// the model uses.
		setSelectedCommand(m_deleteType, (deleteType == null) ? "deleteRows" : deleteType);

		// Load where clause
		String where = settings.getString("where", null);
		m_where.setText(where == null ? "" : where);
	}

	/**
	 * The table name is read from the combo's editor rather than from its selection, so typed text
	 * is saved. The WHERE text is trimmed, so input made only of spaces is saved as an empty
	 * string.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		settings.addString("structure_table_name", m_structureTableName.getEditor().getItem().toString());
		settings.addString("deleteType", getSelectionCommand(m_deleteType));
		settings.addString("where", m_where.getText().trim());
	}
}
