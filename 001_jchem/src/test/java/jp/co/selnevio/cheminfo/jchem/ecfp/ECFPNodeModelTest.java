/*
 * Tests the ECFP fingerprint node on ethanol, benzene and aspirin, using the example configuration
 * files the node lists. startBundles must run before any test, because that list is built from the
 * started bundle's folder. run() starts from the model's saved defaults, then sets the
 * configuration file, output type and structure column, validates, loads and executes on a
 * one-column SMILES table, and returns the rows. The tests compare fingerprints across molecules,
 * tie the four output types of one configuration together, and check that a broken or missing
 * configuration fails.
 */
package jp.co.selnevio.cheminfo.jchem.ecfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.knime.host.Parts;

class ECFPNodeModelTest {

	/**
	 * Row order is fixed: index 0 ethanol, 1 benzene, 2 aspirin.
	 */
	private static final String[] SMILES = {"CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O"};

	@TempDir
	File dir;

	@TempDir
	static File home;

	@BeforeAll
	static void startBundles() throws Exception {
		// the file history goes to the home folder
		System.setProperty("user.home", home.getAbsolutePath());
		// the example configurations are listed from the started bundle's folder
		Parts.start(Paths.get("..").toAbsolutePath().normalize());
	}

	private static List<DataRow> run(final String file, final String outputType) throws Exception {
		ECFPNodeModel model = new ECFPNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// Saving first fills in every key the model reads with its default; the lines that follow
		// set only the keys under test.
		model.saveSettingsTo(settings);
		settings.addString("file_name", file);
		settings.addString("outputType", outputType);
		settings.addString("structure_column", "Molecule");
		// Settings are validated before they are loaded, as the node framework does; loading alone
		// would skip the checks.
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("Molecule",
				SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < SMILES.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(SMILES[i])));
		}
		c.close();
		BufferedDataTable[] out = model.execute(new BufferedDataTable[] {c.getTable()}, exec);
		// Column 0 keeps the input structure, and the fingerprint is appended as column 1, named
		// "ECFP".
		assertEquals("ECFP", out[0].getDataTableSpec().getColumnSpec(1).getName());
		List<DataRow> rows = new ArrayList<DataRow>();
		out[0].forEach(rows::add);
		return rows;
	}

	private static String example(final String name) {
		// Picks the first listed example whose path ends with the given name; get() throws
		// NoSuchElementException when none matches.
		return ECFPNodeModel.EXAMPLE_CONFIG_FILES.stream().filter(f -> f.endsWith(name)).findFirst().get();
	}

	@Test
	void fingerprintsEthanolBenzeneAndAspirinWithAnExampleConfiguration() throws Exception {
		List<DataRow> rows = run(example("ECFP4.xml"), "binary");
		assertEquals(3, rows.size());
		List<DenseBitVector> fps = new ArrayList<DenseBitVector>();
		for (DataRow r : rows) {
			DenseBitVector fp = ((DenseBitVectorCell) r.getCell(1)).getBitVectorCopy();
			// The ECFP4 example yields 1024-bit vectors.
			assertEquals(1024, fp.length());
			fps.add(fp);
		}
		assertNotEquals(fps.get(0), fps.get(1));
		assertNotEquals(fps.get(1), fps.get(2));
		// benzene's six carbons are alike: fewer features than aspirin's
		assertTrue(count(fps.get(1)) < count(fps.get(2)));
	}

	private static long count(final DenseBitVector fp) {
		// Counts set bits by summing Long.bitCount over the vector's 64-bit words.
		return Arrays.stream(fp.getAllBits()).map(Long::bitCount).sum();
	}

	@Test
	void theOutputTypesGiveDifferentCellsFromOneConfiguration() throws Exception {
		String file = example("FCFP4.xml");
		DenseBitVector binary = ((DenseBitVectorCell) run(file, "binary").get(2).getCell(1)).getBitVectorCopy();
		ListCell bits = (ListCell) run(file, "bits").get(2).getCell(1);
		ListCell ids = (ListCell) run(file, "integer").get(2).getCell(1);
		ListCell subs = (ListCell) run(file, "substructure").get(2).getCell(1);
		// bits: the positions of the set bits of the binary fingerprint
		for (int i = 0; i < bits.size(); i++) {
			assertTrue(binary.get(((IntValue) bits.get(i)).getIntValue()));
		}
		assertEquals(binary.toHexString(), toHex(bits, 1024));
		// integer: one identifier per feature, folded onto those bits; substructure: one per identifier
		assertTrue(ids.size() >= bits.size());
		for (int i = 0; i < ids.size(); i++) {
			// Each identifier, folded with floorMod onto 0 to 1023, must land on a set bit;
			// floorMod keeps negatives in range, e.g. -1 gives 1023.
			assertTrue(binary.get(Math.floorMod(((IntValue) ids.get(i)).getIntValue(), 1024)));
		}
		// "substructure" gives one molecule per identifier, in step with the "integer" list.
		assertEquals(ids.size(), subs.size());
		assertTrue(((MrvValue) subs.get(0)).getMolecule().getAtomCount() >= 1);
	}

	private static String toHex(final ListCell bits, final int length) {
		// Rebuilds a vector of the given length with only the listed positions set, for comparison
		// in hex.
		DenseBitVector v = new DenseBitVector(length);
		for (int i = 0; i < bits.size(); i++) {
			v.set(((IntValue) bits.get(i)).getIntValue());
		}
		return v.toHexString();
	}

	@Test
	void anUnreadableConfigurationFileIsRefused() throws Exception {
		File bad = new File(dir, "bad.xml");
		Files.writeString(bad.toPath(), "this is no configuration");
		// Any exception is accepted, but its message must name the broken file.
		Exception e = assertThrows(Exception.class, () -> run(bad.getAbsolutePath(), "binary"));
		assertTrue(e.getMessage().contains("bad.xml"), e.getMessage());
		assertThrows(Exception.class, () -> run(new File(dir, "missing.xml").getAbsolutePath(), "binary"));
	}
}
