/*
 * Deletes rows from a JChem structure table, or drops the table, through the database connection
 * described by the single JChem database input port; the node has no outputs. configure and
 * execute each open their own connection from the connection settings, check that the configured
 * table exists, and close the connection again. configure only sets a warning naming what will be
 * removed, while execute calls UpdateHandler to remove it. checkStructureTable matches the
 * configured name against the tables the database lists and rewrites the name field to the matched
 * spelling.
 */
package jp.co.selnevio.cheminfo.jchem.jchemdelete;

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
 * This is the model implementation of JChemDelete. This node deletes records
 * from a JChem Base table, or drops the whole table.
 */
final class JChemDeleteNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemDeleteNodeModel.class);

	static final int IN_PORT_0 = 0;

	/**
	 * Null until settings are loaded; configure and execute refuse to run while it is null.
	 * checkStructureTable may replace it with the schema-qualified name the database lists.
	 */
	private String m_structureTableName = null;

	/**
	 * Expected to be deleteRows or dropTable; with any other value execute still connects and
	 * checks the table, but changes nothing.
	 */
	private String m_deleteType = "deleteRows";

	/**
	 * Condition text without the WHERE keyword. When it is null or empty, deleteRows is called
	 * without a WHERE prefix.
	 */
	private String m_where = null;

	JChemDeleteNodeModel() {
		// One JChem database connection input and no output ports, which is why configure and
		// execute return empty arrays.
		super(new PortType[] { JChemDatabasePortObject.TYPE }, new PortType[] {});
	}

	/**
	 * Reads the connection settings from the port object and repeats the existence check before
	 * removing anything. SQL errors from the JChem calls are rethrown as InvalidSettingsException,
	 * and the finally block closes the connection once it has been opened.
	 */
	@Override
	protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
		JChemDatabasePortObject dbObj = (JChemDatabasePortObject) inData[0];
		Connection conn = null;
		try {
			if (m_structureTableName == null) {
				throw new InvalidSettingsException("No structure table name available.");
			}
			String driver = null, url = null, loginName = null, password = null, propertyTable = null;
			final ConfigRO model = dbObj.getConnectionModel();
			driver = model.getString("driver");
			url = model.getString("url");
			propertyTable = model.getString("property_table");
			boolean useCredential = model.containsKey("credential_name");
			// Credentials named in the connection model take priority; otherwise the stored login
			// and encrypted password are used, and a decryption failure stops execution.
			if (useCredential) {
				// $JL-EXC$ not handling InvalidSettingsException
				CredentialsProvider cp = getCredentialsProvider();
				// $JL-EXC$
				String credName = model.getString("credential_name");
				ICredentials cred = cp.get(credName);
				loginName = cred.getLogin();
				password = cred.getPassword();
				// A missing credential password is replaced by an empty string instead of failing,
				// with only a warning logged.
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
					throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
				}
			}
			conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
			ConnectionHandler ch = new ConnectionHandler();
			ch.setConnection(conn);
			ch.setPropertyTable(propertyTable);
			if (!ch.isConnected()) {
				throw new InvalidSettingsException(ch.getErrorMessage());
			}
			if(!checkStructureTable(ch)) {
				throw new InvalidSettingsException("No such JChem table in the connected database: " + m_structureTableName);
			}
			if (m_deleteType.equals("deleteRows")) {
				// Example: the condition cd_id > 100 is sent as WHERE cd_id > 100, while null or
				// empty text is passed through unchanged with no WHERE added.
				if (m_where == null || m_where.length() == 0) {
					UpdateHandler.deleteRows(ch, m_structureTableName, m_where);
	    		} else {
	    			UpdateHandler.deleteRows(ch, m_structureTableName, "WHERE " + m_where);
	    		}
			} else if (m_deleteType.equals("dropTable")) {
				UpdateHandler.dropStructureTable(ch, m_structureTableName);
			}

			// Cancellation is checked only after the delete or drop has already run.
			exec.checkCanceled();
			// end execute(), jchem structure table is an input table.
			return new BufferedDataTable[0];
		} catch (SQLException e) {
			// $JL-EXC$ rethrow it to inform the framework
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	@Override
	protected void reset() {
	}

	/**
	 * The license is validated before anything else, so an unlicensed node fails before a
	 * connection is opened. Success here only sets a warning naming the table, because nothing is
	 * removed until execute.
	 */
	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // $JHBasic-BEGIN$
        final LicenseManager license = LicenseManager.getInstance();
        license.validate("JChem Base Category");
        // $JHBasic-END$
		JChemDatabasePortObjectSpec dbSpec = (JChemDatabasePortObjectSpec) inSpecs[0];
		Connection conn = null;
		try {
			if (m_structureTableName == null) {
				throw new InvalidSettingsException("No structure table name available.");
			}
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
					throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
				}
			}
			conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
			ConnectionHandler ch = new ConnectionHandler();
			ch.setConnection(conn);
			ch.setPropertyTable(propertyTable);
			if (!ch.isConnected()) {
				throw new InvalidSettingsException(ch.getErrorMessage());
			}
			// Besides checking existence, this call rewrites m_structureTableName to the name as
			// the database lists it, and execute and saveSettingsTo then use that spelling.
			if(!checkStructureTable(ch)) {
				throw new InvalidSettingsException("No such JChem table in the connected database: " + m_structureTableName);
			}
			if (m_deleteType.equals("deleteRows")) {
				setWarningMessage("The specified rows will be deleted from \"" + m_structureTableName + "\"!");
			} else  if (m_deleteType.equals("dropTable")) {
				setWarningMessage("The table \"" + m_structureTableName + "\" will be dropped!");
			}

			return new DataTableSpec[0];
		} finally {
			// A failure while closing is converted to InvalidSettingsException and replaces any
			// exception already leaving the try block.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				// $JL-EXC$ rethrow it to inform the framework
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}

	/**
	 * Checks the provided sructure table name in the connected database. If
	 * the provided table does not exist returns <code>false</code>,
	 * <code>true</code> otherwise. If the provided table name does not include
	 * the schema name checks whether exists any table in the connected database
	 * what has the same name as the provided one but without schema name.
	 *
	 * @param ch represents the connected database.
	 * @return <code>true</code> if the provided structure table name exists,
	 *         <code>false</code> otherwise.
	 * @throws InvalidSettingsException is thrown if invalid settings are
	 *             provided, or if the database properties cannot be read.
	 */
	private boolean checkStructureTable(ConnectionHandler ch) throws InvalidSettingsException {
		boolean validTableName = false;
		try {
			// An empty name throws instead of returning false, so the caller's "No such JChem
			// table" message is not used for it.
			if (m_structureTableName.length() == 0) {
				throw new InvalidSettingsException("Structure table name is invalid.");
			}
			// A dot in the configured name makes the comparison use whole names. Without a dot,
			// the name is compared with the part after the last dot of each listed name. Example:
			// mols matches SCHEMA1.MOLS and the field becomes SCHEMA1.MOLS; if several schemas
			// hold MOLS, the first one listed wins.
			int index = m_structureTableName.lastIndexOf(".");
			DatabaseProperties dbProp = new DatabaseProperties(ch, false);
			for (Object structureTableName : dbProp.getStructureTableNames()) {
				String tableName = (String) structureTableName;
				if (index != -1) {
					if (tableName.equalsIgnoreCase(m_structureTableName)) {
	    				m_structureTableName = tableName;
		    			validTableName = true;
		    			break;
		    		}
				} else {
					if (convertedTableName(tableName).equalsIgnoreCase(m_structureTableName)) {
						m_structureTableName = tableName;
						validTableName = true;
						break;
					}
				}
			}

		} catch (SQLException e) {
			// $JL-EXC$ rethrow it to inform the framework
			throw new InvalidSettingsException(e.getMessage());
		}
		return validTableName;
	}

	/**
	 * Returns the converted table name, that means the text after the last '.'
	 * character or if any '.' character does not exist in the table name returns
	 * the original name without any modification.
	 *
	 * @param tableName is the modified table name.
	 * @return the converted table name.
	 */
	private String convertedTableName(final String tableName) {
		int index;
		index = tableName.lastIndexOf(".");
		if (index != -1) {
			// Example: A.B.MOLS yields MOLS, and a name that ends in a dot yields an empty string.
			return tableName.substring(index + 1, tableName.length());
		}
		return tableName;
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores the field as it stands, which after configure may be the schema-qualified name
		// found by checkStructureTable.
		settings.addString("structure_table_name", m_structureTableName);
		settings.addString("deleteType", m_deleteType);
		settings.addString("where", m_where);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Uses getString without defaults, unlike the dialog; validateSettings has already
		// confirmed that all three keys are present.
		m_structureTableName = settings.getString("structure_table_name");
		m_deleteType = settings.getString("deleteType");
		m_where = settings.getString("where");
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		String structureTableName = settings.getString("structure_table_name");
		// A null table name passes here and is rejected later by configure or execute; only an
		// empty name is refused now.
		if (structureTableName != null && structureTableName.length() == 0) {
			throw new InvalidSettingsException("Structure table name is invalid.");
		}
		// These reads only confirm that the keys exist, because getString without a default throws
		// when a key is missing.
		settings.getString("deleteType");
		settings.getString("where");
	}

	/**
	 * Nothing to restore: the node's only lasting effect is the change made in the database.
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

}
