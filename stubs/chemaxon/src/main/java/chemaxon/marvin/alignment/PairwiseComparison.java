package chemaxon.marvin.alignment;

import chemaxon.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;

/**
 * Stand-in for the library's pairwise 3D comparison of a query with targets, a plain one: a copy of each
 * target is placed by the subclass and scored against the query by the overlap of their heavy atoms, each a
 * unit Gaussian: the shape Tanimoto O(q,t)/(O(q,q)+O(t,t)-O(q,t)) over all atom pairs, the similarity the same
 * over pairs of one element. Molecules stay rigid and no conformers are searched: the count and the rigid
 * flags are plain state.
 */
public abstract class PairwiseComparison {

	private Molecule m_query;

	private Molecule m_target;

	private double m_shapeTanimoto = Double.NaN;

	private int m_count = 1;

	private boolean m_queryRigid;

	private boolean m_targetRigid;

	/** @param count conformers per molecule (plain state) */
	public void setCount(final int count) {
		m_count = count;
	}

	/** @param rigid whether the query keeps its conformation (it always does here) */
	public void setQueryRigidForced(final boolean rigid) {
		m_queryRigid = rigid;
	}

	/** @param rigid whether the targets keep their conformation (they always do here) */
	public void setTargetRigidForced(final boolean rigid) {
		m_targetRigid = rigid;
	}

	/**
	 * @param query a molecule with 3D coordinates
	 * @throws AlignmentException if it has none
	 */
	public void setQuery(final Molecule query) throws AlignmentException {
		m_query = check(query);
	}

	/**
	 * @param target a molecule with 3D coordinates
	 * @return its similarity to the query, placed as the subclass does
	 * @throws AlignmentException if there is no query or the target has no 3D coordinates
	 */
	public double similarity(final Molecule target) throws AlignmentException {
		if (m_query == null) {
			throw new AlignmentException("No query");
		}
		m_target = check(target);
		place(m_query, m_target);
		m_shapeTanimoto = tanimoto(false);
		return tanimoto(true);
	}

	/** @return the query and the last placed target, as two fragments of one molecule */
	public Molecule getAlignedMoleculesAsFragments() {
		final Molecule m = m_query.clone();
		m.fuse(m_target, false);
		return m;
	}

	/** @return the shape Tanimoto of the query and the last target */
	public double getShapeTanimoto() {
		return m_shapeTanimoto;
	}

	/**
	 * Stand-in plumbing: moves the target (a copy) in place.
	 *
	 * @param query the query
	 * @param target the target
	 * @throws AlignmentException if it can't be placed
	 */
	abstract void place(Molecule query, Molecule target) throws AlignmentException;

	private static Molecule check(final Molecule mol) throws AlignmentException {
		if (mol.getDim() != 3) {
			throw new AlignmentException("No 3D coordinates");
		}
		return mol.clone();
	}

	private double tanimoto(final boolean sameElement) {
		final double qt = overlap(m_query, m_target, sameElement);
		return qt / (overlap(m_query, m_query, sameElement) + overlap(m_target, m_target, sameElement) - qt);
	}

	private static double overlap(final Molecule a, final Molecule b, final boolean sameElement) {
		double o = 0;
		for (final IAtom x : a.cdk().atoms()) {
			for (final IAtom y : b.cdk().atoms()) {
				if (x.getAtomicNumber() != 1 && y.getAtomicNumber() != 1 && (!sameElement || x.getAtomicNumber()
						.equals(y.getAtomicNumber()))) {
					o += Math.exp(-x.getPoint3d().distanceSquared(y.getPoint3d()));
				}
			}
		}
		return o;
	}
}
