package chemaxon.util;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's 2D aligner: the mapped atoms of the target take the 2D coordinates of
 * their pattern atoms and the rest of the target is laid out around them (CDK's structure diagram
 * generator through {@link Cleaner#partialClean}). A pattern without 2D coordinates is laid out
 * first.
 */
public class MolAligner {

	private Molecule m_pattern, m_target;

	/** @param mol the molecule whose layout is followed */
	public void setPatternMolecule(final Molecule mol) {
		m_pattern = mol;
	}

	/** @param mol the molecule laid out again */
	public void setTargetMolecule(final Molecule mol) {
		m_target = mol;
	}

	/** @param map for each pattern atom the index of its target atom, or -1 */
	public void align(final int[] map) {
		if (m_pattern.getDim() != 2) {
			Cleaner.clean(m_pattern, 2, null);
		}
		final IAtomContainer p = m_pattern.cdk(), t = m_target.cdk();
		final List<Integer> fixed = new ArrayList<>();
		for (final IAtom a : t.atoms()) {
			a.setPoint3d(null);
			a.setPoint2d(null);
		}
		for (int i = 0; i < map.length && i < p.getAtomCount(); i++) {
			if (map[i] >= 0) {
				t.getAtom(map[i]).setPoint2d(new Point2d(p.getAtom(i).getPoint2d()));
				fixed.add(map[i]);
			}
		}
		Cleaner.partialClean(m_target, 2, fixed.stream().mapToInt(Integer::intValue).toArray(), null);
	}
}
