package chemaxon.descriptors;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtom;

/**
 * Stand-in for a 3D shape descriptor; no served package compares shapes, so this is a plain one of its own
 * (ultrafast shape recognition): the heavy atoms' 3D coordinates, made by {@link Cleaner} when the molecule
 * has none, give their distances to four points (the centroid, the atom nearest to it, the atom farthest from
 * it, the atom farthest from that one), and the float vector holds the mean, spread and skew of each.
 */
public class ShapeDescriptor extends MolecularDescriptor {

	/** A shape descriptor. */
	public ShapeDescriptor() {
		super(0);
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		final Molecule m = mol.clone();
		try {
			if (m.getDim() != 3) {
				Cleaner.clean(m, 3, null);
			}
		} catch (final RuntimeException e) {
			throw new MDGeneratorException("No 3D coordinates: " + e.getMessage());
		}
		final List<Point3d> p = new ArrayList<Point3d>();
		final Point3d c = new Point3d();
		for (final IAtom a : m.cdk().atoms()) {
			if (a.getAtomicNumber() != 1 && a.getPoint3d() != null) {
				p.add(a.getPoint3d());
				c.add(a.getPoint3d());
			}
		}
		if (p.isEmpty()) {
			throw new MDGeneratorException("No heavy atoms with 3D coordinates");
		}
		c.scale(1.0 / p.size());
		final Point3d near = extreme(p, c, false), far = extreme(p, c, true);
		final Point3d[] refs = {c, near, far, extreme(p, far, true)};
		m_values = new float[12];
		for (int r = 0; r < refs.length; r++) {
			double mean = 0, var = 0, skew = 0;
			for (final Point3d q : p) {
				mean += q.distance(refs[r]) / p.size();
			}
			for (final Point3d q : p) {
				final double d = q.distance(refs[r]) - mean;
				var += d * d / p.size();
				skew += d * d * d / p.size();
			}
			m_values[3 * r] = (float) mean;
			m_values[3 * r + 1] = (float) Math.sqrt(var);
			m_values[3 * r + 2] = (float) Math.cbrt(skew);
		}
	}

	private static Point3d extreme(final List<Point3d> p, final Point3d from, final boolean farthest) {
		Point3d best = p.get(0);
		for (final Point3d q : p) {
			if (farthest == q.distance(from) > best.distance(from)) {
				best = q;
			}
		}
		return best;
	}
}
