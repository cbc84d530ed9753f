/*
 * Runs the BCUT node model on SMILES tables and checks the eigenvalue columns it appends after the
 * structure column. run saves the defaults, sets the column, the BCUT type and how many lowest and
 * highest eigenvalues to give, then validates, loads and executes. CalcTables.number reads each
 * appended cell as a double, or NaN when the cell is missing.
 */
package jp.co.selnevio.cheminfo.jchem.bcut;

import static jp.co.selnevio.cheminfo.jchem.CalcTables.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class BCUTNodeModelTest {

	private static BufferedDataTable run(final String type, final int lowest, final int highest,
			final String... smiles) throws Exception {
		BCUTNodeModel model = new BCUTNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addString("bcutType", type);
		settings.addInt("lowestEigenvaluesCount", lowest);
		settings.addInt("highestEigenvaluesCount", highest);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)}, new ExecutionContext())[0];
	}

	@Test
	void appendsTheLowestAndHighestEigenvaluesOfTheBurdenMatrix() throws Exception {
		BufferedDataTable out = run("Burden", 2, 2, "CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "C1CC", null);
		DataTableSpec spec = out.getDataTableSpec();
		// One structure column plus two lowest and two highest eigenvalues gives 1 + 2 + 2 = 5
		// columns.
		assertEquals(5, spec.getNumColumns());
		assertEquals("BCUT Burden low 1", spec.getColumnSpec(1).getName());
		assertEquals("BCUT Burden high 2", spec.getColumnSpec(4).getName());
		List<DataRow> rows = CalcTables.rows(out);
		for (int r = 0; r < 3; r++) {
			DataRow row = rows.get(r);
			// Together these checks fix the column order as low 1, low 2, high 2, high 1, with low
			// 1 ≤ low 2 ≤ high 2 ≤ high 1. Only the first three rows are checked, because rows 3
			// and 4 hold missing cells.
			assertTrue(number(row.getCell(1)) <= number(row.getCell(2)));
			assertTrue(number(row.getCell(2)) <= number(row.getCell(4)));
			assertTrue(number(row.getCell(4)) <= number(row.getCell(3)));
		}
		assertEquals(8, number(rows.get(0).getCell(3)), 0.1, "the oxygen's atomic number dominates the top");
		assertEquals(6, number(rows.get(1).getCell(1)), 0.5);
		// "C1CC", whose ring is never closed, and the null input both leave all four appended
		// cells missing.
		for (int c = 1; c < 5; c++) {
			assertTrue(rows.get(3).getCell(c).isMissing());
			assertTrue(rows.get(4).getCell(c).isMissing());
		}
	}

	@Test
	void theColumnsFollowTheCountsAndASmallMatrixLeavesMissingCells() throws Exception {
		BufferedDataTable out = run("Charge", 3, 0, "C", "CCO");
		// Three lowest and no highest eigenvalues give 1 + 3 = 4 columns.
		assertEquals(4, out.getDataTableSpec().getNumColumns());
		assertEquals("BCUT Charge low 3", out.getDataTableSpec().getColumnSpec(3).getName());
		List<DataRow> rows = CalcTables.rows(out);
		// For the one-carbon "C" the first low value is present but the second is missing, so any
		// eigenvalue the matrix cannot supply stays empty.
		assertTrue(!rows.get(0).getCell(1).isMissing() && rows.get(0).getCell(2).isMissing());
		assertTrue(number(rows.get(1).getCell(1)) < 0, "oxygen's negative charge gives the lowest value");
		// "Mass" with zero lowest and one highest eigenvalue appends exactly one column.
		assertEquals(1, run("Mass", 0, 1, "C").getDataTableSpec().getNumColumns() - 1);
	}
}
