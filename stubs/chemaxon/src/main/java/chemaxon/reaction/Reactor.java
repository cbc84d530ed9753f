package chemaxon.reaction;

import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.isomorphism.TransformOp;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;

/**
 * Stand-in for the library's reaction engine. The reaction is written as a SMIRKS transform (its
 * atom maps kept; element, charge, aromaticity and the hydrogens that take part as the query) and
 * applied by CDK ({@link Smirks}, hydrogens recomputed). Reactant i of the reaction only matches
 * in reactant molecule i; every set of matched atoms gives one product set, and product k is the
 * fragment of the result that holds the mapped atoms of the reaction's product k. On top of that:
 * <ul>
 * <li>reverse: the reaction is read from its products to its reactants;</li>
 * <li>ratio: with "1:N" the reactant of ratio 1 reacts again, as its product, with fresh copies of
 * the others, N times in all (0: as long as it reacts); a single reactant of ratio N reacts N
 * times;</li>
 * <li>rules: the reaction properties REACTIVITY (a product set is kept when true), EXCLUDE (dropped
 * when true) and SELECTIVITY (sets ordered by it, highest first, and only those within TOLERANCE of
 * the best kept) are Chemical Terms expressions over {@code reactant(i)} and {@code product(i)};
 * {@link #setIgnoreRules} switches off reactivity (1), selectivity (2) and tolerance (4); dropped
 * sets come last when unsuccessful reactions are shown;</li>
 * <li>single: only the first product set; identical product sets are given once;</li>
 * <li>result types: the products (0), the reaction with atom maps after the mapping style (1: none,
 * the changed atoms, all kept atoms, the matched atoms; the changed atoms carry CDK's reactive
 * centre flag when marking is on), or one fused reaction with all product sets (4).</li>
 * </ul>
 */
public class Reactor {

	private static final String ORIG = "reactor.orig", SRC = "reactor.src";

	private boolean m_reverse;

	private int m_resultType;

	private int m_mappingStyle;

	private boolean m_mark;

	private int[] m_ratio = {1};

	private boolean m_showUnsuccessful;

	private boolean m_single;

	private int m_ignore;

	private Rule m_rule;

	/** Reaction reactant of each query atom; query atoms of each reaction product. */
	private int[] m_comp;

	private int[][] m_anchors;

	private int m_reactantCount;

	private ChemJEP m_reactivity, m_selectivity, m_exclude;

	private double m_tolerance;

	private Molecule[] m_reactants;

	private Iterator<Molecule[]> m_results;

	private int m_next;

	/** @param reverse whether the reaction is applied from its products to its reactants */
	public void setReverse(final boolean reverse) {
		m_reverse = reverse;
	}

	/** @param type 0 products, 1 reaction, 4 fused reaction */
	public void setResultType(final int type) {
		m_resultType = type;
	}

	/** @param style atom maps of a reaction result: 0 none, 1 changing, 2 complete, 3 matching */
	public void setOutputReactionMappingStyle(final int style) {
		m_mappingStyle = style;
	}

	/** @param mark whether the changed atoms of a reaction result are flagged */
	public void setReactionCenterMarkEnabled(final boolean mark) {
		m_mark = mark;
	}

	/** @param ratio how many of each reactant take part, e.g. {1, 2} */
	public void setRatio(final int[] ratio) {
		m_ratio = ratio.clone();
	}

	/** @param show whether product sets dropped by the rules are given too, after the others */
	public void setShowUnsuccessfulReactions(final boolean show) {
		m_showUnsuccessful = show;
	}

	/** @param single whether only the first product set is given */
	public void setSingle(final boolean single) {
		m_single = single;
	}

	/** @param rules rules to ignore: 1 reactivity, 2 selectivity, 4 tolerance */
	public void setIgnoreRules(final int rules) {
		m_ignore = rules;
	}

	/**
	 * Compiles the reaction, after the direction set before, and its rules.
	 *
	 * @param rxn the reaction
	 * @throws ReactionException if it can't be written as a transform or a rule can't be read
	 */
	public void setReaction(final RxnMolecule rxn) throws ReactionException {
		final RxnMolecule r = (RxnMolecule) rxn.clone();
		final boolean query = r.cdk() instanceof QueryAtomContainer;
		if (!query) {
			r.aromatize();
		}
		final List<List<IAtom>> from = r.components(m_reverse ? ReactionRole.Product : ReactionRole.Reactant);
		final List<List<IAtom>> to = r.components(m_reverse ? ReactionRole.Reactant : ReactionRole.Product);
		final StringBuilder sb = new StringBuilder();
		final List<Integer> comp = new ArrayList<>();
		final Map<Integer, Integer> mapToQuery = new HashMap<>();
		final Map<Object, Integer> prodH = new HashMap<>();
		for (final List<IAtom> c : to) {
			for (final IAtom a : c) {
				prodH.put(a.getProperty(CDKConstants.ATOM_ATOM_MAPPING), a.getImplicitHydrogenCount());
			}
		}
		final Set<IAtom> centre = new HashSet<>();
		for (final List<IAtom> c : from) {
			for (final IAtom a : c) {
				final Object map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
				if (map == null || !Objects.equals(a.getImplicitHydrogenCount(), prodH.get(map))) {
					centre.add(a);
				}
			}
		}
		write(r.cdk(), from, query ? null : centre, true, sb, comp, mapToQuery);
		sb.append(">>");
		final List<Integer> prodComp = new ArrayList<>();
		final Map<Integer, Integer> prodMaps = new HashMap<>();
		write(r.cdk(), to, query ? null : centre, false, sb, prodComp, prodMaps);
		m_rule = new Rule();
		if (from.isEmpty() || !Smirks.parse(m_rule, sb.toString(), SmirksOption.RECOMPUTE_HYDROGENS)) {
			throw new ReactionException("Can't apply the reaction " + sb + ": " + m_rule.message());
		}
		m_comp = comp.stream().mapToInt(Integer::intValue).toArray();
		m_reactantCount = from.size();
		m_anchors = new int[to.size()][];
		for (int k = 0; k < to.size(); k++) {
			final int kk = k;
			m_anchors[k] = prodMaps.entrySet().stream().filter(e -> prodComp.get(e.getValue()) == kk)
					.map(e -> mapToQuery.get(e.getKey())).filter(q -> q != null).mapToInt(Integer::intValue).toArray();
		}
		try {
			m_reactivity = rule(rxn, "REACTIVITY");
			m_selectivity = rule(rxn, "SELECTIVITY");
			m_exclude = rule(rxn, "EXCLUDE");
			final Object tol = rxn.properties().get("TOLERANCE");
			m_tolerance = tol == null || tol.toString().isBlank() ? 0 : Double.parseDouble(tol.toString().trim());
		} catch (final ParseException | NumberFormatException e) {
			throw new ReactionException("Invalid reaction rule: " + e.getMessage());
		}
	}

	/**
	 * @param reactants one molecule per reactant of the reaction (per product when reversed)
	 * @throws ReactionException if their number does not fit the reaction
	 */
	public void setReactants(final Molecule[] reactants) throws ReactionException {
		if (m_rule == null || reactants.length != m_reactantCount) {
			throw new ReactionException("The reaction needs " + m_reactantCount + " reactants, not " + reactants.length);
		}
		m_reactants = reactants.clone();
		m_results = null;
	}

	/**
	 * @return the next result (the products, or one reaction), or null when there are no more
	 * @throws ReactionException if a rule can't be evaluated for these reactants
	 */
	public Molecule[] react() throws ReactionException {
		if (m_results == null) {
			m_results = results().iterator();
		}
		return m_results.hasNext() ? m_results.next() : null;
	}

	/** One product set: the reactants of its last step, its products, and what led to it. */
	private static final class Result {
		Molecule[] m_in, m_out;
		List<Molecule> m_used = new ArrayList<>();
		Set<Integer> m_matched = new HashSet<>();
		boolean m_ok = true;
	}

	/** The transform, applied to one match at a time: only the matches in m_only pass. */
	private static final class Rule extends Transform {
		Pattern m_all;
		int[] m_only;

		@Override
		public void init(final Pattern p, final List<TransformOp> ops, final String warn) {
			m_all = p;
			super.init(new Pattern() {
				@Override
				public int[] match(final IAtomContainer t) {
					return matchAll(t).first();
				}

				@Override
				public Mappings matchAll(final IAtomContainer t) {
					return m_all.matchAll(t).filter(m -> Arrays.equals(m, m_only));
				}
			}, ops, warn);
		}
	}

	private List<Molecule[]> results() throws ReactionException {
		final int n = m_reactants.length;
		int steps = 1, core = 0;
		for (int i = 0; i < m_ratio.length && i < n; i++) {
			steps = m_ratio[i] != 1 ? m_ratio[i] : steps;
		}
		for (int i = n > 1 ? m_ratio.length - 1 : -1; i >= 0; i--) {
			core = i < n && m_ratio[i] == 1 ? i : core;
		}
		final List<Result> done = new ArrayList<>();
		List<Result> level = step(fresh(null, core), new Result(), core);
		for (int s = 1; s != steps && !level.isEmpty() && s <= m_reactants[core].getAtomCount(); s++) {
			final List<Result> next = new ArrayList<>();
			for (final Result r : level) {
				Molecule coreOut = r.m_out[0];
				int most = 0;
				for (final Molecule p : r.m_out) {
					int k = 0;
					for (final IAtom a : p.cdk().atoms()) {
						k += Integer.valueOf(core).equals(a.getProperty(SRC)) ? 1 : 0;
					}
					coreOut = k > most ? p : coreOut;
					most = Math.max(k, most);
				}
				final List<Result> more = r.m_ok ? step(fresh(coreOut.clone(), core), r, core) : List.of();
				if (!r.m_ok || more.isEmpty() && steps == 0) {
					done.add(r);
				}
				next.addAll(more);
			}
			level = next;
		}
		done.addAll(level);
		final Map<String, Result> unique = new LinkedHashMap<>();
		for (final Result r : done) {
			unique.putIfAbsent(key(r), r);
		}
		final List<Result> sets = new ArrayList<>(unique.values());
		if (m_single && sets.size() > 1) {
			sets.subList(1, sets.size()).clear();
		}
		final List<Molecule[]> out = new ArrayList<>();
		if (m_resultType == 4 && !sets.isEmpty()) {
			out.add(new Molecule[] {reaction(sets, 0)});
		} else {
			for (final Result r : sets) {
				out.add(m_resultType == 0 ? clean(r.m_out) : new Molecule[] {reaction(List.of(r), m_mappingStyle)});
			}
		}
		return out;
	}

	/** @return copies of the reactants, the core one replaced if given, with fresh atom tags */
	private Molecule[] fresh(final Molecule coreMol, final int core) {
		final Molecule[] rs = new Molecule[m_reactants.length];
		for (int i = 0; i < rs.length; i++) {
			rs[i] = i == core && coreMol != null ? coreMol : m_reactants[i].clone();
			for (final IAtom a : rs[i].cdk().atoms()) {
				if (rs[i] != coreMol) {
					a.setProperty(ORIG, m_next++);
				}
				a.setProperty(SRC, i);
			}
		}
		return rs;
	}

	/** Applies the reaction once; the rules sort and filter the product sets. */
	private List<Result> step(final Molecule[] rs, final Result prev, final int core) throws ReactionException {
		final IAtomContainer all = SilentChemObjectBuilder.getInstance().newAtomContainer();
		for (final Molecule m : rs) {
			all.add(m.cdk());
		}
		SmartsPattern.prepare(all);
		final int[][] maps = m_rule.m_all.matchAll(all).filter(m -> {
			for (int q = 0; q < m.length; q++) {
				if (m_comp[q] != (Integer) all.getAtom(m[q]).getProperty(SRC)) {
					return false;
				}
			}
			return true;
		}).uniqueAtoms().toArray();
		final List<Result> ok = new ArrayList<>(), failed = new ArrayList<>();
		final List<Double> sel = new ArrayList<>();
		final MolContext ctx = new MolContext();
		for (final int[] map : maps) {
			m_rule.m_only = map;
			for (final IAtomContainer res : m_rule.apply(all, Transform.Mode.All)) {
				final Result r = new Result();
				r.m_in = rs;
				r.m_used.addAll(prev.m_used);
				for (int i = 0; i < rs.length; i++) {
					if (prev.m_out == null || i != core) {
						r.m_used.add(rs[i]);
					}
				}
				r.m_matched.addAll(prev.m_matched);
				for (final int q : map) {
					r.m_matched.add(all.getAtom(q).getProperty(ORIG));
				}
				r.m_out = products(res, all, map);
				ctx.setMolecule(rs[0]);
				ctx.setReaction(rs, r.m_out);
				r.m_ok = (m_exclude == null || !logical(m_exclude, ctx))
						&& (m_reactivity == null || (m_ignore & 1) != 0 || logical(m_reactivity, ctx));
				if (r.m_ok) {
					ok.add(r);
					sel.add(m_selectivity == null || (m_ignore & 2) != 0 ? 0 : number(m_selectivity, ctx));
				} else if (m_showUnsuccessful) {
					failed.add(r);
				}
			}
		}
		if (m_selectivity != null && (m_ignore & 2) == 0 && !ok.isEmpty()) {
			final Integer[] order = new Integer[ok.size()];
			Arrays.setAll(order, i -> i);
			Arrays.sort(order, (a, b) -> Double.compare(sel.get(b), sel.get(a)));
			final double best = sel.get(order[0]);
			final List<Result> sorted = new ArrayList<>();
			for (final int i : order) {
				if ((m_ignore & 4) != 0 || best - sel.get(i) <= m_tolerance) {
					sorted.add(ok.get(i));
				}
			}
			ok.clear();
			ok.addAll(sorted);
		}
		ok.addAll(failed);
		return ok;
	}

	/** @return the fragment of the result holding each reaction product's mapped atoms */
	private Molecule[] products(final IAtomContainer res, final IAtomContainer all, final int[] map) {
		final List<IAtomContainer> parts = new ArrayList<>();
		for (final IAtomContainer p : ConnectivityChecker.partitionIntoMolecules(res).atomContainers()) {
			parts.add(p);
		}
		final Molecule[] out = new Molecule[m_anchors.length];
		for (int k = 0; k < out.length; k++) {
			for (final IAtomContainer p : parts) {
				for (final IAtom a : p.atoms()) {
					final Object orig = a.getProperty(ORIG);
					boolean hit = m_anchors[k].length == 0 && orig == null;
					for (final int q : m_anchors[k]) {
						hit |= orig != null && orig.equals(all.getAtom(map[q]).getProperty(ORIG));
					}
					if (hit && out[k] == null) {
						out[k] = new Molecule(p);
					}
				}
			}
			out[k] = out[k] == null ? new Molecule() : out[k];
		}
		return out;
	}

	private static ChemJEP rule(final RxnMolecule rxn, final String key) throws ParseException {
		final Object v = rxn.properties().get(key);
		return v == null || v.toString().isBlank() ? null : new Evaluator().compile(v.toString(), MolContext.class);
	}

	private static boolean logical(final ChemJEP rule, final MolContext ctx) throws ReactionException {
		try {
			return ChemJEP.getLogicalValue(rule.evaluate(ctx)) == 1;
		} catch (final ParseException e) {
			throw new ReactionException("Reaction rule: " + e.getMessage());
		}
	}

	private static double number(final ChemJEP rule, final MolContext ctx) throws ReactionException {
		try {
			final Object v = rule.evaluate(ctx);
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).doubleValue();
		} catch (final ParseException | ClassCastException e) {
			throw new ReactionException("Selectivity rule: " + e.getMessage());
		}
	}

	/** @return the unique SMILES of a product set, to give each set once */
	private static String key(final Result r) {
		final StringBuilder sb = new StringBuilder(r.m_ok ? "" : "!");
		for (final Molecule m : r.m_out) {
			try {
				sb.append(new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(m.cdk())).append(' ');
			} catch (final Exception e) {
				sb.append(System.identityHashCode(m)).append(' ');
			}
		}
		return sb.toString();
	}

	/** @return copies without the engine's atom tags, and without coordinates if some atoms lack them */
	private static Molecule[] clean(final Molecule[] mols) {
		final Molecule[] out = new Molecule[mols.length];
		for (int i = 0; i < mols.length; i++) {
			out[i] = mols[i].clone();
			clean(out[i].cdk());
		}
		return out;
	}

	private static void clean(final IAtomContainer ac) {
		boolean partial = false;
		for (final IAtom a : ac.atoms()) {
			a.removeProperty(ORIG);
			a.removeProperty(SRC);
			partial |= a.getPoint2d() == null;
		}
		for (final IAtom a : ac.atoms()) {
			a.setPoint2d(partial ? null : a.getPoint2d());
		}
	}

	/** @return the reaction from the reactants used to the products of the sets, with atom maps */
	private RxnMolecule reaction(final List<Result> sets, final int style) {
		final IReaction rxn = SilentChemObjectBuilder.getInstance().newReaction();
		final Map<Object, IAtom> in = new LinkedHashMap<>(), out = new HashMap<>();
		final Map<IAtom, IAtomContainer> owner = new HashMap<>();
		for (final Molecule m : sets.get(0).m_used) {
			final IAtomContainer ac = m.clone().cdk();
			rxn.addReactant(ac);
			for (final IAtom a : ac.atoms()) {
				in.put(a.getProperty(ORIG), a);
				owner.put(a, ac);
			}
		}
		for (final Result r : sets) {
			for (final Molecule m : r.m_out) {
				final IAtomContainer ac = m.clone().cdk();
				rxn.addProduct(ac);
				for (final IAtom a : ac.atoms()) {
					out.put(a.getProperty(ORIG), a);
					owner.put(a, ac);
				}
			}
		}
		int n = 0;
		for (final Map.Entry<Object, IAtom> e : in.entrySet()) {
			final IAtom p = out.get(e.getKey());
			final boolean changed = p == null || !sig(e.getValue(), owner).equals(sig(p, owner));
			if (m_mark && changed && sets.size() == 1) {
				e.getValue().setProperty(CDKConstants.REACTIVE_CENTER, true);
			}
			final boolean mapped = p != null && (style == 2 || style == 1 && changed
					|| style == 3 && sets.get(0).m_matched.contains(e.getKey()));
			e.getValue().setProperty(CDKConstants.ATOM_ATOM_MAPPING, mapped ? ++n : null);
			if (p != null) {
				p.setProperty(CDKConstants.ATOM_ATOM_MAPPING, mapped ? n : null);
				if (m_mark && changed && sets.size() == 1) {
					p.setProperty(CDKConstants.REACTIVE_CENTER, true);
				}
			}
		}
		for (final IAtomContainer ac : new HashSet<>(owner.values())) {
			clean(ac);
		}
		return new RxnMolecule(rxn);
	}

	/** @return element, charge, hydrogens and bonds (to tagged neighbours) of an atom */
	private static String sig(final IAtom a, final Map<IAtom, IAtomContainer> owner) {
		final List<String> nbs = new ArrayList<>();
		for (final IBond b : owner.get(a).getConnectedBondsList(a)) {
			nbs.add(b.getOther(a).getProperty(ORIG) + "/" + b.getOrder());
		}
		Collections.sort(nbs);
		return a.getSymbol() + a.getFormalCharge() + "H" + a.getImplicitHydrogenCount() + nbs;
	}

	/**
	 * Writes one side of the SMIRKS: each atom in its own dot-separated part and each bond as a
	 * ring closure, so the atom order is the components' order. Atoms of a query reaction are
	 * written as read (centre null); the other reactant atoms whose hydrogens take part (they
	 * change, or the atom is removed) keep at least their hydrogens.
	 */
	private static void write(final IAtomContainer ac, final List<List<IAtom>> comps, final Set<IAtom> centre,
			final boolean left, final StringBuilder sb, final List<Integer> comp, final Map<Integer, Integer> maps) {
		final Map<IBond, Integer> rings = new HashMap<>();
		final BitSet used = new BitSet();
		final int start = sb.length();
		for (int k = 0; k < comps.size(); k++) {
			final Set<IAtom> in = new HashSet<>(comps.get(k));
			for (final IAtom a : comps.get(k)) {
				final Integer map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
				final boolean h = a.getAtomicNumber() != null && a.getAtomicNumber() == 1;
				if (h && (map == null || map == 0)) {
					continue;
				}
				sb.append(sb.length() > start ? "." : "").append(atom(a, centre, left, map));
				for (final IBond b : ac.getConnectedBondsList(a)) {
					final IAtom o = b.getOther(a);
					if (!in.contains(o) || o.getAtomicNumber() != null && o.getAtomicNumber() == 1
							&& (o.getProperty(CDKConstants.ATOM_ATOM_MAPPING) == null)) {
						continue;
					}
					Integer r = rings.get(b);
					if (r == null) {
						r = used.nextClearBit(1);
						used.set(r);
						rings.put(b, r);
					} else {
						used.clear(r);
					}
					sb.append(bond(b, centre == null, left)).append(r < 10 ? "" + r : "%" + r);
				}
				if (map != null && map != 0) {
					maps.put(map, comp.size());
				}
				comp.add(k);
			}
		}
	}

	private static String atom(final IAtom a, final Set<IAtom> centre, final boolean left, final Integer map) {
		String m = map == null || map == 0 ? "" : ":" + map;
		if (centre == null && a instanceof QueryAtom) {
			final String s = Smarts.generateAtom(((QueryAtom) a).getExpression());
			return "[" + (s.startsWith("[") ? s.substring(1, s.length() - 1) : s) + m + "]";
		}
		final int z = a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
		final int c = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
		for (int h = 0; left && centre.contains(a) && a.getImplicitHydrogenCount() != null
				&& h < a.getImplicitHydrogenCount(); h++) {
			m = ";!H" + h + m;
		}
		return "[" + (z == 0 || a instanceof IPseudoAtom ? "*" : "#" + z) + (left && a.isAromatic() ? ";a" : "")
				+ (c < 0 ? ";-" : ";+") + Math.abs(c) + m + "]";
	}

	private static String bond(final IBond b, final boolean query, final boolean left) {
		if (query && b instanceof QueryBond) {
			return Smarts.generateBond(((QueryBond) b).getExpression());
		}
		if (b.isAromatic()) {
			return ":";
		}
		return switch (b.getOrder() == null ? IBond.Order.UNSET : b.getOrder()) {
		case SINGLE -> left ? "" : "-";
		case DOUBLE -> "=";
		case TRIPLE -> "#";
		default -> "~";
		};
	}
}
