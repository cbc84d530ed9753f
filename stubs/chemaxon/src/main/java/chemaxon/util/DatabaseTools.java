package chemaxon.util;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import chemaxon.jchem.db.UpdateHandler;

/**
 * Stand-in for the library's database helpers, over plain JDBC: the fields of a table (from the
 * metadata of an empty query) and reading a structure value of any SQL type as bytes.
 */
public final class DatabaseTools {

	private DatabaseTools() {
	}

	/**
	 * @param ch the connection
	 * @param table a table name
	 * @param types receives the SQL type name of each field, if not null
	 * @return the field names in table order
	 * @throws SQLException if the table can't be read
	 */
	public static List<String> getFieldNames(final ConnectionHandler ch, final String table,
			final List<String> types) throws SQLException {
		final List<String> names = new ArrayList<>();
		try (Statement st = ch.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + UpdateHandler.checkName(table) + " WHERE 1=0")) {
			final ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				names.add(md.getColumnName(i));
				if (types != null) {
					types.add(md.getColumnTypeName(i));
				}
			}
		}
		return names;
	}

	/**
	 * @param ch the connection
	 * @param table a table name
	 * @return the {@link Types} code of each field in table order
	 * @throws SQLException if the table can't be read
	 */
	public static int[] getFieldTypes(final ConnectionHandler ch, final String table) throws SQLException {
		try (Statement st = ch.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + UpdateHandler.checkName(table) + " WHERE 1=0")) {
			final ResultSetMetaData md = rs.getMetaData();
			final int[] t = new int[md.getColumnCount()];
			for (int i = 0; i < t.length; i++) {
				t[i] = md.getColumnType(i + 1);
			}
			return t;
		}
	}

	/**
	 * @param rs a result set on a row
	 * @param column a column index (1-based)
	 * @return the value as bytes (text in UTF-8), or null for SQL NULL
	 * @throws SQLException if it can't be read
	 */
	public static byte[] readBytes(final ResultSet rs, final int column) throws SQLException {
		switch (rs.getMetaData().getColumnType(column)) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			final String s = rs.getString(column);
			return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
		default:
			return rs.getBytes(column);
		}
	}
}
