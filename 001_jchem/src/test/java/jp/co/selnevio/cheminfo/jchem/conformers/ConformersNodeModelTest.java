/*
 * Checks the conformer node model, which turns each input row into zero or more rows of 3D
 * conformers, with the energy in kcal/mol at index 1. run saves the defaults, sets the column and
 * the lowestEnergy flag, executes, and asserts the name of the energy column. The tests group
 * output rows by key prefix, since each conformer's key starts with its input row's key.
 */
package jp.co.selnevio.cheminfo.jchem.conformers;

import static jp.co.selnevio.cheminfo.jchem.CalcTables.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class ConformersNodeModelTest {

	private static List<DataRow> run(final boolean lowestEnergy, final String... smiles) throws Exception {
		ConformersNodeModel model = new ConformersNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addBoolean("lowestEnergy", lowestEnergy);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)},
				new ExecutionContext())[0];
		assertEquals("Energy (kcal/mol)", out.getDataTableSpec().getColumnSpec(1).getName());
		return CalcTables.rows(out);
	}

	@Test
	void givesSeveralConformersInRisingEnergyAndNoneForAFailingStructure() throws Exception {
		List<DataRow> rows = run(false, "CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null);
		// The prefix match holds only while there are fewer than eleven inputs, since "Row1" would
		// also match "Row10".
		long ethanol = rows.stream().filter(r -> r.getKey().getString().startsWith("Row0")).count();
		long aspirin = rows.stream().filter(r -> r.getKey().getString().startsWith("Row2")).count();
		assertTrue(ethanol >= 2, "the hydroxyl turns");
		assertEquals(1, rows.stream().filter(r -> r.getKey().getString().startsWith("Row1")).count());
		assertTrue(aspirin > 2 && aspirin <= 10);
		// "*C" and the null input add no rows, so the total is the sum of the three groups.
		assertEquals(ethanol + 1 + aspirin, rows.size());
		// Rows come in input order: ethanol's, then benzene's one, then aspirin's. With two
		// ethanol rows, indices 0-1 are ethanol, 2 is benzene, and index 4 is aspirin's second
		// conformer.
		assertEquals("Row2_1", rows.get((int) ethanol + 2).getKey().getString());
		for (int i = 1; i < ethanol; i++) {
			// Within ethanol's group, each energy is at least the one before it.
			assertTrue(number(rows.get(i).getCell(1)) >= number(rows.get(i - 1).getCell(1)));
		}
		assertEquals(3, ((MrvValue) rows.get(0).getCell(0)).getMolecule().getDim());
		// Nine atoms, three heavy plus six hydrogens, show that the conformer carries explicit
		// hydrogens.
		assertEquals(9, ((MrvValue) rows.get(0).getCell(0)).getMolecule().getAtomCount());
	}

	@Test
	void theLowestEnergyModeGivesOneConformerNoHigherThanTheEnsemblesLowest() throws Exception {
		double lowest = number(run(false, "CC(=O)Oc1ccccc1C(=O)O").get(0).getCell(1));
		List<DataRow> rows = run(true, "CC(=O)Oc1ccccc1C(=O)O");
		assertEquals(1, rows.size());
		// The single lowest-energy conformer must not exceed the ensemble's first, lowest energy,
		// with 1e-9 of slack.
		assertTrue(number(rows.get(0).getCell(1)) <= lowest + 1e-9);
	}
}
