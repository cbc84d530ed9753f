/*
 * Runs the molecular dynamics node on five SMILES inputs with 100 steps and a sampling interval of
 * 2.5. It checks the frames this produces: how many there are, their row keys, that they hold 3D
 * structures, that coordinates change between frames, and that each frame carries a number. The
 * last two inputs, a structure with an attachment point and a null, give no frames at all.
 */
package jp.co.selnevio.cheminfo.jchem.moleculardynamics;

import static jp.co.selnevio.cheminfo.jchem.CalcTables.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.struc.Molecule;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MolecularDynamicsNodeModelTest {

	@Test
	void samplesFramesWithEnergiesAndNoneForAFailingStructure() throws Exception {
		MolecularDynamicsNodeModel model = new MolecularDynamicsNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addInt("stepno", 100);
		settings.addDouble("samplingInterval", 2.5);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		// Five inputs go in, but only the first three give frames: 3 × 5 = 15 rows, and the last
		// two add nothing.
		BufferedDataTable out = model.execute(new BufferedDataTable[] {
				CalcTables.smiles("CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "*C", null)}, new ExecutionContext())[0];
		List<DataRow> rows = CalcTables.rows(out);
		// 100 steps of 0.1 fs sampled from 0 every 2.5 fs: 5 frames per structure
		assertEquals(15, rows.size());
		// Frame rows are keyed as the source row key, an underscore and the frame index, so row 4
		// is Row0_4, the fifth frame of the first structure.
		assertEquals("Row0_4", rows.get(4).getKey().getString());
		// Rows 5 and 6 are the first two frames of benzene, the second input.
		Molecule first = ((MrvValue) rows.get(5).getCell(0)).getMolecule();
		Molecule second = ((MrvValue) rows.get(6).getCell(0)).getMolecule();
		assertEquals(3, first.getDim());
		// The first atom's 3D point differs between consecutive frames, so the structure really
		// moves.
		assertNotEquals(first.cdk().getAtom(0).getPoint3d(), second.cdk().getAtom(0).getPoint3d());
		for (DataRow row : rows) {
			// Every frame row, from any structure, must hold a number in cell 1.
			assertTrue(!Double.isNaN(number(row.getCell(1))));
		}
	}
}
