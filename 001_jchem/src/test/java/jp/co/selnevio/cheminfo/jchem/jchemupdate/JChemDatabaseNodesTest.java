/*
 * Tests the database nodes end to end on Derby. database() runs the manager node and round-trips
 * its port through the spec serializers. engine() and update() drive the other nodes through
 * NodeEngine with key=value settings. query() reads the database back over JDBC, using the
 * connection details kept in the port. molecules() supplies the input tables; its Count values lie
 * above the int range, so they show whether long columns keep their full value.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.jchemdelete.JChemDeleteNodeFactory;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObject;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeFactory;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;
import jp.co.selnevio.cheminfo.jchem.recalculatetable.RecalculateTableNodeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SdfCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.NodeEngine;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;
import org.knime.core.util.KnimeEncryption;

/**
 * The JChem database nodes on a Derby database in a temporary folder, each driven as the host
 * drives it (factory, settings, execute; configure is behind the licence check). The helpers
 * serve the search test too.
 */
public class JChemDatabaseNodesTest {

	@TempDir
	File dir;

	/**
	 * 3000000000 is above Integer.MAX_VALUE (2147483647), so these counts survive only if the
	 * column is stored as a 64-bit type.
	 */
	private static final String LONG = "3000000000";

	/**
	 * Pairs are set on the engine's own settings object, which is then loaded back. Each pair
	 * splits at its first '=', so a value may itself contain '=', and "password=" sets an empty
	 * string. A pair with no '=' makes substring throw.
	 */
	public static NodeEngine engine(final NodeFactory<?> factory, final String... keyValues) throws Exception {
		NodeEngine e = new NodeEngine(factory, factory.getClass().getSimpleName());
		NodeSettings s = e.getSettings();
		for (String kv : keyValues) {
			s.setFromString(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		e.loadSettings(s);
		return e;
	}

	/** JChemManager on a new local database, its port written and read back as the host does. */
	private PortObject database() throws Exception {
		return database(dir);
	}

	/** The same in the given folder. */
	public static PortObject database(final File dir) throws Exception {
		// The manager takes no inputs. The database folder is dir/db, which the manager test
		// expects to see in the URL as jdbc:derby: followed by the absolute path.
		PortObject port = engine(new JChemManagerNodeFactory(), "databaseType=local", "dir_name=" + new File(dir,
				"db"), "property_table=JChemProperties", "login_name=app", "password=").execute(new PortObject[0])[0];
		// Only the spec is written to bytes and read back. The port object is then loaded from
		// that spec with null for its other two arguments, so every later use of the returned port
		// depends on what the spec serializer kept.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new JChemDatabasePortObjectSpec.Serializer().savePortObjectSpec((JChemDatabasePortObjectSpec) port.getSpec(),
				new PortObjectSpecZipOutputStream(bytes));
		return new JChemDatabasePortObject.Serializer().loadPortObject(null, new JChemDatabasePortObjectSpec.Serializer()
				.loadPortObjectSpec(new PortObjectSpecZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))),
				null);
	}

	/** The rows of a query as tab-separated text. */
	public static List<String> query(final PortObject db, final String sql) throws Exception {
		ModelContentRO m = ((JChemDatabasePortObject) db).getConnectionModel();
		List<String> rows = new ArrayList<>();
		// The port stores the password encrypted; it is decrypted with the platform's encryption
		// helper before connecting.
		try (Connection c = JChemManagerNodeModel.createConnection(m.getString("driver"), m.getString("url"), m
				.getString("login_name"), KnimeEncryption.decrypt(m.getString("password")));
				Statement st = c.createStatement()) {
			// Any statement that does not start with the exact uppercase word SELECT goes through
			// executeUpdate and yields an empty list.
			if (!sql.startsWith("SELECT")) {
				st.executeUpdate(sql);
				return rows;
			}
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					List<String> v = new ArrayList<>();
					// Each column is turned into text with String.valueOf, so SQL NULL shows as
					// "null", the word the recalculate test searches for.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						v.add(String.valueOf(rs.getObject(i)));
					}
					rows.add(String.join("\t", v));
				}
			}
		}
		return rows;
	}

	/** A table of SD structures with a text column, a long column named by the second argument and a double. */
	public static BufferedDataTable molecules(final String[] smiles, final String numberColumn) throws Exception {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", SdfCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator(numberColumn, LongCell.TYPE).createSpec(),
				new DataColumnSpecCreator("Ratio", DoubleCell.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			// Row i gets the name "n" + i, count 3000000000 + i and ratio 0.5 + 1.75·i. For three
			// rows the ratios are 0.5, 2.25 and 4.0, the values the update test reads back.
			c.addRowToTable(new DefaultRow("Row" + i, SdfCellFactory.create(MolExporter.exportToFormat(MolImporter
					.importMol(smiles[i]), "sdf")), new StringCell("n" + i), new LongCell(Long.parseLong(LONG) + i),
					new DoubleCell(0.5 + i * 1.75)));
		}
		c.close();
		return c.getTable();
	}

	public static void update(final PortObject db, final BufferedDataTable in, final String... keyValues)
			throws Exception {
		// Base settings are table mols plus an SQL type for each non-structure column. The
		// caller's pairs are appended and applied after these.
		List<String> kv = new ArrayList<>(List.of("structure_table_name=mols", "sql_types/Name=varchar(255)",
				"sql_types/Count=" + JChemUpdateNodeModel.SQL_TYPE_LONG, "sql_types/Ratio="
						+ JChemUpdateNodeModel.SQL_TYPE_DOUBLE));
		kv.addAll(List.of(keyValues));
		// The database port comes first and the table second; the node's outputs are not used.
		engine(new JChemUpdateNodeFactory(), kv.toArray(new String[0])).execute(new PortObject[] {db, in});
	}

	@Test
	void managerCreatesTheLocalDatabaseAndItsPropertyTable() throws Exception {
		PortObject db = database();
		ModelContentRO m = ((JChemDatabasePortObject) db).getConnectionModel();
		// The driver is stored under the short name Derby.
		assertEquals("Derby", m.getString("driver"));
		assertEquals("jdbc:derby:" + new File(dir, "db").getAbsolutePath(), m.getString("url"));
		// A freshly created property table has no rows.
		assertEquals("[0]", query(db, "SELECT COUNT(*) FROM JChemProperties").toString());
	}

	@Test
	void managerHandsOnAWorkflowCredentialByName() throws Exception {
		// Remote database with a credential name and no login. The engine is given the credential
		// db before execute, and the port keeps only its name, with no login_name key.
		NodeEngine e = engine(new JChemManagerNodeFactory(), "databaseType=remote", "driver=Derby", "url=jdbc:derby:"
				+ new File(dir, "cdb") + ";create=true", "property_table=P", "credential_name=db");
		e.addCredentials("db", "app", "secret");
		ModelContentRO m = ((JChemDatabasePortObject) e.execute(new PortObject[0])[0]).getConnectionModel();
		assertEquals("db", m.getString("credential_name"));
		assertFalse(m.containsKey("login_name"));
	}

	@Test
	void updateCreatesTheTableAppendsAndUpdatesById() throws Exception {
		PortObject db = database();
		// The test expects compress=true to end up as option.structureCompressionDisabled = false
		// in the property table.
		update(db, molecules(new String[] {"CCO", "c1ccccc1O", "CC(=O)O"}, "Count"), "compress=true",
				"commitInterval=2");
		// Each line is cd_id, SMILES, formula, molecular weight cast to three decimals, name,
		// count and ratio. Ids 1 to 3 follow the input order, and the counts keep their values
		// above the int range.
		assertEquals(List.of("1\tCCO\tC2H6O\t46.068\tn0\t3000000000\t0.5", "2\tc1ccc(cc1)O\tC6H6O\t94.111\tn1"
				+ "\t3000000001\t2.25", "3\tCC(=O)O\tC2H4O2\t60.052\tn2\t3000000002\t4.0"), query(db, "SELECT cd_id,"
						+ " cd_smiles, cd_formula, CAST(cd_molweight AS DECIMAL(8,3)), name, count, CAST(ratio AS DOUBLE)"
						+ " FROM mols ORDER BY cd_id"));
		assertEquals("[false]", query(db, "SELECT prop_value FROM JChemProperties WHERE prop_name ="
				+ " 'option.structureCompressionDisabled'").toString());

		// appending to the same table, named in another case
		update(db, molecules(new String[] {"c1ccncc1"}, "Count"), "structure_table_name=MOLS", "append=true");
		// The appended row's id continues at 4 and its name is n0, because molecules() restarts
		// its numbering for each table. A single '.type' property shows that the uppercase name
		// MOLS did not register a second table.
		assertEquals("[4\tc1ccncc1]", query(db, "SELECT cd_id, cd_smiles FROM mols WHERE name = 'n0' AND cd_id > 3")
				.toString());
		assertEquals("[1]", query(db, "SELECT COUNT(*) FROM JChemProperties WHERE prop_name LIKE '%.type'")
				.toString());

		// updating row 2 by its id
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", SdfCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Id", IntCell.TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator("Count", LongCell.TYPE).createSpec()));
		// This table has no Ratio column. The id in the Id column picks row 2, and the check below
		// covers only id, SMILES and name.
		c.addRowToTable(new DefaultRow("r", new DataCell[] {SdfCellFactory.create(MolExporter.exportToFormat(MolImporter
				.importMol("CCN"), "sdf")), new IntCell(2), new StringCell("amine"), new LongCell(7)}));
		c.close();
		update(db, c.getTable(), "append=true", "mode=update", "id_column=Id");
		assertEquals(List.of("1\tCCO\tn0", "2\tCCN\tamine", "3\tCC(=O)O\tn2", "4\tc1ccncc1\tn0"), query(db,
				"SELECT cd_id, cd_smiles, name FROM mols ORDER BY cd_id"));
	}

	@Test
	void inputColumnsWithJChemNamesAreRefused() throws Exception {
		PortObject db = database();
		// cd_formula is a column JChem adds itself. The update must throw and leave no table.*
		// property behind.
		assertThrows(Exception.class, () -> update(db, molecules(new String[] {"C"}, "cd_formula"),
				"sql_types/cd_formula=bigint"));
		assertEquals("[0]", query(db, "SELECT COUNT(*) FROM JChemProperties WHERE prop_name LIKE 'table.%'")
				.toString());
	}

	@Test
	void deleteRemovesRowsByWhereThenDropsTheTable() throws Exception {
		PortObject db = database();
		update(db, molecules(new String[] {"CCO", "c1ccccc1O", "CC(=O)O"}, "Count"));
		// Mols in mixed case names the same table; the where text removes n1, phenol.
		engine(new JChemDeleteNodeFactory(), "structure_table_name=Mols", "where=name = 'n1'").execute(
				new PortObject[] {db});
		assertEquals(List.of("CCO", "CC(=O)O"), query(db, "SELECT cd_smiles FROM mols ORDER BY cd_id"));

		// dropTable with an empty where must remove every table.* property of the table, and a
		// later query on mols must fail.
		engine(new JChemDeleteNodeFactory(), "structure_table_name=mols", "deleteType=dropTable", "where=").execute(
				new PortObject[] {db});
		assertEquals("[0]", query(db, "SELECT COUNT(*) FROM JChemProperties WHERE prop_name LIKE 'table.%'")
				.toString());
		assertThrows(Exception.class, () -> query(db, "SELECT COUNT(*) FROM mols"));
	}

	@Test
	void recalculateComputesTheDerivedColumnsAgain() throws Exception {
		PortObject db = database();
		update(db, molecules(new String[] {"CCO", "c1ccccc1O"}, "Count"));
		String fp = "SELECT cd_fp1, cd_fp2, cd_fp16 FROM mols ORDER BY cd_id";
		List<String> fingerprints = query(db, fp);
		// Phenol's row must hold non-null fingerprints before they are cleared.
		assertFalse(fingerprints.get(1).contains("null"), fingerprints.toString());
		// Clears SMILES, formula and cd_fp1 and zeroes the weight and cd_fp16, leaving cd_fp2
		// untouched. With an empty table name and allTables=true, the recalculation has to find
		// mols by itself.
		query(db, "UPDATE mols SET cd_smiles = NULL, cd_formula = NULL, cd_molweight = 0, cd_fp1 = NULL, cd_fp16 = 0");
		engine(new RecalculateTableNodeFactory(), "structure_table_name=", "allTables=true").execute(
				new PortObject[] {db});
		// The weight only has to be back above 40 (ethanol is about 46). The fingerprint lines
		// must then equal the ones read before clearing.
		assertEquals(List.of("CCO\tC2H6O\ttrue", "c1ccc(cc1)O\tC6H6O\ttrue"), query(db, "SELECT cd_smiles, cd_formula,"
				+ " CASE WHEN cd_molweight > 40 THEN 'true' ELSE 'false' END FROM mols ORDER BY cd_id"));
		assertEquals(fingerprints, query(db, fp));
	}
}
