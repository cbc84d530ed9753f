/*
 * Checks the charge node model, which writes each atom's partial charge as that atom's extra label
 * in a structure cell in column 1. run saves the defaults, sets the column and the charge type,
 * executes, and asserts the name "Molecule (<type> charge)". charges parses every label with
 * Double.parseDouble, so an atom without a numeric label would throw. The tests check signs, sums,
 * and that Sigma plus Pi gives Total.
 */
package jp.co.selnevio.cheminfo.jchem.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class ChargeNodeModelTest {

	private static List<DataRow> run(final String type, final String... smiles) throws Exception {
		ChargeNodeModel model = new ChargeNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addString("type", type);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)},
				new ExecutionContext())[0];
		assertEquals("Molecule (" + type + " charge)", out.getDataTableSpec().getColumnSpec(1).getName());
		return CalcTables.rows(out);
	}

	private static double[] charges(final DataRow row) {
		return CalcTables.labels(row.getCell(1)).stream().mapToDouble(Double::parseDouble).toArray();
	}

	@Test
	void labelsEachAtomWithItsChargeAndGivesMissingCellsForAFailingStructure() throws Exception {
		List<DataRow> rows = run("Total", "CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null);
		double[] ethanol = charges(rows.get(0));
		// Three labels for "CCO" mean only the heavy atoms are listed, in SMILES order.
		assertEquals(3, ethanol.length);
		// Index 2 is the oxygen and index 1 the carbon bonded to it.
		assertTrue(ethanol[2] < 0 && ethanol[1] > ethanol[0], "oxygen negative, its carbon the more positive");
		assertEquals(0, charges(rows.get(1))[0], 0.005, "benzene carbons with their hydrogens are neutral");
		assertEquals(13, charges(rows.get(2)).length);
		// The any-atom structure "*C" and the null input both give a missing charge cell.
		assertTrue(rows.get(3).getCell(1).isMissing());
		assertTrue(rows.get(4).getCell(1).isMissing());
	}

	@Test
	void sigmaPiAndTotalDifferAndTotalIsTheirSum() throws Exception {
		String aspirin = "CC(=O)Oc1ccccc1C(=O)O";
		double[] sigma = charges(run("Sigma", aspirin).get(0));
		double[] pi = charges(run("Pi", aspirin).get(0));
		double[] total = charges(run("Total", aspirin).get(0));
		// Index 3 of aspirin is the ester oxygen. Its Pi charge is nonzero, which is why its Sigma
		// and Total charges differ below.
		assertNotEquals(0, pi[3], 0.05);
		for (int i = 0; i < total.length; i++) {
			// For each atom, the Sigma and Pi charges must add up to the Total charge within
			// 0.011.
			assertEquals(sigma[i] + pi[i], total[i], 0.011);
		}
		assertNotEquals(sigma[3], total[3], 0.05);
	}

	@Test
	void sigmaChargesStartFromTheFormalChargesAndSumToTheNetCharge() throws Exception {
		List<DataRow> rows = run("Sigma", "CC(=O)[O-]", "C[N+](=O)[O-]");
		double[] acetate = charges(rows.get(0)), nitro = charges(rows.get(1));
		// Acetate's atoms C, C, O, O must sum to its net charge of -1 within 0.03, and the two
		// oxygens together must fall below -1.
		assertEquals(-1, acetate[0] + acetate[1] + acetate[2] + acetate[3], 0.03);
		assertTrue(acetate[2] + acetate[3] < -1, "the oxygens carry the charge");
		// Nitromethane's C, N+, O and O- sum to 0. The nitrogen stays positive, and the O- at
		// index 3 stays below -0.5.
		assertEquals(0, nitro[0] + nitro[1] + nitro[2] + nitro[3], 0.03);
		assertTrue(nitro[1] > 0 && nitro[3] < -0.5, "N+ and O- keep their sign");
	}
}
