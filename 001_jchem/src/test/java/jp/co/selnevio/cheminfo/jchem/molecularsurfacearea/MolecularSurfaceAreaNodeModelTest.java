/*
 * Runs the molecular surface area node with a chosen area type and increments on or off. Each run
 * checks the name of the appended column and returns the rows. One test checks that van der Waals
 * areas grow with molecule size and that inputs which fail keep their rows with missing cells. The
 * other checks that the solvent-accessible area of ethanol is well above its van der Waals area.
 * It also checks that the per-atom increments in the added list cell sum to that area.
 */
package jp.co.selnevio.cheminfo.jchem.molecularsurfacearea;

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

class MolecularSurfaceAreaNodeModelTest {

	/**
	 * type goes into surfaceAreaType, and increments decides whether a third column of per-atom
	 * values is added.
	 */
	private static List<DataRow> run(final String type, final boolean increments, final String... smiles)
			throws Exception {
		MolecularSurfaceAreaNodeModel model = new MolecularSurfaceAreaNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addString("surfaceAreaType", type);
		settings.addBoolean("increments", increments);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)},
				new ExecutionContext())[0];
		// Every run, whatever its settings, must name the appended column the same way.
		assertEquals("Molecular surface area", out.getDataTableSpec().getColumnSpec(1).getName());
		return CalcTables.rows(out);
	}

	@Test
	void appendsTheVanDerWaalsAreaAndMissingCellsForAFailingStructure() throws Exception {
		// The input with an attachment point and the null input keep their rows, unlike in nodes
		// that drop failing structures.
		List<DataRow> rows = run("vdw", false, "CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null);
		// With increments off, a row is only the structure and the area.
		assertEquals(2, rows.get(0).getNumCells());
		double ethanol = number(rows.get(0).getCell(1)), benzene = number(rows.get(1).getCell(1));
		// Ethanol is above 50, and each larger molecule has a larger area: ethanol < benzene <
		// aspirin.
		assertTrue(ethanol > 50 && benzene > ethanol && number(rows.get(2).getCell(1)) > benzene);
		assertTrue(rows.get(3).getCell(1).isMissing());
		assertTrue(rows.get(4).getCell(1).isMissing());
	}

	@Test
	void theSolventAccessibleAreaIsLargerAndItsIncrementsAddUp() throws Exception {
		double vdw = number(run("vdw", false, "CCO").get(0).getCell(1));
		DataRow row = run("solvent", true, "CCO").get(0);
		double sas = number(row.getCell(1));
		assertTrue(sas > 1.5 * vdw);
		// The increments are read as labels, parsed as doubles and added up.
		double sum = CalcTables.labels(row.getCell(2)).stream().mapToDouble(Double::parseDouble).sum();
		// The 0.02 tolerance allows for the rounding of the individual increment labels.
		assertEquals(sas, sum, 0.02);
	}
}
