package chemaxon.util;

import chemaxon.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

/**
 * Stand-in for the library's hit colouring: the hit atoms, and the bonds between them, get the
 * hit colour as CDK's highlight colour, which CDK's renderer draws.
 */
public final class HitDisplayUtil {

	private HitDisplayUtil() {
	}

	/**
	 * @param hitMol the matched structure (unused here: the hit indexes say everything)
	 * @param mol the molecule to colour
	 * @param hit indexes of the hit atoms of mol
	 * @param opts display options
	 * @return a coloured copy of mol (an uncoloured copy if colouring is off)
	 */
	public static Molecule colorHit(final Molecule hitMol, final Molecule mol, final int[] hit,
			final HitColoringAndAlignmentOptions opts) {
		final Molecule c = mol.cloneMoleculeWithDocument();
		if (opts.m_coloring) {
			color(c.cdk(), hit, opts);
		}
		return c;
	}

	static void color(final IAtomContainer ac, final int[] hit, final HitColoringAndAlignmentOptions opts) {
		final boolean[] on = new boolean[ac.getAtomCount()];
		for (final int i : hit) {
			if (i >= 0) {
				on[i] = true;
				ac.getAtom(i).setProperty(StandardGenerator.HIGHLIGHT_COLOR, opts.m_color);
			}
		}
		for (final IBond b : ac.bonds()) {
			if (on[b.getBegin().getIndex()] && on[b.getEnd().getIndex()]) {
				b.setProperty(StandardGenerator.HIGHLIGHT_COLOR, opts.m_color);
			}
		}
	}
}
