/*
 * Recalculates stored data in JChem structure tables of a database reached through a connection on
 * the single input port, and produces no output. configure checks the license, then connects using
 * the port spec's connection settings. Unless all tables are chosen, it also confirms that the
 * named table exists. execute connects again in the same way and calls JChem's UpdateHandler for
 * each chosen part. The parts are the base table without Chemical Terms, the Chemical Terms
 * columns, and the molecular descriptor tables. The five settings use the same keys as the dialog;
 * checkStructureTable can overwrite the stored name with the database's own spelling, which later
 * saves then keep.
 */
package jp.co.selnevio.cheminfo.jchem.recalculatetable;

import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObject;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.KnimeEncryption;

/**
 * This is the model implementation of RecalculateTable.
 * Recalculates JChem tables which are connected by a predecessor JChemManager
 * node.
 */
final class RecalculateTableNodeModel extends NodeModel {

    /**
     * Used only for the warning about an unset credential password.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RecalculateTableNodeModel.class);

    /** the input port */
    static final int IN_PORT_0 = 0;       

    /**
     * Stays null until settings are loaded; configure and execute both refuse to run while it is
     * null, even when all tables is selected.
     */
    private String m_structureTableName = null;
    private boolean m_allTables = false;
    private boolean m_jchemTable = true;    
    private boolean m_ct = false;
    private boolean m_md = false;

    /**
     * Constructor for the node model.
     */
    RecalculateTableNodeModel() {
        // Declares one input port carrying a JChem database connection and no output ports.
        super(new PortType[] {JChemDatabasePortObject.TYPE},
                new PortType[] {});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
        
        JChemDatabasePortObject dbObj = (JChemDatabasePortObject)inData[0];
        
        // to get the property table
        Connection conn = null;
        String driver = null;
        String url = null;
        String loginName = null;
        String password = null;
        String propertyTable = null;
        
        try{
            
            // This check comes before any connection is opened.
            if(m_structureTableName == null){
                throw new InvalidSettingsException("No structure table name available.");
            }

            ConfigRO model = dbObj.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");
            
            // The credential choice works the same way as in configure and in the dialog: a
            // credential_name key selects a workflow credential; otherwise a login name and an
            // encrypted password are read.
            boolean USE_CREDENTIAL = model.containsKey("credential_name");
            
            if (USE_CREDENTIAL) {
                CredentialsProvider cp = this.getCredentialsProvider();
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
                    password = KnimeEncryption.decrypt(model.getString("password"));
                } catch (Exception e) {
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }

            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);                        

            if(ch.isConnected()) {                

                // In single-table mode, checkStructureTable also replaces m_structureTableName
                // with the database's spelling, and the UpdateHandler calls below use that
                // replaced name.
                if (m_allTables == false && !checkStructureTable(ch)) {
                    throw new InvalidSettingsException("No such JChem table in the connected database: " + m_structureTableName);
                }                
                
                DatabaseProperties dbProp = new DatabaseProperties(ch, false);
                
                if(m_allTables) {
                                        
                    //get the structure tables
                    for (Object structureTableName : dbProp.getStructureTableNames()) {
                        String tableName = (String) structureTableName;                    
                    
                        if (m_jchemTable) {                           
                            UpdateHandler.recalculateWithoutCTColumns(ch, tableName, false, null, null, null);
                        }                    
                    
                        if (m_ct) {
                            String[] ctColumns = dbProp.getChemTermColumns(tableName);                        
                            // The Chemical Terms recalculation is called only when the table has
                            // at least one Chemical Terms column.
                            if(ctColumns.length > 0) {
                                UpdateHandler.recalculateCTColumns(ch, tableName, ctColumns, null);
                            }                        
                        }                    
                    
                        if (m_md) {
                            String[] mds = dbProp.getMolecularDescriptors(tableName);                        
                            if(mds.length > 0) {
                                UpdateHandler.recalculateMDTables(ch, tableName, null);
                            }                        
                        }                                        
                        //checks whether the execution is canceled or NOT
                        exec.checkCanceled();
                    }
                }else{
                    
                    if (m_jchemTable) {
                        UpdateHandler.recalculateWithoutCTColumns(ch, m_structureTableName, false, null, null, null);
                    }                    
                    
                    if (m_ct) {
                        String[] ctColumns = dbProp.getChemTermColumns(m_structureTableName);
                        if(ctColumns.length > 0) {
                            UpdateHandler.recalculateCTColumns(ch, m_structureTableName, ctColumns, null);
                        }                        
                    }
                    
                    if (m_md) {
                        String[] mds = dbProp.getMolecularDescriptors(m_structureTableName);
                        if(mds.length > 0) {
                            UpdateHandler.recalculateMDTables(ch, m_structureTableName, null);
                        }                    
                    }
                    
                    //checks whether the execution is canceled or NOT
                    exec.checkCanceled();                
                }
                                
            }else{
                // A handler that reports it is not connected turns into a settings error that
                // carries the handler's own message.
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
        }catch(SQLException e){
            throw new InvalidSettingsException(e.getMessage());
        }finally {
            // The connection is closed whether or not the recalculation succeeded.
            if(conn != null){
                conn.close();                
            }
        }

        // An empty array, matching the zero output ports.
        return new BufferedDataTable[]{};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        //No internal state to reset.         
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

        //check the license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs before the spec is read or any database access takes place.
        license.validate("JChem Base Category");

        //Connect the database based on the given properties
        JChemDatabasePortObjectSpec dbSpec = (JChemDatabasePortObjectSpec)inSpecs[0];
        
        Connection conn = null;        
        String driver = null;
        String url = null;
        String loginName = null;
        String password = null;
        String propertyTable = null;
        
        try{
            
            // A null table name fails configure even in all-tables mode.
            if(m_structureTableName == null){                
                throw new InvalidSettingsException("No structure table name available.");
            }            

            ConfigRO model = dbSpec.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");
            
            boolean USE_CREDENTIAL = model.containsKey("credential_name");
            
            if (USE_CREDENTIAL) {
                CredentialsProvider cp = this.getCredentialsProvider();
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
                    password = KnimeEncryption.decrypt(model.getString("password"));
                } catch (Exception e) {
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }

            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);

            // configure only proves that the database can be reached and that the named table
            // exists; it does not check which options are selected.
            if(ch.isConnected()) {                
                
                if (m_allTables == false && !checkStructureTable(ch)) {
                    throw new InvalidSettingsException("No such JChem table in the connected database: " + m_structureTableName);
                }                
                
            }else{
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
            
        }finally {
            try {
                if(conn != null){
                    conn.close();                
                }
            } catch (SQLException e) {
                throw new InvalidSettingsException(e.getMessage());
            }
        }
               
        // No output ports, so the array of output specs is empty.
        return new DataTableSpec[]{};
    }
    
    /**
     *  Checks if there is a JChem table
     *  under the defined TableName (in the <code>structure_table_name</code>), with the following
     *  scenario:  
     *  <blockquote>
     *      <p>
     *          - TableName is just a simple TableName, without schema prefix.
     *      </p>
     *      <p>
     *          - TableName has a schema as prefix.
     *      </p>
     *      <p>
     *          Note: Here the schema is considered as Owner for the table.
     *      </p>
     *  </blockquote>
     * @param ch the DB connection handler
     * @throws InvalidSettingsException
     */
    private boolean checkStructureTable(final ConnectionHandler ch) throws InvalidSettingsException {
        
        boolean validTableName = false;               
        
        try {                                
            if (this.m_structureTableName.length() == 0) {
                throw new InvalidSettingsException("Structure table name is invalid.");
            }

            // The index only tells whether the configured name carries a schema prefix; the
            // comparison below always uses the whole configured name.
            int index = this.m_structureTableName.lastIndexOf(".");
            
            DatabaseProperties dbProp = new DatabaseProperties(ch, false);
            for (Object structureTableName : dbProp.getStructureTableNames()) {
                String tableName = (String) structureTableName;

                if (index != -1) {
                    if (tableName.equalsIgnoreCase(this.m_structureTableName)) {
                        this.m_structureTableName = tableName;
                        validTableName = true;
                        break;
                    }
                } else if (this.convertedTableName(tableName).equalsIgnoreCase(this.m_structureTableName)) {
                    this.m_structureTableName = tableName;
                    validTableName = true;
                    break;
                }
            }
                        
        } catch (SQLException e) {
            throw new InvalidSettingsException(e.getMessage()); 
        }         
        
        return validTableName;
    }
    
   /**
    * Returns the Structure table name after stripping the schema name (Owner name)
    * from it.
    * @param structureTableName
    * @return 
    */
    private String convertedTableName(String structureTableName) {
        String t_structureTableName = null;
        int index = structureTableName.lastIndexOf(".");
        if (index != -1) {
            t_structureTableName = structureTableName.substring(index + 1, structureTableName.length());
        } else {
            t_structureTableName = structureTableName;
        }
        return t_structureTableName;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Saves the name in its current form, which may already be the database spelling set by
        // checkStructureTable.
        settings.addString("structure_table_name", this.m_structureTableName);
        settings.addBoolean("allTables", this.m_allTables);
        
        settings.addBoolean("jchemTable", this.m_jchemTable);
        
        settings.addBoolean("ct", this.m_ct);

        settings.addBoolean("md", this.m_md);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        
        // No defaults are given, so a missing key throws InvalidSettingsException.
        this.m_structureTableName = settings.getString("structure_table_name");
        this.m_allTables = settings.getBoolean("allTables");
        this.m_jchemTable = settings.getBoolean("jchemTable");
        this.m_ct = settings.getBoolean("ct");
        this.m_md = settings.getBoolean("md");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        
        // The table name is checked only when all tables is off, and then only an empty string is
        // rejected. At least one of the three recalculation options must be on; all three off
        // fails with "No options selected."
        String structureTableName = settings.getString("structure_table_name");
        boolean allTables = settings.getBoolean("allTables");
        if (allTables == false) {
            // A null name passes this check; configure rejects it later.
            if (structureTableName != null && structureTableName.length() == 0) {
                throw new InvalidSettingsException("Structure table name is invalid.");
            }
        }

        boolean jchemTable = settings.getBoolean("jchemTable");
        boolean ct = settings.getBoolean("ct");
        boolean md = settings.getBoolean("md");

        if (jchemTable == false && ct == false && md == false) {
            throw new InvalidSettingsException("No options selected.");
        }                            
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // Nothing special to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {        
        // Nothing special to do.
    }

}
