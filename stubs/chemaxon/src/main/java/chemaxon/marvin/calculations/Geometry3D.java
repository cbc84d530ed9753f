package chemaxon.marvin.calculations;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.forcefield.mmff.Mmff;
import org.openscience.cdk.graph.matrix.TopologicalMatrix;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The 3D work shared by the calculator plug-in stand-ins: a 3D structure with explicit hydrogens
 * (CDK's ModelBuilder3D through the Cleaner stand-in, relaxed on the energy below), a simple
 * force-field energy, conformers made by turning the rotatable bonds of that structure, and van der
 * Waals radii.
 * <p>
 * The energy (kcal/mol) is no published force field: bond stretching about covalent-radius
 * lengths, angle bending about the ideal angle of the atom's bonding, and 12-6 van der Waals terms
 * between atoms three or more bonds apart. Its MMFF94 variant adds the Coulomb energy of CDK's
 * MMFF94 partial charges.
 */
public final class Geometry3D {

	private Geometry3D() {
	}

	/**
	 * @param mol the molecule (not changed)
	 * @param keep3D whether a 3D input with all hydrogens explicit keeps its coordinates
	 * @return a copy with explicit hydrogens (after the atoms of the input, in their order) and 3D
	 *         coordinates
	 * @throws CDKException if the atoms can't be typed
	 */
	static IAtomContainer build(final Molecule mol, final boolean keep3D) throws CDKException {
		final Molecule m = mol.clone();
		final IAtomContainer ac = m.cdk();
		int implicitH = 0;
		for (final IAtom a : ac.atoms()) {
			implicitH += a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
		}
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
		AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
		if (!keep3D || mol.getDim() != 3 || implicitH > 0) {
			Cleaner.clean(m, 3, null);
		}
		return ac;
	}

	/** @return the coordinates of the atoms, copied */
	static Point3d[] coordinates(final IAtomContainer ac) {
		final Point3d[] xyz = new Point3d[ac.getAtomCount()];
		for (int i = 0; i < xyz.length; i++) {
			xyz[i] = new Point3d(ac.getAtom(i).getPoint3d());
		}
		return xyz;
	}

	/** @return a copy of the structure with the given coordinates */
	static IAtomContainer withCoordinates(final IAtomContainer ac, final Point3d[] xyz) {
		try {
			final IAtomContainer c = ac.clone();
			for (int i = 0; i < xyz.length; i++) {
				c.getAtom(i).setPoint3d(new Point3d(xyz[i]));
			}
			return c;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes the hydrogens that {@link #build} added out again, back into hydrogen counts.
	 *
	 * @param ac a structure from {@link #build} (changed)
	 * @param n the atom count of the molecule it was built from
	 */
	static void removeAddedHydrogens(final IAtomContainer ac, final int n) {
		while (ac.getAtomCount() > n) {
			final IAtom h = ac.getAtom(ac.getAtomCount() - 1);
			for (final IAtom a : ac.getConnectedAtomsList(h)) {
				a.setImplicitHydrogenCount(a.getImplicitHydrogenCount() + 1);
			}
			ac.removeAtom(h);
		}
	}

	/** @return the van der Waals radius of the atom in Å (2 where none is known) */
	static double vdw(final IAtom a) {
		final Elements e = Elements.ofNumber(a.getAtomicNumber() == null ? 0 : a.getAtomicNumber());
		return e.vdwRadius() == null ? 2 : e.vdwRadius();
	}

	private static double covalent(final IAtom a) {
		final Elements e = Elements.ofNumber(a.getAtomicNumber() == null ? 0 : a.getAtomicNumber());
		return e.covalentRadius() == null ? 1.5 : e.covalentRadius();
	}

	/**
	 * @param ac the structure (its topology)
	 * @param xyz coordinates of its atoms
	 * @param mmff94 whether the Coulomb energy of MMFF94 partial charges is added
	 * @return the energy in kcal/mol
	 */
	static double energy(final IAtomContainer ac, final Point3d[] xyz, final boolean mmff94) {
		return terms(ac, xyz, TopologicalMatrix.getMatrix(ac), mmff94 ? charges(ac) : null, null);
	}

	/**
	 * Stand-in plumbing: moves the atoms downhill on the plain energy (steepest descent with an
	 * adaptive step of at most 0.2 Å), which straightens what a 3D build left distorted.
	 *
	 * @param ac the structure with 3D coordinates (changed)
	 * @param iterations the most steps
	 */
	public static void relax(final IAtomContainer ac, final int iterations) {
		final Point3d[] xyz = relax(ac, coordinates(ac), TopologicalMatrix.getMatrix(ac), iterations);
		for (int i = 0; i < xyz.length; i++) {
			ac.getAtom(i).setPoint3d(xyz[i]);
		}
	}

	/** @return the coordinates moved downhill from the given ones, as {@link #relax(IAtomContainer, int)} */
	private static Point3d[] relax(final IAtomContainer ac, final Point3d[] start, final int[][] topo,
			final int iterations) {
		Point3d[] xyz = start;
		Vector3d[] grad = new Vector3d[xyz.length];
		double e = terms(ac, xyz, topo, null, grad), step = 0.05;
		for (int it = 0; it < iterations && step > 1e-5; it++) {
			double max = 0;
			for (final Vector3d g : grad) {
				max = Math.max(max, g.length());
			}
			if (max < 0.01) {
				break;
			}
			final Point3d[] trial = new Point3d[xyz.length];
			for (int i = 0; i < xyz.length; i++) {
				trial[i] = new Point3d(xyz[i]);
				trial[i].scaleAdd(-step / max, grad[i], trial[i]);
			}
			final Vector3d[] g2 = new Vector3d[xyz.length];
			final double e2 = terms(ac, trial, topo, null, g2);
			if (e2 < e) {
				xyz = trial;
				grad = g2;
				e = e2;
				step = Math.min(0.2, step * 1.2);
			} else {
				step /= 2;
			}
		}
		return xyz;
	}

	/** @return CDK's MMFF94 partial charges of the atoms, or null where it can't type them */
	private static double[] charges(final IAtomContainer ac) {
		try {
			final IAtomContainer c = ac.clone();
			final Mmff mmff = new Mmff();
			if (!mmff.assignAtomTypes(c) || !mmff.partialCharges(c)) {
				return null;
			}
			final double[] q = new double[c.getAtomCount()];
			for (int i = 0; i < q.length; i++) {
				q[i] = c.getAtom(i).getCharge();
			}
			return q;
		} catch (final CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The energy terms, and their gradient when {@code grad} is given: bond stretching about
	 * covalent-radius lengths (Pauling's shortening for multiple bonds, Schomaker-Stevenson's for
	 * polar ones), angle bending about 180, 120 or 109.5 degrees (atoms with a triple or two double
	 * bonds, with a double or aromatic bond, the others), 12-6 van der Waals terms and, with
	 * charges, Coulomb terms between atoms three or more bonds apart.
	 */
	private static double terms(final IAtomContainer ac, final Point3d[] xyz, final int[][] topo, final double[] q,
			final Vector3d[] grad) {
		for (int i = 0; grad != null && i < grad.length; i++) {
			grad[i] = new Vector3d();
		}
		double e = 0;
		for (final IBond b : ac.bonds()) {
			final double order = order(b);
			final IAtom a1 = b.getBegin(), a2 = b.getEnd();
			final double r0 = covalent(a1) + covalent(a2) - 0.71 * Math.log10(order)
					- 0.09 * Math.abs(electronegativity(a1) - electronegativity(a2));
			final Vector3d d = new Vector3d();
			d.sub(xyz[a1.getIndex()], xyz[a2.getIndex()]);
			final double r = d.length();
			e += 350 * order * (r - r0) * (r - r0);
			force(grad, a1.getIndex(), a2.getIndex(), d, 700 * order * (r - r0) / r);
		}
		for (final IAtom c : ac.atoms()) {
			final List<IAtom> nb = ac.getConnectedAtomsList(c);
			int pi = 0;
			for (final IBond b : ac.getConnectedBondsList(c)) {
				pi += b.isAromatic() ? 0 : (int) Math.round(order(b)) - 1;
				pi += b.isAromatic() && pi == 0 ? 1 : 0;
			}
			final double t0 = Math.toRadians(pi >= 2 ? 180 : pi == 1 ? 120 : 109.47), s = Math.sin(t0);
			for (int i = 0; i < nb.size(); i++) {
				for (int j = i + 1; j < nb.size(); j++) {
					final int a = nb.get(i).getIndex(), b = nb.get(j).getIndex(), m = c.getIndex();
					final Vector3d u = new Vector3d(), v = new Vector3d();
					u.sub(xyz[a], xyz[m]);
					v.sub(xyz[b], xyz[m]);
					final double lu = u.length(), lv = v.length(), cos = u.dot(v) / (lu * lv);
					final double dcos;
					if (t0 > 3.1) {
						e += 100 * (1 + cos);
						dcos = 100;
					} else {
						e += 50 / (s * s) * (cos - Math.cos(t0)) * (cos - Math.cos(t0));
						dcos = 100 / (s * s) * (cos - Math.cos(t0));
					}
					if (grad != null) {
						final Vector3d ga = new Vector3d(), gb = new Vector3d();
						ga.scaleAdd(-cos / (lu * lu), u, new Vector3d(v.x / (lu * lv), v.y / (lu * lv), v.z / (lu * lv)));
						gb.scaleAdd(-cos / (lv * lv), v, new Vector3d(u.x / (lu * lv), u.y / (lu * lv), u.z / (lu * lv)));
						ga.scale(dcos);
						gb.scale(dcos);
						grad[a].add(ga);
						grad[b].add(gb);
						grad[m].sub(ga);
						grad[m].sub(gb);
					}
				}
			}
		}
		for (int i = 0; i < xyz.length; i++) {
			for (int j = i + 1; j < xyz.length; j++) {
				if (topo[i][j] >= 3 || topo[i][j] < 0) {
					final Vector3d d = new Vector3d();
					d.sub(xyz[i], xyz[j]);
					final double r = d.length(), x = Math.pow((vdw(ac.getAtom(i)) + vdw(ac.getAtom(j))) / r, 6);
					final double coulomb = q == null ? 0 : 332.0716 * q[i] * q[j] / r;
					e += 0.1 * (x * x - 2 * x) + coulomb;
					force(grad, i, j, d, (1.2 * (x - x * x) - coulomb) / (r * r));
				}
			}
		}
		return e;
	}

	/** Adds dE/dr / r times the distance vector d (from j to i) to the gradient of i, takes it from j. */
	private static void force(final Vector3d[] grad, final int i, final int j, final Vector3d d, final double f) {
		if (grad != null) {
			grad[i].scaleAdd(f, d, grad[i]);
			grad[j].scaleAdd(-f, d, grad[j]);
		}
	}

	private static double order(final IBond b) {
		return b.isAromatic() ? 1.5 : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric();
	}

	private static double electronegativity(final IAtom a) {
		final Elements e = Elements.ofNumber(a.getAtomicNumber() == null ? 0 : a.getAtomicNumber());
		return e.electronegativity() == null ? 2.5 : e.electronegativity();
	}

	/**
	 * Conformers made by turning each rotatable bond of the 3D structure by 0, 120 or 240 degrees
	 * at random (seeded by the structure, so a run can be repeated), each relaxed a little. A
	 * rotatable bond is a single bond out of rings whose turning moves more than a symmetric end
	 * group (CH3, CF3 ...).
	 *
	 * @param ac the 3D structure with explicit hydrogens
	 * @param max the number of conformers wanted; below 1 as many as are found
	 * @param diversity least RMSD in Å between two kept conformers
	 * @param tries how many turnings are tried at most
	 * @param mmff94 which energy orders them
	 * @param deadline System.currentTimeMillis() after which no more are tried
	 * @return the coordinates of the conformers, lowest energy first; the given structure's among
	 *         them
	 */
	static List<Point3d[]> conformers(final IAtomContainer ac, final int max, final double diversity, final int tries,
			final boolean mmff94, final long deadline) {
		final RingSearch rings = new RingSearch(ac);
		final List<int[]> axes = new ArrayList<>();
		final List<BitSet> moving = new ArrayList<>();
		for (final IBond b : ac.bonds()) {
			if (b.getOrder() == IBond.Order.SINGLE && !b.isAromatic() && !rings.cyclic(b)
					&& ac.getConnectedBondsCount(b.getBegin()) > 1 && ac.getConnectedBondsCount(b.getEnd()) > 1) {
				final BitSet a = side(ac, b.getBegin(), b.getEnd()), c = side(ac, b.getEnd(), b.getBegin());
				final boolean small = a.cardinality() <= c.cardinality();
				final IAtom end = small ? b.getBegin() : b.getEnd();
				if (!symmetricTop(ac, end, small ? b.getEnd() : b.getBegin())) {
					axes.add(new int[] {(small ? b.getEnd() : b.getBegin()).getIndex(), end.getIndex()});
					moving.add(small ? a : c);
				}
			}
		}
		final List<Point3d[]> kept = new ArrayList<>();
		final List<Double> energies = new ArrayList<>();
		final Random rnd = new Random(ac.getAtomCount() * 31L + ac.getBondCount());
		final int[][] topo = TopologicalMatrix.getMatrix(ac);
		for (int t = 0; t < (axes.isEmpty() ? 1 : tries) && (max < 1 || kept.size() < max)
				&& (t == 0 || System.currentTimeMillis() < deadline); t++) {
			Point3d[] xyz = coordinates(ac);
			for (int k = 0; t > 0 && k < axes.size(); k++) {
				rotate(xyz, xyz[axes.get(k)[0]], xyz[axes.get(k)[1]], moving.get(k), rnd.nextInt(3) * 2 * Math.PI / 3);
			}
			if (t > 0) {
				xyz = relax(ac, xyz, topo, 300);
			}
			boolean distinct = true;
			for (final Point3d[] other : kept) {
				distinct &= rmsd(xyz, other) >= diversity;
			}
			if (distinct || t == 0 && kept.isEmpty()) {
				kept.add(xyz);
				energies.add(energy(ac, xyz, mmff94));
			}
		}
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < kept.size(); i++) {
			order.add(i);
		}
		order.sort((i, j) -> Double.compare(energies.get(i), energies.get(j)));
		final List<Point3d[]> result = new ArrayList<>();
		for (final int i : order) {
			result.add(kept.get(i));
		}
		return result;
	}

	/** @return the atoms reached from {@code from} without passing {@code other} */
	private static BitSet side(final IAtomContainer ac, final IAtom from, final IAtom other) {
		final BitSet seen = new BitSet();
		final Deque<IAtom> todo = new ArrayDeque<>();
		seen.set(from.getIndex());
		todo.add(from);
		while (!todo.isEmpty()) {
			for (final IAtom n : ac.getConnectedAtomsList(todo.poll())) {
				if (n != other && !seen.get(n.getIndex())) {
					seen.set(n.getIndex());
					todo.add(n);
				}
			}
		}
		return seen;
	}

	/** @return whether the end atom carries two or more end atoms of one element besides the axis */
	private static boolean symmetricTop(final IAtomContainer ac, final IAtom end, final IAtom axis) {
		final List<IAtom> nb = ac.getConnectedAtomsList(end);
		nb.remove(axis);
		for (final IAtom a : nb) {
			if (ac.getConnectedBondsCount(a) > 1 || !a.getAtomicNumber().equals(nb.get(0).getAtomicNumber())) {
				return false;
			}
		}
		return nb.size() >= 2;
	}

	/** Turns the given atoms by an angle about the axis from a to b. */
	private static void rotate(final Point3d[] xyz, final Point3d a, final Point3d b, final BitSet atoms,
			final double angle) {
		final Point3d origin = new Point3d(a);
		final Vector3d k = new Vector3d();
		k.sub(b, origin);
		k.normalize();
		final double cos = Math.cos(angle), sin = Math.sin(angle);
		for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i + 1)) {
			final Vector3d v = new Vector3d(), c = new Vector3d();
			v.sub(xyz[i], origin);
			c.cross(k, v);
			final double dot = k.dot(v);
			xyz[i].set(origin.x + v.x * cos + c.x * sin + k.x * dot * (1 - cos),
					origin.y + v.y * cos + c.y * sin + k.y * dot * (1 - cos),
					origin.z + v.z * cos + c.z * sin + k.z * dot * (1 - cos));
		}
	}

	/** @return the root mean square distance between the same atoms of two coordinate sets */
	static double rmsd(final Point3d[] a, final Point3d[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i].distanceSquared(b[i]);
		}
		return Math.sqrt(s / a.length);
	}
}
