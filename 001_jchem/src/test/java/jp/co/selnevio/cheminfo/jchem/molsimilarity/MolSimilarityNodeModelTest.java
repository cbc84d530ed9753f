/*
 * Runs the similarity node on ethanol, phenol and aspirin in both ports and reads the first
 * output. Each target gets a row with one distance per query in cells 1 to 3. The tests check the
 * zero diagonal and the 0 to 1 range for Tanimoto. They also check that passing one table instance
 * to both ports leaves only the lower triangle filled. Switching to Euclidean gives other values.
 * Every listed descriptor also gives zero for a molecule against itself, using a pharmacophore
 * parameter file written for the tests.
 */
package jp.co.selnevio.cheminfo.jchem.molsimilarity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MolSimilarityNodeModelTest {

	/**
	 * One context is shared by all tests and used to build both the input tables and the runs.
	 */
	private static final ExecutionContext EXEC = new ExecutionContext();

	@TempDir
	File dir;

	/**
	 * Points user.home at a temporary folder before any test, so anything the node reads or writes
	 * under the home folder lands there.
	 */
	@BeforeAll
	static void keepTheFileHistoryIn(@TempDir final File home) {
		System.setProperty("user.home", home.getAbsolutePath());
	}

	/** Ethanol, phenol and aspirin. */
	private static BufferedDataTable molecules() {
		// Each call builds a new table. Two calls give two distinct instances, and the
		// lower-triangle test relies on reusing a single one instead.
		BufferedDataContainer c = EXEC.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("Molecule",
				SmilesCellFactory.TYPE).createSpec()));
		String[] smiles = {"CCO", "Oc1ccccc1", "CC(=O)Oc1ccccc1C(=O)O"};
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		return c.getTable();
	}

	private static List<DataRow> run(final BufferedDataTable query, final BufferedDataTable target,
			final String descriptor, final String metric, final String file) throws Exception {
		MolSimilarityNodeModel model = new MolSimilarityNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("query_structure_column", "Molecule");
		settings.addString("target_structure_column", "Molecule");
		settings.addString("descriptors", descriptor);
		settings.addString("dissimilarityMetric", metric);
		// file_name is used only by descriptors that need a parameter file, and it is empty in the
		// other tests.
		settings.addString("file_name", file);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		List<DataRow> rows = new ArrayList<DataRow>();
		// Only the first output is collected, with one row per target.
		model.execute(new BufferedDataTable[] {query, target}, EXEC)[0].forEach(rows::add);
		return rows;
	}

	private static double value(final DataRow row, final int column) {
		return ((DoubleValue) row.getCell(column)).getDoubleValue();
	}

	@Test
	void aMoleculeIsAtZeroFromItselfAndBetweenZeroAndOneFromOthers() throws Exception {
		// With two distinct tables, row t holds the distance to each query q in cell q + 1, giving
		// 4 cells. For example, cell 3 of row 2 is aspirin against itself, 0.
		List<DataRow> rows = run(molecules(), molecules(), "Chemical Fingerprints", "Tanimoto", "");
		for (int t = 0; t < 3; t++) {
			assertEquals(4, rows.get(t).getNumCells());
			for (int q = 0; q < 3; q++) {
				double d = value(rows.get(t), q + 1);
				assertTrue(t == q ? d == 0 : d > 0 && d < 1, t + "/" + q + ": " + d);
			}
		}
		// the same table on both ports: the lower triangle
		BufferedDataTable same = molecules();
		// With the same instance, the diagonal and every cell above it are missing. Row 0 cell 1
		// and row 2 cell 3 are missing, while row 2 cell 2 keeps the value from the full run.
		List<DataRow> half = run(same, same, "Chemical Fingerprints", "Tanimoto", "");
		assertTrue(half.get(0).getCell(1).isMissing());
		assertEquals(value(rows.get(2), 2), value(half.get(2), 2), 1e-6);
		assertTrue(half.get(2).getCell(3).isMissing());
	}

	@Test
	void theMetricSwitchGivesOtherValuesAndKeepsIdenticalMoleculesAtZero() throws Exception {
		List<DataRow> tanimoto = run(molecules(), molecules(), "Chemical Fingerprints", "Tanimoto", "");
		List<DataRow> euclidean = run(molecules(), molecules(), "Chemical Fingerprints", "Euclidean", "");
		// Phenol against itself stays at 0 under Euclidean as well.
		assertEquals(0, value(euclidean.get(1), 2));
		assertNotEquals(value(tanimoto.get(2), 1), value(euclidean.get(2), 1));
		// Aspirin against ethanol differs between the metrics, and the Euclidean value is above 1,
		// outside the Tanimoto range.
		assertTrue(value(euclidean.get(2), 1) > 1);
	}

	@Test
	void eachDescriptorComparesTheMolecules() throws Exception {
		File pf = new File(dir, "pf.xml");
		// The file sets minimum distance 1 and maximum distance 6, and it is passed to every
		// descriptor.
		Files.writeString(pf.toPath(), "<PharmacophoreFingerprint><Parameters MinDistance=\"1\" MaxDistance=\"6\"/>"
				+ "</PharmacophoreFingerprint>");
		for (String descriptor : MolSimilarityNodeModel.DESCRIPTORS.keySet()) {
			List<DataRow> rows = run(molecules(), molecules(), descriptor, "Tanimoto", pf.getAbsolutePath());
			// For each descriptor, aspirin is at 0 from itself and at more than 0 from ethanol.
			assertEquals(0, value(rows.get(2), 3), descriptor);
			assertTrue(value(rows.get(2), 1) > 0, descriptor);
		}
	}
}
