package chemaxon.marvin.util;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;

/**
 * Stand-in for the library's layout helper: sets molecules side by side in a grid (row by row,
 * left to right) so that their 2D pictures do not overlap once fused. A molecule without 2D
 * coordinates is laid out through {@link Cleaner} first. Reactions and R-group molecules are laid
 * out component by component.
 */
public final class CleanUtil {

	private CleanUtil() {
	}

	/**
	 * @param mols the molecules to move (in place)
	 * @param dim 2: the plane is arranged (the only dimension here)
	 * @param cols molecules per row, or a negative number for a square grid
	 */
	public static void arrangeMolecules(final Molecule[] mols, final int dim, final int cols) {
		final int n = cols > 0 ? cols : (int) Math.ceil(Math.sqrt(mols.length));
		final double[][] box = new double[mols.length][];
		double w = 0, h = 0;
		for (int i = 0; i < mols.length; i++) {
			if (mols[i].getDim() != 2 && mols[i].getAtomCount() > 0) {
				Cleaner.clean(mols[i], 2, null);
			}
			box[i] = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (final IAtom a : mols[i].cdk().atoms()) {
				box[i][0] = Math.min(box[i][0], a.getPoint2d().x);
				box[i][1] = Math.min(box[i][1], a.getPoint2d().y);
				box[i][2] = Math.max(box[i][2], a.getPoint2d().x);
				box[i][3] = Math.max(box[i][3], a.getPoint2d().y);
			}
			w = Math.max(w, box[i][2] - box[i][0]);
			h = Math.max(h, box[i][3] - box[i][1]);
		}
		for (int i = 0; i < mols.length; i++) {
			for (final IAtom a : mols[i].cdk().atoms()) {
				a.getPoint2d().x += (i % n) * (w + 2) - box[i][0];
				a.getPoint2d().y -= (i / n) * (h + 2) + box[i][3];
			}
		}
	}

	/**
	 * Lays out a reaction (its components side by side, through CDK's structure diagram
	 * generator) or an R-group molecule (its scaffold and its members) in 2D.
	 *
	 * @param mol the reaction or molecule, laid out in place
	 */
	public static void arrangeComponents(final Molecule mol) {
		Cleaner.clean(mol, 2, null);
		if (mol instanceof RgMolecule) {
			for (final IRGroupList l : ((RgMolecule) mol).query().getRGroupDefinitions().values()) {
				for (final IRGroup g : l.getRGroups()) {
					Cleaner.clean(new Molecule(g.getGroup()), 2, null);
				}
			}
		}
	}
}
