/*
 * Builds a KNIME node with no inputs and one output port, which connects to a JChem database and
 * publishes its connection settings as a port object. The database is either an embedded Derby
 * database in a local directory or a remote database reached through a chosen JDBC driver label
 * and URL. Both configure and execute open a real connection through createLocalConnection or
 * createRemoteConnection, which pick up the login from stored fields or a named credential and
 * then call createConnection. Execute also makes sure the JChem property table exists. Each
 * connection is closed before returning, because the output holds only settings strings.
 */
package jp.co.selnevio.cheminfo.jchem.jchemmanager;

import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.InvalidPathException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContent;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.util.StringHistory;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.FileUtil;
import org.knime.core.util.KnimeEncryption;

/**
 * This is the model implementation of JChemManager.
 *
 */
public final class JChemManagerNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemManagerNodeModel.class);

	/** History of local database directories.*/
	static final StringHistory DATABASE_DIRS = StringHistory.getInstance("jcman_database_dirs");

	/** History of remote database URLs.*/
	static final StringHistory DATABASE_URLS = StringHistory.getInstance("jcman_database_urls");

	/** List of drivers and their respective class names.*/
	static final Map<String, String> DRIVERS = new LinkedHashMap<>();

	/**
	 * Filled in the static block with the DRIVERS labels whose class could be loaded, in DRIVERS
	 * order, so it lists only drivers present on the classpath.
	 */
	static final Set<String> VALID_DATABASE = new LinkedHashSet<>();

	/** List of drivers and their respective templates for URLs.*/
	static final Map<String, String> URLS;

	/**
	 * A key into DRIVERS, so createConnection resolves it to the embedded Derby driver class.
	 */
	private static final String LOCAL_DRIVER = "Derby";

	/**
	 * The local URL is this prefix plus a directory path, e.g. directory /data/db gives
	 * jdbc:derby:/data/db.
	 */
	private static final String LOCAL_URL = "jdbc:derby:";

	/** String to identify database connection type */
	private String m_databaseType = "local";

    /**
     * Local database directory, used only when m_databaseType is "local"; any other type uses
     * m_driver and m_url instead.
     */
    private String m_dirName = "";

    private String m_driver = null;

    private String m_url = null;

    private String m_propertyTable = null;

    private String m_loginName = null;

    /**
     * Held unencrypted after loading; it is encrypted again whenever it is saved or written into
     * the port object content.
     */
    private String m_password = null;

    /**
     * When non-null, the login and password come from this workflow credential, and m_loginName
     * and m_password are ignored; loadValidatedSettingsFrom sets one mode and clears the other.
     */
    private String m_credName = null;

    /** JChemDatabase model identifier.*/
    private static final String JCHEM_DATABASE_CONN_MODEL = "jchem_database_connection_model";



	static {

		DRIVERS.put("Oracle", "oracle.jdbc.OracleDriver");
		DRIVERS.put("MySQL", "org.mariadb.jdbc.Driver");
		DRIVERS.put("IBM DB2", "com.ibm.db2.jcc.DB2Driver");
		DRIVERS.put("MS SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		DRIVERS.put("HSQLDB / HXSQL", "org.hsqldb.jdbcDriver");
		DRIVERS.put("MS Access via ODBC", "sun.jdbc.odbc.JdbcOdbcDriver");
		DRIVERS.put("Derby", "org.apache.derby.jdbc.EmbeddedDriver");
		DRIVERS.put("PostgreSQL", "org.postgresql.Driver");
		DRIVERS.put("Composite", "cs.jdbc.driver.CompositeDriver");
		DRIVERS.put("InterBase", "interbase.interclient.Driver");

		// Class.forName runs each driver's static initialiser; a missing class is skipped, so that
		// label never enters VALID_DATABASE.
		for (Map.Entry<String, String> driverEntry : DRIVERS.entrySet()) {
			try {
				Class.forName(driverEntry.getValue());
				VALID_DATABASE.add(driverEntry.getKey());
			} catch (ClassNotFoundException e) {
				// do nothing
			}
		}

		// URL templates keyed by the same labels as DRIVERS.
		URLS = new LinkedHashMap<>();
		URLS.put("Oracle", "jdbc:oracle:thin:@[host][:port]" + ":<SID>");
		URLS.put("MySQL", "jdbc:mysql://[host][:port]/<database>[?options]");
		URLS.put("IBM DB2", "jdbc:db2://[host][:port]/<database>");
		URLS.put("MS SQL Server", "jdbc:sqlserver://[host][:port][;databaseName=database][;options]");
		URLS.put("HSQLDB / HXSQL", "jdbc:hsqldb:hsql://[host][:port]/[database]");
		URLS.put("MS Access via ODBC", "jdbc:odbc" + "[:odbc data source][;options]");
		URLS.put("Derby", "jdbc:derby:[subprotocol]:<database with path>[;create=true][;options]");
		URLS.put("PostgreSQL", "jdbc:postgresql://[host][:port]/<database>");
		URLS.put("Composite", "jdbc:compositesw:dbapi@[host][:port]?domain=<domain name>&dataSource=<database>");
		URLS.put("InterBase", "jdbc:interbase:<path to interbase data file (.gdb file)>");

		// Set the login timeout, default is 15
		String tout = System.getProperty("knime.database.timeout");
		// Worked cases: property "30" gives 30; "0" or "-5" warns and keeps 15; "abc" fails
		// parsing, warns and keeps 15; an unset property keeps 15.
		int timeout = 15;
		if (tout != null) {
			try {
				int t = Integer.parseInt(tout);
				if (t <= 0) {
					LOGGER.warn("Database login timeout not valid (<=0) '" + tout + "', using default '" + timeout + "'.");
				} else {
					timeout = t;
				}
			} catch (NumberFormatException nfe) {
				LOGGER.warn("Database login timeout not valid '" + tout + "', using default '" + timeout + "'.");
			}
		}
		LOGGER.info("Database login timeout: " + timeout + " sec.");
		// DriverManager's login timeout is static, so this applies to every DriverManager
		// connection in the JVM, including the one opened in createConnection.
		DriverManager.setLoginTimeout(timeout);
	}


    /**
     * Constructor for the node model.
     */
    JChemManagerNodeModel() {
        // No input ports and a single output port carrying the database connection object.
        super(new PortType[0], new PortType[]{JChemDatabasePortObject.TYPE});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData,
            final ExecutionContext exec) throws Exception {


		// Declared outside the try so the finally block can close it whichever branch opened it.
		Connection conn = null;
		try {
			// Any type other than exactly "local" is treated as remote.
			if (m_databaseType.equals("local")) {
				conn = createLocalConnection();
			} else {
				conn = createRemoteConnection();
			}

			// Wraps the open connection and the property table name so the DatabaseProperties
			// calls below can inspect and change that database.
			ConnectionHandler ch = new ConnectionHandler();

			ch.setConnection(conn);
			ch.setPropertyTable(m_propertyTable);

			// A handler that reports no connection turns its own error message into a settings
			// error.
			if (!ch.isConnected()) {
				throw new InvalidSettingsException(ch.getErrorMessage());
			}
			// Creating the property table on first use lets a new, empty database be used. This is
			// the only write this class makes to the database.
			if (!DatabaseProperties.propertyTableExists(ch)) {
				DatabaseProperties.createPropertyTable(ch);
			}

	        // create JChem Database object
			ModelContent cont = new ModelContent(JCHEM_DATABASE_CONN_MODEL);
			if (m_databaseType.equals("local")) {
				// The directory name goes through URL and File so the stored URL always holds an
				// absolute path, whether m_dirName was relative or given in URL form.
				File dir = FileUtil.getFileFromURL(FileUtil.toURL(m_dirName));
				String dirPath = dir.getAbsolutePath();

		        cont.addString("driver", LOCAL_DRIVER);
		        cont.addString("url", LOCAL_URL + dirPath);
		        cont.addString("property_table", m_propertyTable);
		        // Only one of two forms is stored: login plus encrypted password, or the
		        // credential name. If encryption fails, it is logged and the password key is left
		        // out.
		        if (m_credName == null) {
		            cont.addString("login_name", m_loginName);
		            try {
		            	cont.addString("password", KnimeEncryption.encrypt(m_password.toCharArray()));
		            } catch (Exception e) {
		            	LOGGER.error("Could not encrypt password, reason: " + e.getMessage());
		            }
		        } else {
		            cont.addString("credential_name", m_credName);
		        }
			} else {
				cont.addString("driver", m_driver);
				cont.addString("url", m_url);
				cont.addString("property_table", m_propertyTable);
				if (m_credName == null) {
					cont.addString("login_name", m_loginName);
					try {
						cont.addString("password", KnimeEncryption.encrypt(m_password.toCharArray()));
					} catch (Exception e) {
						LOGGER.error("Could not encrypt password, reason: " + e.getMessage());
					}
				} else {
					cont.addString("credential_name", m_credName);
				}
			}

			// Built from the same keys as the spec in configure.
			JChemDatabasePortObject dbObj =
				new JChemDatabasePortObject(new JChemDatabasePortObjectSpec(cont));

			return new PortObject[]{dbObj};

		} catch (SQLException e) {
			// Database errors are reported as settings errors.
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (conn != null) {
				// The port object keeps only settings, so the connection is closed on success as
				// well as on failure.
				conn.close();
			}
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // no internal state
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
	@Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {

		// The license is checked before any database access is tried.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("JChem Base Category");

		Connection conn = null;
		try {
			ModelContent cont = new ModelContent(JCHEM_DATABASE_CONN_MODEL);
			if (m_databaseType.equals("local")) {
				// Configure opens a real connection as a check. An unreachable database or bad
				// login raises InvalidSettingsException, so the node cannot be configured with
				// them.
				conn = createLocalConnection();
				// FileUtil.toURL and the path handling can fail on a malformed directory name; the
				// catches below turn that into a settings error.
				File dir = FileUtil.getFileFromURL(FileUtil.toURL(m_dirName));
				String dirPath = dir.getAbsolutePath();

		        cont.addString("driver", LOCAL_DRIVER);
		        cont.addString("url", LOCAL_URL + dirPath);
		        cont.addString("property_table", m_propertyTable);
		        if (m_credName == null) {
		            cont.addString("login_name", m_loginName);
		            try {
		            	cont.addString("password", KnimeEncryption.encrypt(m_password.toCharArray()));
		            } catch (Exception e) {
		            	LOGGER.error("Could not encrypt password, reason: " + e.getMessage());
		            }
		        } else {
		            cont.addString("credential_name", m_credName);
		        }
			} else {
				conn = createRemoteConnection();
				cont.addString("driver", m_driver);
				cont.addString("url", m_url);
				cont.addString("property_table", m_propertyTable);
				if (m_credName == null) {
					cont.addString("login_name", m_loginName);
					try {
						cont.addString("password", KnimeEncryption.encrypt(m_password.toCharArray()));
					} catch (Exception e) {
						LOGGER.error("Could not encrypt password, reason: " + e.getMessage());
					}
				} else {
					cont.addString("credential_name", m_credName);
				}
			}

	        // Same content as execute builds, so the spec matches the later port object.
	        JChemDatabasePortObjectSpec dbSpec =
	        	new JChemDatabasePortObjectSpec(cont);


			return new PortObjectSpec[]{dbSpec};

        } catch (InvalidPathException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// A failure while closing is also reported as a settings error.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}
    }

    /**
     * Create connection for the local database.
     *
     * @return SQL Connection Object.
     * @throws InvalidSettingsException If the local database source was not
     * correct, or incorrect credentials were given.
     */
    private Connection createLocalConnection() throws InvalidSettingsException {
	    	
        String url = null;
        String loginName = null;
        String password = null;

        // The directory string returned by CheckUtils is appended to the Derby prefix to form the
        // URL.
        url = LOCAL_URL + CheckUtils.checkLocalDBDestinationDirectory(m_dirName);

        // Stored fields are used unchanged and may be null; createConnection rejects a null login
        // or password.
        if (m_credName == null) {
            loginName = m_loginName;
            password = m_password;
        } else {
            CredentialsProvider cp = getCredentialsProvider();
            ICredentials cred = cp.get(m_credName);
            loginName = cred.getLogin();
            password = cred.getPassword();
            // A credential without a password falls back to an empty string so createConnection
            // does not reject it. A null login is not replaced.
            if (password == null) {
                LOGGER.warn("Credentials/Password has not been set, using empty password.");
                password = "";
            }
        }

        return createConnection(LOCAL_DRIVER, url, loginName, password);
    }

    /**
     * Create connection for the remote database.
     *
     * @return SQL Connection Object.
     * @throws InvalidSettingsException If the remote database source was not
     * correct, or incorrect credentials were given.
     */
    private Connection createRemoteConnection() throws InvalidSettingsException {


        String loginName = null;
        String password = null;
        if (m_credName == null) {
            loginName = m_loginName;
            password = m_password;
        } else {
            CredentialsProvider cp = getCredentialsProvider();
            ICredentials cred = cp.get(m_credName);
            loginName = cred.getLogin();
            password = cred.getPassword();
            if (password == null) {
            	LOGGER.warn("Credentials/Password has not been set, using empty password.");
            	password = "";
            }
        }

        // m_driver is a DRIVERS label, not a class name; createConnection resolves it.
        return createConnection(m_driver, m_url, loginName, password);
    }

    /**
     * Creates the connection.
     *
     * @param driver The driver name.
     * @param url The URL.
     * @param loginName The login name.
     * @param password The password.
     * @return SQL Connection Object.
     * @throws InvalidSettingsException If the user didn't choose the database
     * properly or incorrect credentials were given.
     */
    public static Connection createConnection(String driver, String url, String loginName,
    	    String password) throws InvalidSettingsException {

    	// Null arguments are rejected before any driver loading. An unknown driver label makes
    	// DRIVERS.get return null, and Class.forName(null) throws NullPointerException, which the
    	// generic catch below turns into InvalidSettingsException.
    	if (url == null || loginName == null || password == null) {
    		throw new InvalidSettingsException("No settings available to create database connection.");
    	}

    	try {
    		Class<?> driverClass = Class.forName(DRIVERS.get(driver));
    		// Instantiating the driver directly allows acceptsURL to give a clear message when URL
    		// and driver don't match, e.g. a jdbc:mysql URL with the Oracle label.
    		Driver driverObj = (Driver) driverClass.newInstance();
    		if (!driverObj.acceptsURL(url)) {
    			// This exception is caught by the generic catch below and thrown again with the
    			// same message.
    			throw new InvalidSettingsException("Driver \"" + driver
    					+ "\" does not accept URL: " + url);
    		}

    		// The instance is registered only for this call and deregistered in the finally block,
    		// whether getConnection succeeds or throws. DriverManager therefore holds it no longer
    		// than the attempt.
    		DriverManager.registerDriver(driverObj);

    		try {
    			// Waits at most the login timeout set in the static block.
    			return DriverManager.getConnection(url, loginName, password);
    		} finally {
    			DriverManager.deregisterDriver(driverObj);
    		}

    	} catch (SQLException e) {
    		throw new InvalidSettingsException(e.getMessage());
    	} catch (Exception e) {
    		throw new InvalidSettingsException(e.getMessage());
    	}
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Keys must match those read in validateSettings and loadValidatedSettingsFrom. Driver and
    	// URL are saved in local mode too, and may be null.
    	settings.addString("databaseType", m_databaseType);
        settings.addString("dir_name", m_dirName);
        settings.addString("driver", m_driver);
        settings.addString("url", m_url);
        settings.addString("property_table", m_propertyTable);
        // Only one form is written. The presence of credential_name is what validate and load use
        // to choose the mode.
        if (m_credName == null) {
            settings.addString("login_name", m_loginName);
            try {
                if (m_password == null) {
                    settings.addString("password", null);
                } else {
                    // A null password is saved as null. If encryption fails, the key is missing,
                    // and validateSettings then rejects the settings in login mode.
                    settings.addString("password",
                            KnimeEncryption.encrypt(m_password.toCharArray()));
                }
            } catch (Exception e) {
                LOGGER.error("Could not encrypt password, reason: " + e.getMessage());
            }
        } else {
            settings.addString("credential_name", m_credName);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Called only after validateSettings has accepted the same settings object.
        m_databaseType = settings.getString("databaseType");
        m_dirName = settings.getString("dir_name");
        m_driver = settings.getString("driver");
        m_url = settings.getString("url");
        m_propertyTable = settings.getString("property_table");

        // The fields of the unused mode are nulled so the connection methods see only one source
        // of login data.
        boolean useCredential = settings.containsKey("credential_name");
        if (useCredential) {
        	// node settings contain credentials name
        	m_credName = settings.getString("credential_name");
        	m_loginName = null;
        	m_password = null;
        } else {
        	// node settings contain login and optionally password
        	m_loginName = settings.getString("login_name");
        	try {
        		// A missing key gives an empty string. On a decryption failure, the failure is
        		// logged and m_password keeps its previous value.
        		String password = settings.getString("password", "");
        		if (password != null) {
                    m_password = KnimeEncryption.decrypt(password);
        		}
        	} catch (Exception e) {
        		LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
        	}
        	m_credName = null;
        }

    	// These histories are static and shared by every instance of this node model.
    	if (m_databaseType.equals("local")) {
        	DATABASE_DIRS.add(m_dirName);

    	} else {
        	DATABASE_URLS.add(m_url);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		// Reads the values without changing model state; getString throws InvalidSettingsException
		// for a missing key.
		String databaseType = settings.getString("databaseType");
        String dirName = settings.getString("dir_name");
        String driver = settings.getString("driver");
        String url = settings.getString("url");

    	if (databaseType.equals("local")) {
            // Only an empty directory name is rejected here; a null name passes.
            if (dirName != null && dirName.length() == 0) {
    			throw new InvalidSettingsException("No database location specified.");
    		}
    	} else {

    	// Check driver and url
    		try {
    			// Same driver and URL check as createConnection but without connecting. An unknown
    			// label fails through Class.forName(null) and is reported as a settings error.
    			Class<?> driverClass = Class.forName(DRIVERS.get(driver));
    			Driver driverObj = (Driver) driverClass.newInstance();
    			if (!driverObj.acceptsURL(url)) {
    				throw new InvalidSettingsException("Driver \"" + driver
    						+ "\" does not accept URL: " + url);
    			}
    		} catch (SQLException e) {
    			throw new InvalidSettingsException(e.getMessage());
    		} catch (Exception e) {
    			throw new InvalidSettingsException(e.getMessage());
    		}
    	}

        // Read only to make sure the key exists.
        settings.getString("property_table");

        // The mode is chosen by the presence of credential_name, as in loadValidatedSettingsFrom.
        boolean useCredential = settings.containsKey("credential_name");
        if (useCredential) {
        	settings.getString("credential_name");

        } else {
        	settings.getString("login_name");
            settings.getString("password");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

}
