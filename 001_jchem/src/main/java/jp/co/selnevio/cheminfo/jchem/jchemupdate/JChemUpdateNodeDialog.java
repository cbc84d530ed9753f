/*
 * Builds the settings dialog for a node that writes rows into a JChem structure table. It has an
 * Options tab built here and Advanced, Create Table and SQL types tabs backed by separate panel
 * objects. Loading needs the first input port's JChem database spec: it opens a connection from
 * that spec's stored settings to fill the editable table-name combo, then restores each control
 * from its settings key. Saving writes the same keys back, with the SQL type settings nested under
 * "sql_types". The append box gates the insert/update buttons, and those gate the id column
 * selector, through item listeners added in the constructor and createModePanel.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;

import org.knime.core.data.IntValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.KnimeEncryption;

/**
 * <pre>
 * Dialog window of write nodes.
 * </pre>
 */
final class JChemUpdateNodeDialog extends MarvinNodeDialogPane {

    /**
     * The logger instance which logs important information to the log file
     */
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(JChemUpdateNodeDialog.class);



    /**
     * Editable combo, so a table name that is not yet in the database can be typed in;
     * saveSettingsTo reads the editor text, not the selected item.
     */
    final private JComboBox m_structureTableName = new JComboBox();
    final private JCheckBox m_append = new JCheckBox("... to existing table (if any!)");

    /**
     * Groups insert and update so that only one can be selected; the saved "mode" value is the
     * selected button's action command, "insert" or "update".
     */
    final private ButtonGroup m_mode = new ButtonGroup();
    final private JRadioButton m_insert = new JRadioButton("Insert");
    final private JRadioButton m_update = new JRadioButton("Update");
    /**
     * The id column is enabled only while append is ticked and Update is selected; every other
     * combination disables it through the listeners.
     */
    final private SettingsModelString m_idColumnModel = JChemUpdateNodeModel
            .createIdColumnModel();
    /**
     * Lists columns of the spec at port index 1, not the database port 0, and offers only
     * IntValue-compatible columns; the false flag marks the selection as not required.
     */
    final private DialogComponentColumnNameSelection m_idColumn =
            new DialogComponentColumnNameSelection(m_idColumnModel,
                                                   "The id column", 1, false,
                                                   new Class< ? >[]{IntValue.class});


    final private JCheckBox m_halt = new JCheckBox("Halt if an error occurs");
    final private JCheckBox m_chiral = new JCheckBox("Set chiral flag for MDL formats");
    final private JCheckBox m_empty = new JCheckBox("Allow empty structures");

    /**
     * Each of these three panels loads and saves its own part of the settings passed to this
     * dialog.
     */
    final private AdvancedPanel m_advancedPanel;
    final private CreateTablePanel m_createTablePanel;
    final private DBSQLTypesPanel m_typePanel;

    /**
     * Construct new dialog pane.
     */
    JChemUpdateNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // A checkbox fires this only when its state actually changes. Ticking it enables both mode
        // buttons and lets the id column follow the current mode; unticking disables all three.
        m_append.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_insert.setEnabled(true);
                    m_update.setEnabled(true);
                    if (m_insert.isSelected()) {
                        m_idColumnModel.setEnabled(false);
                    }
                    if (m_update.isSelected()) {
                        m_idColumnModel.setEnabled(true);
                    }
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    m_insert.setEnabled(false);
                    m_update.setEnabled(false);
                    m_idColumnModel.setEnabled(false);
                }
            }
        });
        
        // Grid rows: row 0 holds the label and the name combo, row 1 the append box, and row 2 the
        // mode panel.
        JPanel tablePanel = SwingUtil.createSubPanel("Target structure Table");

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        tablePanel.setLayout(gridbag);
        
        c.insets = new java.awt.Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(tablePanel, "The target structure table ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_structureTableName.setEditable(true);
        m_structureTableName.setPreferredSize(new java.awt.Dimension(200, 20));
        m_structureTableName.setMinimumSize(new java.awt.Dimension(200, 20));
        addComponent(tablePanel, m_structureTableName, gridbag, c);
        
        m_append.setToolTipText("Table structure from input and database table must match!");
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Lets the append box span the rest of the row. The constraint object is reused, so the
        // mode panel below also keeps REMAINDER.
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(tablePanel, m_append, gridbag, c);
        
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(tablePanel, createModePanel(), gridbag, c);
        
        panel.add(tablePanel);
        
        JPanel updatePanel = SwingUtil.createSubPanel("Update options");

        // Fresh constraints so the REMAINDER width set above does not leak into this two-column
        // grid.
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        updatePanel.setLayout(gridbag);
        c.insets = new java.awt.Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(updatePanel, m_halt, gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(updatePanel, "Duplicate filtering has been a table option", gridbag, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(updatePanel, m_chiral, gridbag, c);
        
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(updatePanel, m_empty, gridbag, c);
        
        panel.add(updatePanel);
        
        addTab("Options", panel);
        
        m_advancedPanel = new AdvancedPanel();
        addTab("Advanced", m_advancedPanel);

        m_createTablePanel = new CreateTablePanel();
        addTab("Create Table", m_createTablePanel);


        m_typePanel = new DBSQLTypesPanel();
        final JScrollPane scroll = new JScrollPane(m_typePanel);
        // Gives the scroll pane the Options panel's preferred size, so a long type list scrolls
        // instead of enlarging the dialog.
        scroll.setPreferredSize(panel.getPreferredSize());
        addTab("SQL types", scroll);
    }


    /**
     * Builds one row holding a label, the Insert and Update buttons and the id column selector.
     * The buttons and the id model start disabled, matching an unticked append box until the
     * append listener changes them.
     */
    private JPanel createModePanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        
        m_insert.setActionCommand("insert");
        m_mode.add(m_insert);
        // Insert never uses the id column, so selecting it always disables the selector.
        m_insert.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_idColumnModel.setEnabled(false);
                }
            }
        });

        m_update.setActionCommand("update");
        m_mode.add(m_update);
        // This follows m_append, so selecting "Update" by code leaves the id column disabled
        // while append is unticked.
        m_update.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    m_idColumnModel.setEnabled(m_append.isSelected());
                }
            }
        });

        c.insets = new java.awt.Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(panel, "Inserting or Updating rows ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_insert.setEnabled(false);
        addComponent(panel, m_insert, gridbag, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_update.setEnabled(false);
        addComponent(panel, m_update, gridbag, c);
        
        c.gridx = 3;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_idColumnModel.setEnabled(false);
        addComponent(panel, m_idColumn.getComponentPanel(), gridbag, c);
        
        return panel;
    }


    /**
     * Fills the combo box with the structure table names of the connected JChem database.
     */
    private void loadStructureTableName(final JChemDatabasePortObjectSpec dbSpec,
                                            final JComboBox tableNames) throws NotConfigurableException {
        
        // Declared outside the try so the finally block can close whatever connection was opened,
        // even when listing the tables fails.
        Connection conn = null;
        final String driver, url, loginName;
        String password = null;
        String propertyTable;
        
        try {
            final ConfigRO model = dbSpec.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");

            // The presence of a credential name picks the path. With it, login and password come
            // from the workflow credentials; without it, they come from the stored login name and
            // the encrypted password.
            final boolean useCredential =
                    model.containsKey("credential_name");
            if (useCredential) {
                final CredentialsProvider cp =
                        getCredentialsProvider();
                final String credName =
                        model.getString("credential_name");
                final ICredentials cred = cp.get(credName);

                loginName = cred.getLogin();
                password = cred.getPassword();
                // A credential without a password is still used, with "" as the password, so that
                // connecting is attempted rather than failing here.
                if (password == null) {
                    
                    LOGGER.warn("Credentials/Password has not been set, " +
                            "using empty password.");
                    password = "";
                    
                }
            } else {
                loginName = model.getString("login_name");

                // If decryption fails, the dialog cannot open and names the reason.
                try {
                    password =
                            KnimeEncryption.decrypt(
                                    model.getString("password"));
                } catch (Exception e) {
                    
                    LOGGER.error("Password could not be decrypted, " + "reason: "
                            + e.getMessage());
                    throw new NotConfigurableException("Password could not be decrypted, reason: "
                            + e.getMessage());
                }

            }

            // The connection is handed to a ConnectionHandler together with the property table
            // name; the table names are read through that handler.
            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            final ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);
            if (ch.isConnected()) {
                // Clears earlier entries so reopening the dialog does not list each table twice.
                tableNames.removeAllItems();

                final DatabaseProperties dbProp =
                        new DatabaseProperties(ch, false);
                for (final Object structureTableName : dbProp
                        .getStructureTableNames()) {
                    // Each entry returned by getStructureTableNames is cast to String; an entry of
                    // another type would throw ClassCastException.
                    final String tableName = (String) structureTableName;
                    tableNames.addItem(tableName);
                }
            } else {
                // An unconnected handler blocks the dialog from opening and passes on the
                // handler's error text.
                throw new NotConfigurableException(ch
                        .getErrorMessage());
            }
        } catch (InvalidSettingsException e) {
            // Missing connection keys and database errors both become NotConfigurableException, so
            // the dialog does not open and shows the message.
            throw new NotConfigurableException(e.getMessage());
        } catch (SQLException e) {
            throw new NotConfigurableException(e.getMessage());
        }  finally {
            // The connection is closed on every path. A failure while closing also stops the
            // dialog from opening.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                throw new NotConfigurableException(e.getMessage());
            }
        }
    }




    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) throws NotConfigurableException {
        JChemDatabasePortObjectSpec dbSpec;
        try {
            // Only the first port is checked for the database spec. A spec of another type is
            // reported by its own message; a null spec passes the cast and is caught just below.
            dbSpec = (JChemDatabasePortObjectSpec) specs[0];
        } catch (ClassCastException cce) {
            throw new NotConfigurableException(
                    "Wrong type of PortObject for JChem Database Connection, expecting JChemDatabaseSpec!");
        }
        
        if (dbSpec==null) {
            throw new NotConfigurableException(
                    "Need JChem Database Connection to configure dialog. Configure or execute predecessor JChemManager node.");
        }
        
        // Table names are listed before the saved name is set. If the name is already listed it
        // shows as selected; otherwise the editable combo simply shows it as text.
        loadStructureTableName(dbSpec, m_structureTableName);
        
        final String structureTableName = settings.getString("structure_table_name",
                                                       null);
        // Null becomes "", so a node that was never configured opens with an empty table name.
        m_structureTableName.setSelectedItem((structureTableName == null) ? ""
                : structureTableName);
        
        final boolean append = settings.getBoolean("append", false);
        // Append must be restored before mode. If "update" is restored while append is ticked, the
        // update listener reads the append state and enables the id column; restored in the other
        // order, it would stay disabled.
        m_append.setSelected(append);
        
        final String mode = settings.getString("mode", null);
        // Missing mode defaults to insert. The button is found by matching the action commands set
        // in createModePanel.
        setSelectedCommand(m_mode, mode == null ? "insert" : mode);

        m_idColumn.loadSettingsFrom(settings, specs);

        // Defaults when a key is absent: halt true, chiral false, empty structures allowed true.
        final boolean halt = settings.getBoolean("halt", true);
        m_halt.setSelected(halt);
        
        final boolean chiral = settings.getBoolean("chiral", false);
        m_chiral.setSelected(chiral);
        
        final boolean empty = settings.getBoolean("empty", true);
        m_empty.setSelected(empty);

        m_advancedPanel.loadSettingsFrom(settings, specs);
        m_createTablePanel.loadSettingsFrom(settings, specs);
        
        // Settings without a "sql_types" subtree make the type panel load from null instead.
        try {
            final NodeSettingsRO typeSettings = settings.getNodeSettings("sql_types");
            m_typePanel.loadSettingsFrom(typeSettings, specs);
        } catch (InvalidSettingsException e) {
            m_typePanel.loadSettingsFrom(null, specs);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Reads the editor's text rather than the selected item, so a typed name that is not in
        // the list is saved as typed.
        settings.addString("structure_table_name", m_structureTableName.getEditor()
                .getItem().toString());
        
        settings.addBoolean("append", m_append.isSelected());
        
        // Stores the selected button's action command, the same value that loadSettingsFrom passes
        // back to setSelectedCommand.
        settings.addString("mode", getSelectionCommand(m_mode));
        
        m_idColumn.saveSettingsTo(settings);

        settings.addBoolean("halt", m_halt.isSelected());
        settings.addBoolean("chiral", m_chiral.isSelected());
        settings.addBoolean("empty", m_empty.isSelected());
        
        m_advancedPanel.saveSettingsTo(settings);
        m_createTablePanel.saveSettingsTo(settings);
        // Nested under "sql_types" so that loadSettingsFrom can read this subtree back with
        // getNodeSettings.
        final NodeSettingsWO typeSettings = settings.addNodeSettings("sql_types");
        m_typePanel.saveSettingsTo(typeSettings);
    }


}
