/*
 * Checks the resonance node, which gives each input structure zero or more resonance rows. `run`
 * sets the canonical and major-contributor flags, feeds a SMILES table built by CalcTables, and
 * returns the output rows. The tests check row keys, the dropping of inputs that fail, and how the
 * two flags narrow the number of structures.
 */
package jp.co.selnevio.cheminfo.jchem.resonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class ResonanceNodeModelTest {

	private static List<DataRow> run(final boolean canonical, final boolean major, final String... smiles)
			throws Exception {
		ResonanceNodeModel model = new ResonanceNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addBoolean("canonical", canonical);
		// The major argument is stored under the key "mcontrib".
		settings.addBoolean("mcontrib", major);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)},
				new ExecutionContext())[0];
		return CalcTables.rows(out);
	}

	@Test
	void givesTheResonanceStructuresOfEachInputAndNoneForAFailingOne() throws Exception {
		// Five rows come out: one for ethanol, two each for benzene and aspirin, and none for "*C"
		// or the null input. Keys are the input key, an underscore and the structure index, so
		// Row1_1 is benzene's second form.
		List<DataRow> rows = run(false, true, "CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null);
		assertEquals(5, rows.size());
		assertEquals("Row1_1", rows.get(2).getKey().getString());
		assertEquals("Row2_1", rows.get(4).getKey().getString());
		// Benzene's two structures must differ in text.
		assertTrue(!rows.get(1).getCell(0).toString().equals(rows.get(2).getCell(0).toString()));
	}

	@Test
	void majorContributorsAndTheCanonicalFormNarrowTheStructures() throws Exception {
		String aspirin = "CC(=O)Oc1ccccc1C(=O)O";
		// For aspirin, all forms number more than 2, major contributors alone give 2, and the
		// canonical form alone gives 1.
		assertTrue(run(false, false, aspirin).size() > 2, "charge-separated forms");
		assertEquals(2, run(false, true, aspirin).size());
		assertEquals(1, run(true, false, aspirin).size());
	}
}
