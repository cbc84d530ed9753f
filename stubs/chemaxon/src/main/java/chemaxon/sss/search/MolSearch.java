package chemaxon.sss.search;

import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's structure search. Query and target are standardised (copies with
 * hydrogens suppressed and aromaticity perceived, Daylight model) and matched with CDK's
 * Vento-Foggia isomorphism, as the {@link MolSearchOptions} say: atoms by element (a pseudo atom of
 * the query matches any atom), charge, isotope and radical (and hydrogen count in a duplicate
 * search), bonds by order with aromatic matching aromatic (any bond at vague bond level 3 and
 * more), stereo through CDK's stereo check. A query read from SMARTS matches by its own SMARTS
 * expressions. A match counts only if the target passes the Chemical Terms filter, evaluated by
 * the Chemical Terms stand-in ({@link Evaluator}).
 */
public class MolSearch {

	private static final String IDX = "search.index";

	private MolSearchOptions m_opts = new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE);

	private Molecule m_query, m_target;

	private String m_filterText;

	private ChemJEP m_filter;

	/**
	 * @param filter a Chemical Terms expression
	 * @throws ParseException if it can't be read or names an unknown function
	 */
	public static void checkFilter(final String filter) throws ParseException {
		new Evaluator().compile(filter, MolContext.class);
	}

	/** @param opts the search options */
	public void setSearchOptions(final MolSearchOptions opts) {
		m_opts = opts;
	}

	/** @param query the query */
	public void setQuery(final Molecule query) {
		m_query = query;
	}

	/** @param target the target */
	public void setTarget(final Molecule target) {
		m_target = target;
	}

	/**
	 * @return whether the query matches the target (is identical to it, in a duplicate search)
	 * @throws SearchException if the structures can't be standardised or the filter fails
	 */
	public boolean isMatching() throws SearchException {
		return !hits(false).isEmpty();
	}

	/**
	 * @return the number of hits: matches to different target atom sets
	 * @throws SearchException if the structures can't be standardised or the filter fails
	 */
	public int getMatchCount() throws SearchException {
		return hits(true).size();
	}

	/**
	 * @return the first hit: the target atom index for each query atom (in a superstructure search,
	 *         the matched target atoms), or null if there is none
	 * @throws SearchException if the structures can't be standardised or the filter fails
	 */
	public int[] findFirst() throws SearchException {
		final List<int[]> hits = hits(false);
		return hits.isEmpty() ? null : hits.get(0);
	}

	/** Stand-in plumbing: the hits, the first one only unless all are asked for. */
	List<int[]> hits(final boolean all) throws SearchException {
		final List<int[]> hits = new ArrayList<>();
		try {
			final int type = m_opts.m_type;
			final boolean sup = type == MolSearchOptions.SUPERSTRUCTURE;
			final IAtomContainer q = standardize(sup ? m_target : m_query), t = standardize(sup ? m_query : m_target);
			final Pattern p;
			if (q instanceof IQueryAtomContainer) {
				SmartsPattern.prepare(t);
				p = Pattern.findSubstructure(q);
			} else {
				final AtomMatcher am = atomMatcher(type == MolSearchOptions.DUPLICATE);
				final BondMatcher bm = m_opts.m_vagueBond >= 3 ? BondMatcher.forAny() : BondMatcher.forOrder();
				p = type == MolSearchOptions.FULL || type == MolSearchOptions.DUPLICATE
						? VentoFoggia.findIdentical(q, am, bm) : VentoFoggia.findSubstructure(q, am, bm);
			}
			Mappings maps = p.matchAll(t);
			if (m_opts.m_stereo != 1) {
				maps = maps.stereochemistry();
			}
			if (type == MolSearchOptions.FULL_FRAGMENT) {
				final int[] part = parts(t);
				maps = maps.filter(m -> wholeParts(m, part));
			}
			for (final int[] m : all ? maps.uniqueAtoms() : maps.limit(1)) {
				final int[] hit = new int[sup ? t.getAtomCount() : m.length];
				for (int i = 0; i < hit.length; i++) {
					hit[i] = sup ? t.getAtom(i).getProperty(IDX) : (int) t.getAtom(m[i]).getProperty(IDX);
				}
				hits.add(hit);
			}
			if (!hits.isEmpty() && !passes()) {
				hits.clear();
			}
		} catch (final SearchException e) {
			throw e;
		} catch (final Exception e) {
			throw new SearchException("Can't search: " + e.getMessage(), e);
		}
		return hits;
	}

	private boolean passes() throws SearchException {
		final String text = m_opts.m_chemTerms;
		if (text == null || text.isEmpty()) {
			return true;
		}
		try {
			if (!text.equals(m_filterText)) {
				m_filter = new Evaluator().compile(text, MolContext.class);
				m_filterText = text;
			}
			final MolContext ctx = new MolContext();
			ctx.setMolecule(m_target);
			return ChemJEP.getLogicalValue(m_filter.evaluate(ctx)) == 1;
		} catch (final ParseException e) {
			throw new SearchException("Chemical Terms filter: " + e.getMessage(), e);
		}
	}

	private AtomMatcher atomMatcher(final boolean dup) {
		return new AtomMatcher() {
			@Override
			public boolean matches(final IAtom a, final IAtom b) {
				return (a instanceof IPseudoAtom && !dup || Objects.equals(a.getAtomicNumber(), b.getAtomicNumber()))
						&& same(m_opts.m_charge, dup, a.getFormalCharge(), b.getFormalCharge())
						&& same(m_opts.m_isotope, dup, a.getMassNumber(), b.getMassNumber())
						&& same(m_opts.m_radical, dup, radicals(a), radicals(b))
						&& (!dup || Objects.equals(a.getImplicitHydrogenCount(), b.getImplicitHydrogenCount()));
			}
		};
	}

	/** Mode 0: a set query value must be equal; 1 (or a duplicate search): equal; 2: ignored. */
	private static boolean same(final int mode, final boolean dup, final Integer q, final Integer t) {
		final int a = q == null ? 0 : q, b = t == null ? 0 : t;
		return dup || mode == 1 ? a == b : mode == 2 || a == 0 || a == b;
	}

	private static int radicals(final IAtom a) {
		return a.getContainer() == null ? 0 : a.getContainer().getConnectedSingleElectronsCount(a);
	}

	/** The disconnected part of each atom. */
	private static int[] parts(final IAtomContainer t) {
		final int[] part = new int[t.getAtomCount()];
		int k = 0;
		for (final IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(t).atomContainers()) {
			k++;
			for (final IAtom a : frag.atoms()) {
				part[t.indexOf(a)] = k;
			}
		}
		return part;
	}

	/** Whether the mapped target atoms are whole parts. */
	private static boolean wholeParts(final int[] map, final int[] part) {
		final boolean[] touched = new boolean[part.length + 1];
		for (final int i : map) {
			touched[part[i]] = true;
		}
		int n = 0;
		for (final int pt : part) {
			n += touched[pt] ? 1 : 0;
		}
		return n == map.length;
	}

	private static IAtomContainer standardize(final Molecule mol) throws Exception {
		final IAtomContainer c = mol.cdk().clone();
		for (int i = 0; i < c.getAtomCount(); i++) {
			c.getAtom(i).setProperty(IDX, i);
		}
		if (c instanceof IQueryAtomContainer) {
			return c;
		}
		final IAtomContainer h = AtomContainerManipulator.suppressHydrogens(c);
		new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(h);
		return h;
	}
}
