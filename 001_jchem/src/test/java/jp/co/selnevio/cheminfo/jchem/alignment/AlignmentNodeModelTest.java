/*
 * Runs the alignment node model on SMILES tables and checks the 3D coordinates it gives back.
 * align saves the model's defaults first, then sets the structure column and the alignment type,
 * validates and loads them, executes, and collects the molecule from the first cell of each output
 * row in input order. centre averages the atom positions of one molecule so the shape test can
 * compare two outputs.
 */
package jp.co.selnevio.cheminfo.jchem.alignment;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.openscience.cdk.interfaces.IAtom;

class AlignmentNodeModelTest {

	private static List<Molecule> align(final String type, final String... smiles) throws Exception {
		AlignmentNodeModel model = new AlignmentNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// Saving the defaults fills in every key the model reads, so validateSettings also finds
		// the ones this test never sets.
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		settings.addString("alignmentProp", type);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		List<Molecule> mols = new ArrayList<>();
		for (DataRow row : model.execute(new BufferedDataTable[] {table(exec, smiles)}, exec)[0]) {
			mols.add(((MrvValue) row.getCell(0)).getMolecule());
		}
		return mols;
	}

	private static Point3d centre(final Molecule mol) {
		Point3d c = new Point3d();
		for (IAtom a : mol.cdk().atoms()) {
			c.add(a.getPoint3d());
		}
		// Divides the summed coordinates by the atom count: six atoms at x = 0 to 5 give a centre
		// at x = 2.5.
		c.scale(1.0 / mol.getAtomCount());
		return c;
	}

	@Test
	void overTheMcsEachRingIsLaidOntoTheFirstOnesRing() throws Exception {
		List<Molecule> mols = align("mcs", "Cc1ccccc1", "Oc1ccccc1", "OC(=O)c1ccccc1");
		assertEquals(3, mols.size());
		for (Molecule mol : mols) {
			assertEquals(3, mol.getDim());
			for (IAtom a : mol.cdk().atoms()) {
				if (a.isAromatic()) {
					// Non-aromatic atoms of the first molecule keep nearest unchanged, so only its
					// ring atoms count; each aromatic atom of every molecule must lie within 0.3
					// of one of them.
					double nearest = Double.MAX_VALUE;
					for (IAtom b : mols.get(0).cdk().atoms()) {
						nearest = Math.min(nearest, b.isAromatic() ? b.getPoint3d().distance(a.getPoint3d()) : nearest);
					}
					assertTrue(nearest < 0.3, "ring atom " + nearest + " A from the first ring");
				}
			}
		}
	}

	@Test
	void asShapesTheCentresAreLaidOntoEachOther() throws Exception {
		List<Molecule> mols = align("cxn", "Cc1ccccc1", "CCc1ccccc1CC");
		// A gap of at most 1e-6 means the two centres must coincide after the "cxn" alignment.
		assertTrue(centre(mols.get(0)).distance(centre(mols.get(1))) < 1e-6);
	}
}
