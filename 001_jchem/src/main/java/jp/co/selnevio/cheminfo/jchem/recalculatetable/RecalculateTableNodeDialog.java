/*
 * Builds the settings pane for the table recalculation node. It holds a target structure table
 * combo box, an "all tables" checkbox that disables that combo box, and three checkboxes that
 * choose which parts get recalculated. When the dialog opens, loadSettingsFrom needs a JChem
 * database spec on the first input port. It connects to that database to list its structure
 * tables, then restores the saved choices. saveSettingsTo writes the same five setting keys that
 * the node model reads back.
 */
package jp.co.selnevio.cheminfo.jchem.recalculatetable;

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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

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

/**
 * <code>NodeDialog</code> for the "RecalculateTable" Node.
 */
final class RecalculateTableNodeDialog extends MarvinNodeDialogPane {

    /**
     * Used only for the warning about an unset credential password.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RecalculateTableNodeDialog.class);
    
    /**
     * The combo box is made editable below, so a name that is not in the list can still be typed
     * in; saveSettingsTo reads the editor text rather than the selected item.
     */
    private final JComboBox m_structureTableName = new JComboBox();
    /**
     * Selecting this makes the single table name irrelevant, and the listener in the constructor
     * then disables the combo box.
     */
    private final JCheckBox m_allTables = new JCheckBox("Recalculate all tables");
    private final JCheckBox m_jchemTable = new JCheckBox("JChem table (without Chemical Terms and Molecular Descriptors)");
    private final JCheckBox m_ct = new JCheckBox("Chemical Terms");
    private final JCheckBox m_md = new JCheckBox("Molecular Descriptors");
    
    /**
     * New dialog pane for configuring the node.
     */
    RecalculateTableNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Swing fires this listener only when the checkbox state really changes, and that includes
        // the setSelected call in loadSettingsFrom. Restoring a saved true therefore disables the
        // combo box, while restoring false leaves it at its default enabled state.
        this.m_allTables.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    //if all tables is selected, then structure table name is disabled
                    m_structureTableName.setEnabled(false);
                }else if(e.getStateChange() == ItemEvent.DESELECTED) {
                    m_structureTableName.setEnabled(true);
                }
            }
        });
        
        
        
        // Row 0 puts the label in column 0 and the combo box in column 1; row 1 holds the
        // all-tables checkbox.
        JPanel tablePanel = SwingUtil.createSubPanel("Target structure Table");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        tablePanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        // The target structure table                
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(tablePanel, "The target structure table ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;        
        // Weight 1 hands the spare width to this column, but fill NONE keeps the combo box at its
        // fixed 200x20 size.
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        m_structureTableName.setEditable(true);
        m_structureTableName.setPreferredSize(new Dimension(200, 20));
        m_structureTableName.setMinimumSize(new Dimension(200, 20));
        addComponent(tablePanel, m_structureTableName, gridbag, c);                
        
        // Recalculate all tables? 
        c.gridx = 0;
        c.gridy = 1;        
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER lets the checkbox span both columns of the row above.
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent(tablePanel, m_allTables, gridbag, c);
        
        panel.add(tablePanel);
        
        
        JPanel recalculationPanel = SwingUtil.createSubPanel("Recalculation options");
        // New layout and constraints objects are created so that the REMAINDER gridwidth and the
        // old insets are not carried into the second panel.
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        recalculationPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        
        // JChem table option
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(recalculationPanel, m_jchemTable, gridbag, c);
        
        // CT column option
        c.gridx = 0;
        c.gridy = 1;        
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(recalculationPanel, m_ct, gridbag, c);
        
        // MD table option
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(recalculationPanel, m_md, gridbag, c);
        
        panel.add(recalculationPanel);
        
        
        addTab("Options", panel);
    }
    
    /**
     * Replaces the items of tableNames with the structure table names found in the database that
     * dbSpec describes. The driver, url and property table come from the spec's connection model.
     * The login comes either from a named workflow credential or from a stored login name plus an
     * encrypted password. Every failure is turned into NotConfigurableException, so the dialog
     * cannot open without a working connection.
     */
    private void loadStructureTableName(JChemDatabasePortObjectSpec dbSpec, JComboBox tableNames) throws NotConfigurableException {
        
        // to get the property table
        Connection conn = null;
        String driver = null;
        String url = null;
        String loginName = null;
        String password = null;
        String propertyTable = null;
        
        try{
            
            ConfigRO model = dbSpec.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");
            
            // A credential_name key in the connection model selects the credential path; without
            // it, login_name and password must be present.
            boolean USE_CREDENTIAL = model.containsKey("credential_name");
            
            if (USE_CREDENTIAL) {
                CredentialsProvider cp = this.getCredentialsProvider();
                String credName = model.getString("credential_name");
                ICredentials cred = cp.get(credName);
                loginName = cred.getLogin();
                password = cred.getPassword();
                // A credential without a password falls back to an empty password after a warning,
                // instead of failing.
                if (password == null) {
                    LOGGER.warn("Credentials/Password has not been set, using empty password.");
                    password = "";
                }
            } else {
                loginName = model.getString("login_name");
                
                try {
                    // On a decryption failure the error is logged and the dialog cannot open.
                    password = KnimeEncryption.decrypt(model.getString("password"));
                } catch (Exception e) {
                    LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
                    throw new NotConfigurableException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }

            //get the connection then get the properties
            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            // The property table name is set on the handler before DatabaseProperties reads table
            // metadata through it.
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);                      
             
            
            if (ch.isConnected()) {
                
                // The combo box is cleared first, so reopening the dialog does not add the same
                // names twice.
                tableNames.removeAllItems();
                DatabaseProperties dbProp = new DatabaseProperties(ch, false);
                //get the structure tables
                for (Object structureTableName : dbProp.getStructureTableNames()) {
                    // The list is cast element by element to String; any other element type would
                    // throw ClassCastException.
                    String tableName = (String) structureTableName;
                    tableNames.addItem(tableName);
                }
            } else {
                throw new NotConfigurableException(ch.getErrorMessage());
            }
            
        } catch (InvalidSettingsException e) {
            throw new NotConfigurableException(e.getMessage());
        } catch (SQLException e) {
            throw new NotConfigurableException(e.getMessage());
        } finally {
            // The connection is closed on both success and failure; an error while closing also
            // prevents the dialog from opening.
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
        
        // specs[0] may be null when the predecessor is not configured; casting null succeeds, so
        // that case reaches the null check below instead of the catch.
        JChemDatabasePortObjectSpec dbSpec = null;
        try{
            dbSpec = (JChemDatabasePortObjectSpec)specs[0];
        }catch(ClassCastException cce){
            throw new NotConfigurableException("Wrong type of PortObject for JChem Database Connection, expecting JChemDatabaseSpec!");
        }
        
        if(dbSpec != null){
            
                // This must run before the saved name is selected, because it calls
                // removeAllItems, which would clear a selection made earlier.
                loadStructureTableName(dbSpec, m_structureTableName);

                // On first opening the key is absent, so the default null applies and an empty
                // name is shown.
                String structureTableName = settings.getString("structure_table_name", null);
                m_structureTableName.setSelectedItem((structureTableName == null ? "" : structureTableName));
                
                boolean allTables = settings.getBoolean("allTables", false);
                m_allTables.setSelected(allTables);
                
                // The JChem table option defaults to on and the other two default to off, which
                // matches the field defaults in the node model.
                boolean jchemTable = settings.getBoolean("jchemTable", true);
                m_jchemTable.setSelected(jchemTable);
                
                boolean ct = settings.getBoolean("ct", false);
                m_ct.setSelected(ct);
                
                boolean md = settings.getBoolean("md", false);
                m_md.setSelected(md);               
        
        }else{
            throw new NotConfigurableException("Need JChem Database Connection to configure dialog. Configure or execute predecessor JChemManager node.");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        
        // An empty name is saved as is; the model's validateSettings rejects it unless all tables
        // is selected. It also rejects settings where all three option boxes are cleared.
        settings.addString("structure_table_name", m_structureTableName.getEditor().getItem().toString());
        settings.addBoolean("allTables", m_allTables.isSelected());
        
        settings.addBoolean("jchemTable", m_jchemTable.isSelected());
        
        settings.addBoolean("ct", m_ct.isSelected());

        settings.addBoolean("md", m_md.isSelected());        
        
    }
    
}
