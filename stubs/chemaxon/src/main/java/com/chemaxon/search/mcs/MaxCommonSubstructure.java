package com.chemaxon.search.mcs;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.mcss.RMap;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's maximum common substructure search. The search goes to CDK's clique
 * search over the bond graphs ({@link UniversalIsomorphismTester}) on copies of both molecules
 * without hydrogens. Atoms match by element, charge and isotope and bonds by order (aromatic with
 * aromatic) as the options say, through CDK query expressions; with ring handling, ring bonds
 * match ring bonds only. Then unequal radicals or atom map numbers drop a pair, KEEP_RINGS drops
 * partly matched rings (up to the largest ring size considered), connected mode keeps the largest
 * part and parts below the minimum fragment size go. Of CDK's maximal common substructures the
 * largest that remains (atoms plus bonds) is the result; one result per pair of molecules.
 */
public class MaxCommonSubstructure {

	private static final String IDX = "mcs.index";

	private final McsSearchOptions m_opts;

	private Molecule m_query, m_target;

	/** @param opts search options */
	protected MaxCommonSubstructure(final McsSearchOptions opts) {
		m_opts = opts;
	}

	/**
	 * @param opts search options
	 * @return a search with the default algorithm
	 */
	public static MaxCommonSubstructure newInstance(final McsSearchOptions opts) {
		return new MaxCommonSubstructure(opts);
	}

	/**
	 * The stand-in's search is always exhaustive, so the mode changes nothing.
	 *
	 * @param mode search mode
	 */
	public void setSearchMode(final SearchMode mode) {
	}

	/**
	 * @param query the query
	 * @param target the target
	 */
	public void setMolecules(final Molecule query, final Molecule target) {
		m_query = query;
		m_target = target;
	}

	/**
	 * @return the common substructure of the molecules set (empty if they have no common atom), or
	 *         null if the result was already given
	 * @throws IllegalStateException if CDK's search fails
	 */
	public McsSearchResult nextResult() {
		if (m_query == null) {
			return null;
		}
		final Molecule query = m_query, target = m_target;
		m_query = m_target = null;
		try {
			return search(query, target);
		} catch (final CDKException e) {
			throw new IllegalStateException("MCS search failed: " + e.getMessage(), e);
		}
	}

	private McsSearchResult search(final Molecule query, final Molecule target) throws CDKException {
		final IAtomContainer q = heavy(query.cdk()), t = heavy(target.cdk());
		final List<Expr.Type> types = new ArrayList<>();
		if (m_opts.m_atomType) {
			types.add(Expr.Type.ELEMENT);
		}
		if (m_opts.m_charge) {
			types.add(Expr.Type.FORMAL_CHARGE);
		}
		if (m_opts.m_isotope) {
			types.add(Expr.Type.ISOTOPE);
		}
		if (m_opts.m_bondType) {
			types.add(Expr.Type.ALIPHATIC_ORDER);
		}
		if (m_opts.m_ring != RingHandlingMode.IGNORE) {
			types.add(Expr.Type.IS_IN_RING);
		}
		final QueryAtomContainer qq = QueryAtomContainer.create(q, types.toArray(new Expr.Type[0]));
		int[] best = null;
		BitSet bestBonds = null;
		int bestSize = 0;
		for (final List<RMap> bonds : new UniversalIsomorphismTester().search(t, qq, new BitSet(), new BitSet(), true,
				false)) {
			final int[] am = new int[t.getAtomCount()];
			Arrays.fill(am, -1);
			for (final RMap m : UniversalIsomorphismTester.makeAtomsMapOfBondsMap(bonds, t, qq)) {
				am[m.getId1()] = m.getId2();
			}
			final BitSet tb = new BitSet();
			for (final RMap m : bonds) {
				tb.set(m.getId1());
				// CDK leaves the ends of a bond that touches no other matched bond unmapped
				final IBond b = t.getBond(m.getId1()), qb = qq.getBond(m.getId2());
				final int b0 = b.getBegin().getIndex(), b1 = b.getEnd().getIndex(), q0 = qq.indexOf(qb.getBegin()),
						q1 = qq.indexOf(qb.getEnd());
				if (am[b0] < 0 && am[b1] < 0) {
					final boolean ahead = ((IQueryAtom) qq.getAtom(q0)).matches(b.getBegin())
							&& ((IQueryAtom) qq.getAtom(q1)).matches(b.getEnd());
					am[b0] = ahead ? q0 : q1;
					am[b1] = ahead ? q1 : q0;
				} else if (am[b0] < 0) {
					am[b0] = am[b1] == q0 ? q1 : q0;
				} else if (am[b1] < 0) {
					am[b1] = am[b0] == q0 ? q1 : q0;
				}
			}
			final int size = prune(t, q, am, tb);
			if (size > bestSize) {
				best = am;
				bestBonds = tb;
				bestSize = size;
			}
		}
		if (best == null) {
			best = single(t, qq);
			bestBonds = new BitSet();
			if (best == null) {
				best = new int[t.getAtomCount()];
				Arrays.fill(best, -1);
			}
		}
		return result(query, target, q, t, best, bestBonds);
	}

	/** Applies the filters to one candidate in place; returns its size, atoms plus bonds. */
	private int prune(final IAtomContainer t, final IAtomContainer q, final int[] am, final BitSet tb)
			throws CDKException {
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0 && (m_opts.m_radical
					&& t.getConnectedSingleElectronsCount(t.getAtom(i)) != q.getConnectedSingleElectronsCount(q.getAtom(am[i]))
					|| m_opts.m_atomMap && !Objects.equals(mapNo(t.getAtom(i)), mapNo(q.getAtom(am[i]))))) {
				am[i] = -1;
			}
		}
		dropLooseBonds(t, am, tb);
		if (m_opts.m_ring == RingHandlingMode.KEEP_RINGS) {
			boolean changed = true;
			while (changed) {
				changed = cutPartialRings(t, tb, null, am) | cutPartialRings(q, tb, t, am);
			}
			for (int i = 0; i < am.length; i++) {
				if (am[i] >= 0 && !tb.isEmpty() && t.getConnectedBondsCount(t.getAtom(i)) > 0) {
					boolean any = false;
					for (final IBond b : t.getConnectedBondsList(t.getAtom(i))) {
						any |= tb.get(b.getIndex());
					}
					if (!any) {
						am[i] = -1;
					}
				}
			}
		}
		final int[] comp = new int[am.length];
		final List<Integer> sizes = new ArrayList<>();
		Arrays.fill(comp, -1);
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0 && comp[i] < 0) {
				sizes.add(flood(t, tb, am, comp, i, sizes.size()));
			}
		}
		int largest = 0;
		for (int c = 1; c < sizes.size(); c++) {
			largest = sizes.get(c) > sizes.get(largest) ? c : largest;
		}
		int size = 0;
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0) {
				if (sizes.get(comp[i]) < m_opts.m_minFragmentSize || m_opts.m_connected && comp[i] != largest) {
					am[i] = -1;
				} else {
					size++;
				}
			}
		}
		dropLooseBonds(t, am, tb);
		return size + tb.cardinality();
	}

	private static void dropLooseBonds(final IAtomContainer t, final int[] am, final BitSet tb) {
		for (int b = tb.nextSetBit(0); b >= 0; b = tb.nextSetBit(b + 1)) {
			if (am[t.getBond(b).getBegin().getIndex()] < 0 || am[t.getBond(b).getEnd().getIndex()] < 0) {
				tb.clear(b);
			}
		}
	}

	/**
	 * Unmatches the bonds of rings of mol (the target if tgt is null, else the query) that are
	 * matched in part; returns whether any went.
	 */
	private boolean cutPartialRings(final IAtomContainer mol, final BitSet tb, final IAtomContainer tgt, final int[] am)
			throws CDKException {
		final int[] inv = new int[mol.getAtomCount()];
		for (int i = 0; i < inv.length; i++) {
			inv[i] = tgt == null ? i : -1;
		}
		for (int i = 0; tgt != null && i < am.length; i++) {
			if (am[i] >= 0) {
				inv[am[i]] = i;
			}
		}
		final IAtomContainer t = tgt == null ? mol : tgt;
		boolean changed = false;
		for (final int[] path : Cycles.mcb(mol).paths()) {
			if (path.length - 1 > m_opts.m_maxRingSize) {
				continue;
			}
			final List<IBond> matched = new ArrayList<>();
			for (int k = 1; k < path.length; k++) {
				final int u = inv[path[k - 1]], v = inv[path[k]];
				final IBond b = u < 0 || v < 0 ? null : t.getBond(t.getAtom(u), t.getAtom(v));
				if (b != null && tb.get(b.getIndex())) {
					matched.add(b);
				}
			}
			if (!matched.isEmpty() && matched.size() < path.length - 1) {
				for (final IBond b : matched) {
					tb.clear(b.getIndex());
				}
				changed = true;
			}
		}
		return changed;
	}

	private static int flood(final IAtomContainer t, final BitSet tb, final int[] am, final int[] comp, final int start,
			final int c) {
		final List<Integer> stack = new ArrayList<>(List.of(start));
		comp[start] = c;
		int n = 0;
		while (!stack.isEmpty()) {
			final int i = stack.remove(stack.size() - 1);
			n++;
			for (final IBond b : t.getConnectedBondsList(t.getAtom(i))) {
				final int j = b.getOther(t.getAtom(i)).getIndex();
				if (tb.get(b.getIndex()) && am[j] >= 0 && comp[j] < 0) {
					comp[j] = c;
					stack.add(j);
				}
			}
		}
		return n;
	}

	/** A one-atom result: the first pair of matching atoms, or null. */
	private int[] single(final IAtomContainer t, final QueryAtomContainer qq) {
		if (m_opts.m_minFragmentSize > 1) {
			return null;
		}
		for (int i = 0; i < t.getAtomCount(); i++) {
			for (int j = 0; j < qq.getAtomCount(); j++) {
				if (((IQueryAtom) qq.getAtom(j)).matches(t.getAtom(i))) {
					final int[] am = new int[t.getAtomCount()];
					Arrays.fill(am, -1);
					am[i] = j;
					return am;
				}
			}
		}
		return null;
	}

	private static McsSearchResult result(final Molecule query, final Molecule target, final IAtomContainer q,
			final IAtomContainer t, final int[] am, final BitSet tb) {
		final int[] map = new int[query.getAtomCount()], rmap = new int[target.getAtomCount()];
		Arrays.fill(map, -1);
		Arrays.fill(rmap, -1);
		final IAtomContainer mcs = t.getBuilder().newAtomContainer();
		final int[] at = new int[t.getAtomCount()];
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0) {
				final int ti = t.getAtom(i).getProperty(IDX), qi = q.getAtom(am[i]).getProperty(IDX);
				map[qi] = ti;
				rmap[ti] = qi;
			}
		}
		// suppressing hydrogens keeps the order of the other atoms, so this is target order
		for (int i = 0, k = 0; i < am.length; i++) {
			if (am[i] >= 0) {
				final IAtom c;
				try {
					c = target.cdk().getAtom((int) t.getAtom(i).getProperty(IDX)).clone();
				} catch (final CloneNotSupportedException e) {
					throw new IllegalStateException(e);
				}
				c.removeProperty(IDX);
				c.setImplicitHydrogenCount(t.getAtom(i).getImplicitHydrogenCount());
				mcs.addAtom(c);
				at[i] = k++;
			}
		}
		for (int b = tb.nextSetBit(0); b >= 0; b = tb.nextSetBit(b + 1)) {
			final IBond src = t.getBond(b);
			mcs.addBond(at[src.getBegin().getIndex()], at[src.getEnd().getIndex()], src.getOrder());
			mcs.getBond(mcs.getBondCount() - 1).setIsAromatic(src.isAromatic());
		}
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0) {
				final IAtom c = mcs.getAtom(at[i]);
				c.setImplicitHydrogenCount(c.getImplicitHydrogenCount() + t.getConnectedBondsCount(t.getAtom(i))
						- mcs.getConnectedBondsCount(c));
			}
		}
		return new McsSearchResult(new Molecule(mcs), map, rmap, q.getAtomCount() + q.getBondCount(),
				t.getAtomCount() + t.getBondCount());
	}

	private static Integer mapNo(final IAtom a) {
		final Integer m = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
		return m == null || m == 0 ? null : m;
	}

	/** A copy without hydrogens, each atom knowing its index in the original, rings marked. */
	private static IAtomContainer heavy(final IAtomContainer ac) throws CDKException {
		final IAtomContainer c;
		try {
			c = ac.clone();
		} catch (final CloneNotSupportedException e) {
			throw new CDKException(e.getMessage(), e);
		}
		for (int i = 0; i < c.getAtomCount(); i++) {
			c.getAtom(i).setProperty(IDX, i);
		}
		final IAtomContainer h = AtomContainerManipulator.suppressHydrogens(c);
		Cycles.markRingAtomsAndBonds(h);
		return h;
	}
}
