/*
 * Tests the fuse fragments node with two fragments per molecule. Consecutive input rows are taken
 * two at a time and joined into one molecule whose parts are laid out side by side. run() starts
 * from the saved defaults, sets the structure column and the group size, validates, loads and
 * executes on a SMILES table.
 */
package jp.co.selnevio.cheminfo.jchem.fusefragments;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import chemaxon.struc.Molecule;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class FuseFragmentsNodeModelTest {

	private static BufferedDataTable run(final String... smiles) throws Exception {
		FuseFragmentsNodeModel model = new FuseFragmentsNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		settings.addInt("fragsPerMol", 2);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		return model.execute(new BufferedDataTable[] {table(exec, smiles)}, exec)[0];
	}

	@Test
	void consecutiveRowsAreFusedIntoOneMoleculeSideBySide() throws Exception {
		// Three rows in groups of two give two output rows: (CC=O, CN) and (O).
		BufferedDataTable out = run("CC=O", "CN", "O");
		assertEquals(2, out.getRowCount());
		Molecule fused = ((MrvValue) out.iterator().next().getCell(0)).getMolecule();
		Molecule[] frags = fused.convertToFrags();
		assertEquals(2, frags.length);
		// Five heavy atoms: three from CC=O plus two from CN.
		assertEquals(5, fused.getAtomCount());
		// arranged side by side: the second part lies wholly right of the first
		double firstRight = -Double.MAX_VALUE, secondLeft = Double.MAX_VALUE;
		for (int i = 0; i < frags[0].getAtomCount(); i++) {
			firstRight = Math.max(firstRight, frags[0].cdk().getAtom(i).getPoint2d().x);
		}
		for (int i = 0; i < frags[1].getAtomCount(); i++) {
			secondLeft = Math.min(secondLeft, frags[1].cdk().getAtom(i).getPoint2d().x);
		}
		assertEquals(true, secondLeft > firstRight);
	}

	@Test
	void anUnreadableLastRowAfterAFullMoleculeAddsNoEmptyMolecule() throws Exception {
		// "C1CC" has an unclosed ring bond and would open the second group alone; no molecule
		// comes from it, so only one row is output.
		assertEquals(1, run("CC=O", "CN", "C1CC").getRowCount());
	}
}
