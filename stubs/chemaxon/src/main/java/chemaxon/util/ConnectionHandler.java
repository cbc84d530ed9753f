package chemaxon.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the library's connection handler: a JDBC connection and the name of the JChem
 * property table that lists the structure tables of that database.
 */
public class ConnectionHandler {

	private Connection m_connection;

	private String m_propertyTable = "JChemProperties";

	private String m_error;

	/** @param connection an open JDBC connection */
	public void setConnection(final Connection connection) {
		m_connection = connection;
	}

	/** @return the JDBC connection */
	public Connection getConnection() {
		return m_connection;
	}

	/** @param propertyTable the name of the property table */
	public void setPropertyTable(final String propertyTable) {
		m_propertyTable = propertyTable;
	}

	/** @return the name of the property table */
	public String getPropertyTable() {
		return m_propertyTable;
	}

	/** @return whether the connection is set and open; if not, {@link #getErrorMessage()} says why */
	public boolean isConnected() {
		try {
			m_error = m_connection == null ? "No database connection." : m_connection.isClosed()
					? "The database connection is closed." : null;
		} catch (final SQLException e) {
			m_error = e.getMessage();
		}
		return m_error == null;
	}

	/** @return why the last {@link #isConnected()} was false, or null */
	public String getErrorMessage() {
		return m_error;
	}
}
