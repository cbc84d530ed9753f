/*
 * Runs the structure search node model on a Derby database that the public helpers of
 * JChemDatabaseNodesTest build and fill. The plug-in is started once for the class over two proxy
 * objects. search() then configures a model on table mols and executes it with a one-row benzene
 * query table. Each hit is rendered as its atom count and name, plus, when a Dissimilarity column
 * is present, whether that value is at most 0.8.
 */
package jp.co.selnevio.cheminfo.jchem.jchemsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;
import jp.co.selnevio.cheminfo.jchem.jchemupdate.JChemDatabaseNodesTest;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataRow;
import org.knime.core.data.DoubleValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The database search (no factory in the first commit) on a Derby structure table. */
class JChemSearchNodeModelTest {

	@TempDir
	File dir;

	/**
	 * Shared by all tests; it is stopped in stopThePlugin with the same context it was started
	 * with.
	 */
	private static JChemNodePlugin plugin;

	private static BundleContext context;

	/** The model reads its filter list from the bundle's folder: the plug-in is started over this folder. */
	@BeforeAll
	static void startThePlugin() throws Exception {
		// The proxy bundle answers getEntry with the URL of the working directory, whatever entry
		// is asked for. The proxy context answers only getBundle. Every other method on either
		// proxy returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
				(p, m, a) -> m.getName().equals("getEntry") ? Paths.get("").toAbsolutePath().toUri().toURL() : null);
		context = (BundleContext) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {
			BundleContext.class}, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		plugin = new JChemNodePlugin();
		plugin.start(context);
	}

	@AfterAll
	static void stopThePlugin() throws Exception {
		plugin.stop(context);
	}

	private static List<String> search(final PortObject db, final String... keyValues) throws Exception {
		JChemSearchNodeModel model = new JChemSearchNodeModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.setFromString("structure_table_name", "mols");
		s.setFromString("structure_column", "Molecule");
		// The caller's key=value pairs are applied after these base keys. Each pair splits at its
		// first '=', so "filterQuerys=cd_formula = 'C6H6O'" keeps "cd_formula = 'C6H6O'" whole as
		// the value.
		s.setFromString("defall", "true");
		for (String kv : keyValues) {
			s.setFromString(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		BufferedDataTable out = (BufferedDataTable) model.execute(new PortObject[] {db, JChemDatabaseNodesTest
				.molecules(new String[] {"c1ccccc1"}, "Count")}, new ExecutionContext())[0];
		List<String> rows = new ArrayList<>();
		for (DataRow r : out) {
			String name = r.getCell(out.getDataTableSpec().findColumnIndex("NAME")).toString();
			// findColumnIndex returns -1 when the output has no Dissimilarity column, and the row
			// text then ends after the name.
			int d = out.getDataTableSpec().findColumnIndex("Dissimilarity");
			rows.add(((MrvValue) r.getCell(0)).getMolecule().getAtomCount() + " " + name + (d < 0 ? ""
					: " " + (((DoubleValue) r.getCell(d)).getDoubleValue() <= 0.8)));
		}
		return rows;
	}

	@Test
	void findsTheStoredStructuresBySubstructureAndBySimilarity() throws Exception {
		PortObject db = JChemDatabaseNodesTest.database(dir);
		JChemDatabaseNodesTest.update(db, JChemDatabaseNodesTest.molecules(new String[] {"CCO", "Oc1ccccc1",
			"Cc1ccccc1C"}, "Count"));
		// Phenol (seven heavy atoms, named n1) and o-xylene (eight, n2) contain the benzene query;
		// ethanol does not. The filter on cd_formula leaves only phenol, whose formula is C6H6O.
		assertEquals(List.of("7 n1", "8 n2"), search(db, "searchType=Substructure"));
		assertEquals(List.of("7 n1"), search(db, "searchType=Substructure", "filterQuerys=cd_formula = 'C6H6O'"));
		assertEquals(List.of("7 n1 true", "8 n2 true"), search(db, "searchType=Similarity",
				"dissimilarityThreshold=0.8"));
	}
}
