package chemaxon.jchem.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import chemaxon.descriptors.CFParameters;
import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.formats.MdlCompressor;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.sss.screen.HashCode;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;
import chemaxon.util.ConnectionHandler;
import chemaxon.util.DatabaseTools;

/**
 * Stand-in for the library's structure table updater, over plain JDBC. A structure table holds
 * {@code cd_id}, {@code cd_structure} (the structure as given, possibly GZIP compressed),
 * {@code cd_smiles} (unique SMILES), {@code cd_formula}, {@code cd_molweight}, {@code cd_hash}
 * (a CDK structure hash), {@code cd_taut_hash} (hash of the standard InChI, for tautomer
 * duplicate checking), {@code cd_timestamp}, the fingerprint columns {@code cd_fp1..N} (the chemical
 * fingerprint of the table's size, 32 bits an int) and the extra columns; the property table lists
 * it with its options. The derived columns are computed by CDK. Values go in as statement parameters; identifiers are only checked table and column
 * names. {@code cd_id} is the highest id plus one, so the same statements run on Derby,
 * PostgreSQL and MariaDB; only the binary column type differs.
 */
public class UpdateHandler {

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?");

	private static final Pattern TYPE = Pattern.compile("[A-Za-z][A-Za-z0-9_ ]*(\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))?");

	private static final String DERIVED = "cd_smiles, cd_formula, cd_molweight, cd_hash, cd_taut_hash, cd_timestamp";

	private final ConnectionHandler m_ch;

	private final String m_table;

	private final boolean m_insert;

	private final int m_fpInts;

	private final CFParameters m_fp;

	private final boolean m_duplicateFiltering;

	private final boolean m_tautomerChecking;

	private final int[] m_extraTypes;

	private final Object[] m_values;

	private final PreparedStatement m_statement;

	private PreparedStatement m_duplicates;

	private int m_nextId;

	private byte[] m_structure;

	private int m_id;

	private boolean m_chiral;

	private boolean m_emptyAllowed = true;

	/**
	 * @param ch the connection
	 * @param mode 1 to insert rows, 0 to update the row of the given id
	 * @param table a structure table
	 * @param additionalColumns the extra columns to write, comma separated
	 * @throws SQLException if the table can't be read
	 */
	public UpdateHandler(final ConnectionHandler ch, final int mode, final String table,
			final String additionalColumns) throws SQLException {
		m_ch = ch;
		m_table = checkName(table);
		m_insert = mode == 1;
		final DatabaseProperties p = new DatabaseProperties(ch, false);
		p.getTableType(table);
		m_fp = fingerprint(p, table);
		m_fpInts = Integer.parseInt(p.getProperty(DatabaseProperties.TABLE + table + ".fpNumberOfInts"));
		m_duplicateFiltering = Boolean.parseBoolean(p.getProperty(DatabaseProperties.TABLE + table
				+ ".duplicateFiltering"));
		m_tautomerChecking = Boolean.parseBoolean(p.getProperty(DatabaseProperties.TABLE + table
				+ ".tautomerDuplicateChecking"));
		final List<String> extra = new ArrayList<>();
		for (final String c : additionalColumns.split(",")) {
			if (!c.isBlank()) {
				extra.add(checkName(c.trim()));
			}
		}
		m_extraTypes = new int[extra.size()];
		final List<String> fields = DatabaseTools.getFieldNames(ch, table, null);
		final int[] types = DatabaseTools.getFieldTypes(ch, table);
		for (int i = 0; i < extra.size(); i++) {
			for (int f = 0; f < fields.size(); f++) {
				if (fields.get(f).equalsIgnoreCase(extra.get(i))) {
					m_extraTypes[i] = types[f];
				}
			}
		}
		m_values = new Object[extra.size()];
		final List<String> cols = new ArrayList<>(List.of("cd_structure", DERIVED));
		for (int i = 1; i <= m_fpInts; i++) {
			cols.add("cd_fp" + i);
		}
		cols.addAll(extra);
		final String names = String.join(", ", cols);
		final int n = names.split(",").length;
		if (m_insert) {
			m_statement = ch.getConnection().prepareStatement("INSERT INTO " + m_table + " (" + names
					+ ", cd_id) VALUES (" + "?, ".repeat(n) + "?)");
			try (Statement st = ch.getConnection().createStatement();
					ResultSet rs = st.executeQuery("SELECT MAX(cd_id) FROM " + m_table)) {
				rs.next();
				m_nextId = rs.getInt(1) + 1;
			}
		} else {
			m_statement = ch.getConnection().prepareStatement("UPDATE " + m_table + " SET " + names.replace(",",
					" = ?,") + " = ? WHERE cd_id = ?");
		}
	}

	/**
	 * Stand-in plumbing: checks a table or column name before it goes into SQL.
	 *
	 * @param name a name, optionally with a schema
	 * @return the name
	 * @throws SQLException if it is no plain SQL name
	 */
	public static String checkName(final String name) throws SQLException {
		if (name == null || !NAME.matcher(name).matches()) {
			throw new SQLException("Invalid table or column name: " + name);
		}
		return name;
	}

	/** @param chiral whether to set the chiral flag of MDL structures */
	public void setSetChiralFlag(final boolean chiral) {
		m_chiral = chiral;
	}

	/** @param allowed whether structures without atoms may be written */
	public void setEmptyStructuresAllowed(final boolean allowed) {
		m_emptyAllowed = allowed;
	}

	/** @param structure the structure of the next row, in any format, possibly compressed */
	public void setStructure(final byte[] structure) {
		m_structure = structure;
	}

	/** @param id the cd_id of the row to update */
	public void setID(final int id) {
		m_id = id;
	}

	/**
	 * @param index 1-based index into the extra columns
	 * @param value the value, or null for SQL NULL
	 */
	public void setValueForAdditionalColumn(final int index, final Object value) {
		m_values[index - 1] = value;
	}

	/**
	 * Writes the row. With duplicate filtering on, a structure already in the table is not
	 * inserted again.
	 *
	 * @throws SQLException if it can't be written
	 */
	public void execute() throws SQLException {
		byte[] plain = MdlCompressor.convert(m_structure, MdlCompressor.DECOMPRESS);
		if (m_chiral) {
			final byte[] flagged = chiralFlag(plain);
			m_structure = plain == m_structure ? flagged : MdlCompressor.convert(flagged, MdlCompressor.COMPRESS);
			plain = flagged;
		}
		final Object[] derived = derive(plain, m_fpInts, m_fp, m_tautomerChecking);
		if (!m_emptyAllowed && "".equals(derived[0])) {
			throw new SQLException("Empty structures are not allowed.");
		}
		if (m_insert && m_duplicateFiltering && isDuplicate(derived)) {
			return;
		}
		int p = 1;
		m_statement.setBytes(p++, m_structure);
		for (final Object d : derived) {
			m_statement.setObject(p++, d);
		}
		for (int i = 0; i < m_values.length; i++) {
			if (m_values[i] == null) {
				m_statement.setNull(p++, m_extraTypes[i]);
			} else {
				m_statement.setObject(p++, m_values[i]);
			}
		}
		m_statement.setInt(p, m_insert ? m_nextId : m_id);
		if (m_statement.executeUpdate() == 0) {
			throw new SQLException("No row with cd_id " + m_id + " in " + m_table);
		}
		if (m_insert) {
			m_nextId++;
		}
	}

	private boolean isDuplicate(final Object[] derived) throws SQLException {
		if (m_duplicates == null) {
			m_duplicates = m_ch.getConnection().prepareStatement("SELECT cd_id FROM " + m_table + (m_tautomerChecking
					? " WHERE cd_taut_hash = ? AND cd_formula = ?" : " WHERE cd_hash = ? AND cd_smiles = ?"));
		}
		m_duplicates.setObject(1, derived[m_tautomerChecking ? 4 : 3]);
		m_duplicates.setObject(2, derived[m_tautomerChecking ? 1 : 0]);
		try (ResultSet rs = m_duplicates.executeQuery()) {
			return rs.next();
		}
	}

	/** Sets the chiral flag in the counts line of a molfile (the first record of an SD file). */
	private static byte[] chiralFlag(final byte[] structure) {
		final String[] lines = new String(structure, StandardCharsets.UTF_8).split("\n", -1);
		if (lines.length > 3 && lines[3].length() >= 15 && lines[3].contains("V2000")) {
			lines[3] = lines[3].substring(0, 12) + "  1" + lines[3].substring(15);
			return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
		}
		return structure;
	}

	/**
	 * The derived columns of a structure, computed by CDK: SMILES, formula, mass, hash, tautomer
	 * hash, timestamp and the fingerprint ints.
	 */
	private static Object[] derive(final byte[] structure, final int fpInts, final CFParameters fp,
			final boolean tautomerHash)
			throws SQLException {
		final Object[] v = new Object[6 + fpInts];
		final Molecule mol;
		try {
			mol = MolImporter.importMol(structure);
		} catch (final Exception e) {
			throw new SQLException("Structure can't be read: " + e.getMessage(), e);
		}
		final IAtomContainer ac = mol.cdk();
		try {
			v[0] = mol.getAtomCount() == 0 ? "" : MolExporter.exportToFormat(mol, "smiles:u");
		} catch (final Exception e) {
			v[0] = null;
		}
		try {
			v[1] = MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(ac));
			v[2] = AtomContainerManipulator.getMass(ac, AtomContainerManipulator.MolWeight);
		} catch (final RuntimeException e) {
			v[1] = null;
			v[2] = null;
		}
		v[3] = new HashCode().getHashCode(mol);
		if (tautomerHash && mol.getAtomCount() > 0) {
			try {
				v[4] = InChIGeneratorFactory.getInstance().getInChIGenerator(ac).getInchi().hashCode();
			} catch (final Exception e) {
				v[4] = null;
			}
		}
		v[5] = new Timestamp(System.currentTimeMillis());
		if (mol.getAtomCount() > 0) {
			final ChemicalFingerprint cf = new ChemicalFingerprint(fp);
			try {
				cf.generate(mol);
			} catch (final Exception e) {
				throw new SQLException("No fingerprint: " + e.getMessage(), e);
			}
			final java.util.BitSet bits = cf.toBitSet();
			for (int i = 0; i < fpInts; i++) {
				int word = 0;
				for (int b = 0; b < 32; b++) {
					word |= bits.get(32 * i + b) ? 1 << b : 0;
				}
				v[6 + i] = word;
			}
		}
		return v;
	}

	/** The fingerprint parameters of a structure table. */
	static CFParameters fingerprint(final DatabaseProperties p, final String table) throws SQLException {
		final String t = DatabaseProperties.TABLE + table + ".";
		final CFParameters fp = new CFParameters();
		fp.setLength(32 * Integer.parseInt(p.getProperty(t + "fpNumberOfInts")));
		fp.setBitCount(Integer.parseInt(p.getProperty(t + "fpNumberOfOnes")));
		fp.setBondCount(Integer.parseInt(p.getProperty(t + "fpNumberOfBonds")));
		return fp;
	}

	/** The update log is not kept by this stand-in; nothing to save. */
	public void saveUpdateLogs() {
	}

	/**
	 * Closes the statements.
	 *
	 * @throws SQLException if closing fails
	 */
	public void close() throws SQLException {
		m_statement.close();
		if (m_duplicates != null) {
			m_duplicates.close();
		}
	}

	/**
	 * Creates a structure table and lists it in the property table with its options.
	 *
	 * @param ch the connection
	 * @param options the table's name, type and options
	 * @throws SQLException if it can't be created
	 */
	public static void createStructureTable(final ConnectionHandler ch, final StructureTableOptions options)
			throws SQLException {
		final StringBuilder sql = new StringBuilder("CREATE TABLE " + checkName(options.m_name)
				+ " (cd_id INTEGER NOT NULL PRIMARY KEY, cd_structure " + binaryType(ch.getConnection())
				+ " NOT NULL, cd_smiles VARCHAR(4000), cd_formula VARCHAR(200), cd_molweight DOUBLE PRECISION,"
				+ " cd_hash INTEGER, cd_taut_hash INTEGER, cd_timestamp TIMESTAMP");
		for (int i = 1; i <= options.m_fpInts; i++) {
			sql.append(", cd_fp").append(i).append(" INTEGER");
		}
		for (final String def : options.m_extraColumns.split(",(?![^(]*\\))")) {
			final String[] nt = def.trim().split("\\s+", 2);
			if (nt[0].isEmpty()) {
				continue;
			}
			if (nt.length < 2 || !TYPE.matcher(nt[1]).matches()) {
				throw new SQLException("Invalid column definition: " + def.trim());
			}
			sql.append(", ").append(checkName(nt[0])).append(' ').append(nt[1]);
		}
		try (Statement st = ch.getConnection().createStatement()) {
			st.executeUpdate(sql.append(')').toString());
		}
		final DatabaseProperties p = new DatabaseProperties(ch, false);
		final String t = DatabaseProperties.TABLE + options.m_name + ".";
		p.updateProperty(t + "type", Integer.toString(options.m_type));
		p.updateProperty(t + "fpNumberOfInts", Integer.toString(options.m_fpInts));
		p.updateProperty(t + "fpNumberOfOnes", Integer.toString(options.m_fpOnes));
		p.updateProperty(t + "fpNumberOfBonds", Integer.toString(options.m_fpBonds));
		p.updateProperty(t + "absoluteStereo", Boolean.toString(options.m_absoluteStereo));
		p.updateProperty(t + "duplicateFiltering", Boolean.toString(options.m_duplicateFiltering));
		p.updateProperty(t + "tautomerDuplicateChecking", Boolean.toString(options.m_tautomerDuplicateChecking));
		p.updateProperty(t + "standardizerConfig", options.m_standardizerConfig);
	}

	/** The SQL type of binary structures: BYTEA on PostgreSQL, LONGBLOB on MySQL and MariaDB, else BLOB. */
	private static String binaryType(final Connection conn) throws SQLException {
		final String db = conn.getMetaData().getDatabaseProductName().toLowerCase();
		return db.contains("postgres") ? "BYTEA" : db.contains("mysql") || db.contains("mariadb") ? "LONGBLOB"
				: "BLOB";
	}

	/**
	 * Drops a structure table and removes its rows from the property table.
	 *
	 * @param ch the connection
	 * @param table a structure table
	 * @throws SQLException if it can't be dropped
	 */
	public static void dropStructureTable(final ConnectionHandler ch, final String table) throws SQLException {
		try (Statement st = ch.getConnection().createStatement()) {
			st.executeUpdate("DROP TABLE " + checkName(table));
		}
		new DatabaseProperties(ch, false).removeTable(table);
	}

	/**
	 * Deletes rows of a structure table.
	 *
	 * @param ch the connection
	 * @param table a structure table
	 * @param where a WHERE clause ("WHERE ..."), or null or empty for all rows
	 * @throws SQLException if the rows can't be deleted
	 */
	public static void deleteRows(final ConnectionHandler ch, final String table, final String where)
			throws SQLException {
		new DatabaseProperties(ch, false).getTableType(table);
		try (Statement st = ch.getConnection().createStatement()) {
			st.executeUpdate("DELETE FROM " + checkName(table) + (where == null ? "" : " " + where));
		}
	}

	/**
	 * @param mol a structure
	 * @param tableType the table type (0 molecules, 1 reactions, 2 any, 3 Markush libraries, 4 queries)
	 * @param allowEmpty whether a structure without atoms may be inserted
	 * @return whether the structure may be inserted into a table of that type
	 */
	public static boolean isInsertable(final Molecule mol, final int tableType, final boolean allowEmpty) {
		if (mol.getAtomCount() == 0) {
			return allowEmpty;
		}
		final boolean reaction = mol instanceof RxnMolecule;
		final boolean query = mol.cdk() instanceof QueryAtomContainer;
		return tableType == 0 ? !reaction && !query : tableType == 1 ? reaction && !query : true;
	}

	/**
	 * Computes the derived columns (SMILES, formula, mass, hashes, fingerprint) of every row again
	 * from the stored structures.
	 *
	 * @param ch the connection
	 * @param table a structure table
	 * @param keepTimestamps not used: the timestamp is set anew
	 * @param where not used: all rows are recalculated
	 * @param standardizerConfig not used: the table's configuration applies
	 * @param monitor not used
	 * @throws SQLException if the table can't be read or written
	 */
	public static void recalculateWithoutCTColumns(final ConnectionHandler ch, final String table,
			final boolean keepTimestamps, final String where, final String standardizerConfig, final Object monitor)
			throws SQLException {
		final DatabaseProperties p = new DatabaseProperties(ch, false);
		p.getTableType(table);
		final int fpInts = Integer.parseInt(p.getProperty(DatabaseProperties.TABLE + table + ".fpNumberOfInts"));
		final boolean taut = Boolean.parseBoolean(p.getProperty(DatabaseProperties.TABLE + table
				+ ".tautomerDuplicateChecking"));
		final CFParameters fp = fingerprint(p, table);
		final StringBuilder set = new StringBuilder(DERIVED.replace(",", " = ?,") + " = ?");
		for (int i = 1; i <= fpInts; i++) {
			set.append(", cd_fp").append(i).append(" = ?");
		}
		final List<Object[]> rows = new ArrayList<>();
		try (Statement st = ch.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT cd_id, cd_structure FROM " + checkName(table))) {
			while (rs.next()) {
				rows.add(new Object[] {rs.getInt(1), DatabaseTools.readBytes(rs, 2)});
			}
		}
		try (PreparedStatement up = ch.getConnection().prepareStatement("UPDATE " + table + " SET " + set
				+ " WHERE cd_id = ?")) {
			for (final Object[] row : rows) {
				final Object[] v = derive(MdlCompressor.convert((byte[]) row[1], MdlCompressor.DECOMPRESS), fpInts,
						fp, taut);
				for (int i = 0; i < v.length; i++) {
					up.setObject(i + 1, v[i]);
				}
				up.setInt(v.length + 1, (Integer) row[0]);
				up.executeUpdate();
			}
		}
	}

	/**
	 * Recalculates Chemical Terms columns; this stand-in keeps none (see
	 * {@link DatabaseProperties#getChemTermColumns(String)}), so there is nothing to do.
	 *
	 * @param ch the connection
	 * @param table a structure table
	 * @param columns the columns
	 * @param monitor not used
	 */
	public static void recalculateCTColumns(final ConnectionHandler ch, final String table, final String[] columns,
			final Object monitor) {
	}

	/**
	 * Recalculates molecular descriptor tables; this stand-in keeps none (see
	 * {@link DatabaseProperties#getMolecularDescriptors(String)}), so there is nothing to do.
	 *
	 * @param ch the connection
	 * @param table a structure table
	 * @param monitor not used
	 */
	public static void recalculateMDTables(final ConnectionHandler ch, final String table, final Object monitor) {
	}
}
