package chemaxon.marvin.alignment;

import chemaxon.struc.Molecule;

import com.chemaxon.search.mcs.MaxCommonSubstructure;
import com.chemaxon.search.mcs.McsSearchOptions;
import com.chemaxon.search.mcs.McsSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.alignment.KabschAlignment;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * Stand-in for the library's flexible 3D shape alignment. This is a plain stand-in: it does a
 * rigid superposition of the 3D structures as they are given (no conformers are searched, so the
 * conformer count and the accuracy mode are kept as plain state). Every movable molecule is moved
 * onto the reference, the first molecule added as not movable (else the first one):
 * <ul>
 * <li>over atom pairs, with CDK's Kabsch alignment: the atoms with equal atom map numbers when the
 * constraints from user mapped atoms are on (three pairs or more), else for the MCS type the atoms
 * of the maximum common substructure (three or more);</li>
 * <li>otherwise as shapes: the centroids are laid onto each other and the principal axes of inertia
 * lined up, taking of the four proper rotations the one with the largest Gaussian overlap of atoms
 * of the same element.</li>
 * </ul>
 */
public class Alignment {

	private final AlignmentProperties m_props;

	private final List<Molecule> m_mols = new ArrayList<>();

	private final List<Boolean> m_movable = new ArrayList<>();

	private boolean m_maps;

	private int m_conformers = 1;

	private AlignmentAccuracyMode m_mode = AlignmentAccuracyMode.NORMAL;

	/** @param props the alignment type */
	public Alignment(final AlignmentProperties props) {
		m_props = props;
	}

	/** @param n conformers per molecule (plain state: the stand-in aligns the given structures) */
	public void setConformerCount(final int n) {
		m_conformers = n;
	}

	/** @param mode accuracy (plain state) */
	public void setMode(final AlignmentAccuracyMode mode) {
		m_mode = mode;
	}

	/**
	 * @param mol a molecule with 3D coordinates; aligning moves it in place
	 * @param flexible whether its conformation may change (the stand-in keeps it rigid)
	 * @param movable whether it may move; the first one that may not is the reference
	 */
	public void addMolecule(final Molecule mol, final boolean flexible, final boolean movable) {
		m_mols.add(mol);
		m_movable.add(movable);
	}

	/** Pairs the atoms with equal atom map numbers in the alignment. */
	public void addConstraintsFromUserMappedAtoms() {
		m_maps = true;
	}

	/**
	 * Moves the movable molecules onto the reference.
	 *
	 * @throws IllegalStateException if CDK can't superpose a molecule
	 */
	public void align() {
		if (m_mols.isEmpty()) {
			return;
		}
		final int r = m_movable.contains(false) ? m_movable.indexOf(false) : 0;
		final IAtomContainer ref = m_mols.get(r).cdk();
		for (int k = 0; k < m_mols.size(); k++) {
			if (k != r && m_movable.get(k)) {
				final IAtomContainer mol = m_mols.get(k).cdk();
				final List<IAtom[]> pairs = m_maps ? mapPairs(ref, mol) : new ArrayList<>();
				if (pairs.size() < 3 && m_props == AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS) {
					pairs.clear();
					pairs.addAll(mcsPairs(m_mols.get(r), m_mols.get(k)));
				}
				if (pairs.size() >= 3) {
					kabsch(ref, mol, pairs);
				} else {
					shape(ref, mol);
				}
			}
		}
	}

	private static List<IAtom[]> mapPairs(final IAtomContainer ref, final IAtomContainer mol) {
		final List<IAtom[]> pairs = new ArrayList<>();
		for (final IAtom a : ref.atoms()) {
			final Integer m = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
			for (final IAtom b : mol.atoms()) {
				if (m != null && m != 0 && Objects.equals(m, b.getProperty(CDKConstants.ATOM_ATOM_MAPPING))) {
					pairs.add(new IAtom[] {a, b});
				}
			}
		}
		return pairs;
	}

	private static List<IAtom[]> mcsPairs(final Molecule ref, final Molecule mol) {
		final MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(new McsSearchOptions.Builder().build());
		mcs.setMolecules(ref, mol);
		final McsSearchResult res = mcs.nextResult();
		final List<IAtom[]> pairs = new ArrayList<>();
		if (res != null) {
			final int[] map = res.getAtomMapping();
			for (int i = 0; i < map.length; i++) {
				if (map[i] >= 0) {
					pairs.add(new IAtom[] {ref.cdk().getAtom(i), mol.cdk().getAtom(map[i])});
				}
			}
		}
		return pairs;
	}

	private static void kabsch(final IAtomContainer ref, final IAtomContainer mol, final List<IAtom[]> pairs) {
		final IAtom[] a = new IAtom[pairs.size()], b = new IAtom[pairs.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = pairs.get(i)[0];
			b[i] = pairs.get(i)[1];
		}
		try {
			final KabschAlignment ka = new KabschAlignment(a, b);
			ka.align();
			// moves mol so that the centre of its paired atoms is at the origin, rotated onto ref
			ka.rotateAtomContainer(mol);
			final Point3d c = ka.getCenterOfMass();
			for (final IAtom x : mol.atoms()) {
				x.getPoint3d().add(c);
			}
		} catch (final CDKException e) {
			throw new IllegalStateException("Can't superpose: " + e.getMessage(), e);
		}
	}

	/** Lays the centroid and principal axes of mol onto those of ref. */
	private static void shape(final IAtomContainer ref, final IAtomContainer mol) {
		final double[] cr = centroid(ref), cm = centroid(mol);
		final Matrix er = axes(ref, cr), em = axes(mol, cm);
		Matrix best = null;
		double bestScore = -1;
		for (int s = 0; s < 8; s++) {
			final Matrix signs = Matrix.identity(3, 3);
			for (int i = 0; i < 3; i++) {
				signs.set(i, i, (s >> i & 1) == 0 ? 1 : -1);
			}
			final Matrix rot = er.times(signs).times(em.transpose());
			if (rot.det() < 0) {
				continue;
			}
			double score = 0;
			for (final IAtom b : mol.atoms()) {
				final double[] p = move(rot, b.getPoint3d(), cm, cr);
				for (final IAtom a : ref.atoms()) {
					if (Objects.equals(a.getAtomicNumber(), b.getAtomicNumber())) {
						score += Math.exp(-a.getPoint3d().distanceSquared(new Point3d(p)));
					}
				}
			}
			if (score > bestScore) {
				bestScore = score;
				best = rot;
			}
		}
		for (final IAtom b : mol.atoms()) {
			b.setPoint3d(new Point3d(move(best, b.getPoint3d(), cm, cr)));
		}
	}

	private static double[] move(final Matrix rot, final Point3d p, final double[] from, final double[] to) {
		final double[] v = {p.x - from[0], p.y - from[1], p.z - from[2]}, w = new double[3];
		for (int i = 0; i < 3; i++) {
			w[i] = to[i] + rot.get(i, 0) * v[0] + rot.get(i, 1) * v[1] + rot.get(i, 2) * v[2];
		}
		return w;
	}

	private static double[] centroid(final IAtomContainer ac) {
		final double[] c = new double[3];
		for (final IAtom a : ac.atoms()) {
			c[0] += a.getPoint3d().x / ac.getAtomCount();
			c[1] += a.getPoint3d().y / ac.getAtomCount();
			c[2] += a.getPoint3d().z / ac.getAtomCount();
		}
		return c;
	}

	/** The eigenvectors of the coordinates' covariance, as columns. */
	private static Matrix axes(final IAtomContainer ac, final double[] c) {
		final Matrix cov = new Matrix(3, 3);
		for (final IAtom a : ac.atoms()) {
			final double[] v = {a.getPoint3d().x - c[0], a.getPoint3d().y - c[1], a.getPoint3d().z - c[2]};
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					cov.set(i, j, cov.get(i, j) + v[i] * v[j]);
				}
			}
		}
		return new EigenvalueDecomposition(cov).getV();
	}
}
