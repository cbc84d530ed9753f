/*
 * Tests the geometry node in one run on ethanol, benzene, aspirin, a structure with a "*" atom and
 * a missing cell. The output has the input plus ten result columns; the last, "Molecule
 * (Geometry)", carries per-atom hindrance labels. Values are checked for the three real molecules,
 * with missing cells expected for the last two rows.
 */
package jp.co.selnevio.cheminfo.jchem.geometry;

import static jp.co.selnevio.cheminfo.jchem.CalcTables.labels;
import static jp.co.selnevio.cheminfo.jchem.CalcTables.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class GeometryNodeModelTest {

	@Test
	void appendsEnergiesProjectionsVolumeAndHindranceAndMissingCellsForAFailingStructure() throws Exception {
		GeometryNodeModel model = new GeometryNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {
				CalcTables.smiles("CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null)}, new ExecutionContext())[0];

		assertEquals(11, out.getDataTableSpec().getNumColumns());
		assertEquals("Molecule (Geometry)", out.getDataTableSpec().getColumnSpec(10).getName());
		List<DataRow> rows = CalcTables.rows(out);
		for (int r = 0; r < 3; r++) {
			for (int c = 1; c < 10; c++) {
				double v = number(rows.get(r).getCell(c));
				// Columns 1 and 2 only need to be numbers and may be negative; columns 3 to 9 must
				// be positive.
				assertTrue(c < 3 ? !Double.isNaN(v) : v > 0, "row " + r + " column " + c);
			}
			DataRow row = rows.get(r);
			// Each of the pairs 3/4 and 5/6 holds a smaller value first.
			assertTrue(number(row.getCell(3)) <= number(row.getCell(4)));
			assertTrue(number(row.getCell(5)) <= number(row.getCell(6)));
		}
		// Column 9 grows with molecule size: aspirin above benzene above ethanol.
		assertTrue(number(rows.get(2).getCell(9)) > number(rows.get(1).getCell(9)));
		assertTrue(number(rows.get(1).getCell(9)) > number(rows.get(0).getCell(9)));
		List<String> hindrance = labels(rows.get(2).getCell(10));
		// Aspirin, C9H8O4, has 9 + 4 = 13 heavy atoms, one hindrance label each, every label in 0
		// to 1.
		assertEquals(13, hindrance.size());
		assertTrue(hindrance.stream().allMatch(l -> Double.parseDouble(l) >= 0 && Double.parseDouble(l) <= 1));
		// The "*C" row and the missing row must get missing cells in all ten result columns.
		for (int r = 3; r < 5; r++) {
			for (int c = 1; c < 11; c++) {
				assertTrue(rows.get(r).getCell(c).isMissing());
			}
		}
	}
}
