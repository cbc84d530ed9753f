package chemaxon.jchem.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import chemaxon.util.ConnectionHandler;

/**
 * Stand-in for the library's JChem property table, over plain JDBC. The table (named by the
 * connection handler) holds name/value rows: global options such as
 * {@code option.commitInterval}, and for each structure table T the rows {@code table.T.type},
 * {@code table.T.fpNumberOfInts} and its other options, written by
 * {@link UpdateHandler#createStructureTable}. This stand-in keeps no Chemical Terms columns and
 * no molecular descriptor tables, so it lists none.
 */
public class DatabaseProperties {

	static final String TABLE = "table.";

	private final ConnectionHandler m_ch;

	/**
	 * @param ch the connection
	 * @param cache whether to cache the rows; this stand-in always reads them afresh
	 */
	public DatabaseProperties(final ConnectionHandler ch, final boolean cache) {
		m_ch = ch;
	}

	/**
	 * @param ch the connection
	 * @return whether the property table exists
	 */
	public static boolean propertyTableExists(final ConnectionHandler ch) {
		try (Statement st = ch.getConnection().createStatement()) {
			st.executeQuery("SELECT COUNT(*) FROM " + UpdateHandler.checkName(ch.getPropertyTable())).close();
			return true;
		} catch (final SQLException e) {
			return false;
		}
	}

	/**
	 * Creates the property table.
	 *
	 * @param ch the connection
	 * @throws SQLException if it can't be created
	 */
	public static void createPropertyTable(final ConnectionHandler ch) throws SQLException {
		try (Statement st = ch.getConnection().createStatement()) {
			st.executeUpdate("CREATE TABLE " + UpdateHandler.checkName(ch.getPropertyTable())
					+ " (prop_name VARCHAR(200) NOT NULL PRIMARY KEY, prop_value VARCHAR(4000))");
		}
	}

	/** @return all rows, name to value, in name order */
	Map<String, String> properties() throws SQLException {
		final Map<String, String> m = new LinkedHashMap<>();
		try (Statement st = m_ch.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT prop_name, prop_value FROM "
						+ UpdateHandler.checkName(m_ch.getPropertyTable()) + " ORDER BY prop_name")) {
			while (rs.next()) {
				m.put(rs.getString(1), rs.getString(2));
			}
		}
		return m;
	}

	/** @return the value of a property, or null */
	String getProperty(final String name) throws SQLException {
		try (PreparedStatement ps = m_ch.getConnection().prepareStatement("SELECT prop_value FROM "
				+ UpdateHandler.checkName(m_ch.getPropertyTable()) + " WHERE prop_name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Removes the rows of a structure table. */
	void removeTable(final String table) throws SQLException {
		try (PreparedStatement ps = m_ch.getConnection().prepareStatement("DELETE FROM "
				+ UpdateHandler.checkName(m_ch.getPropertyTable()) + " WHERE prop_name = ?")) {
			for (final String name : properties().keySet()) {
				if (name.startsWith(TABLE + table + ".") && name.indexOf('.', TABLE.length() + table.length() + 1) < 0) {
					ps.setString(1, name);
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * @return the names of the structure tables
	 * @throws SQLException if the property table can't be read
	 */
	public List<String> getStructureTableNames() throws SQLException {
		final List<String> names = new ArrayList<>();
		for (final String name : properties().keySet()) {
			if (name.startsWith(TABLE) && name.endsWith(".type")) {
				names.add(name.substring(TABLE.length(), name.length() - ".type".length()));
			}
		}
		return names;
	}

	/**
	 * Sets a property, adding its row if there is none.
	 *
	 * @param name the property name
	 * @param value its value
	 * @throws SQLException if the property table can't be written
	 */
	public void updateProperty(final String name, final String value) throws SQLException {
		final String t = UpdateHandler.checkName(m_ch.getPropertyTable());
		try (PreparedStatement up = m_ch.getConnection().prepareStatement("UPDATE " + t
				+ " SET prop_value = ? WHERE prop_name = ?")) {
			up.setString(1, value);
			up.setString(2, name);
			if (up.executeUpdate() > 0) {
				return;
			}
		}
		try (PreparedStatement in = m_ch.getConnection().prepareStatement("INSERT INTO " + t
				+ " (prop_name, prop_value) VALUES (?, ?)")) {
			in.setString(1, name);
			in.setString(2, value);
			in.executeUpdate();
		}
	}

	/**
	 * @param table a structure table
	 * @return its type (0 molecules, 1 reactions, 2 any, 3 Markush libraries, 4 queries)
	 * @throws SQLException if it is no structure table
	 */
	public int getTableType(final String table) throws SQLException {
		final String type = getProperty(TABLE + table + ".type");
		if (type == null) {
			throw new SQLException("No such structure table: " + table);
		}
		return Integer.parseInt(type);
	}

	/**
	 * @param table a structure table
	 * @return its Chemical Terms columns; none in this stand-in
	 */
	public String[] getChemTermColumns(final String table) {
		return new String[0];
	}

	/**
	 * @param table a structure table
	 * @return its molecular descriptors; none in this stand-in
	 */
	public String[] getMolecularDescriptors(final String table) {
		return new String[0];
	}
}
