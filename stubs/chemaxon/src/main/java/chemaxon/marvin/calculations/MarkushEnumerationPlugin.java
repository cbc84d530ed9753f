package chemaxon.marvin.calculations;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

/**
 * Stand-in for the library's Markush enumeration plug-in, over CDK's R-group query (an
 * {@link RgMolecule} read from an RGfile or from MRV with R-group definitions). Each R atom of
 * the scaffold takes one member of its R-group, independently of the others, so the library size
 * is the product of the member counts, counted without enumerating. Structures are built one at
 * a time: in order (the first R atom varying slowest) or, in random mode, drawn at random without
 * repetition; at most the maximum count. A plain molecule is its own library of one. Homology
 * groups, position variation (any pseudo atom but an R atom) and nested R-groups are refused with
 * a message. The Markush code names the member chosen for each R atom in scaffold order, e.g.
 * "R1=2,R2=1", after the structure ID and ":" if one is set. Options: the valence filter drops
 * structures with atoms over their usual valence; the scaffold keeps its 2D coordinates when
 * aligned (the members are laid out around it), else the structure is laid out anew; colouring
 * highlights the scaffold (1), the R-group members (2) or both (3). The homology option is kept
 * as plain state.
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {

	/** The valence filter: structures with atoms over their usual valence are dropped. */
	public static final String FILTER_VALENCE = "valence";

	private static final Color[] COLORS = {new Color(0x3050F8), new Color(0xE07000), new Color(0x20A020),
		new Color(0xC020C0), new Color(0xA08000)};

	private final Random m_rnd = new Random();

	private final Set<BigInteger> m_drawn = new HashSet<>();

	private final List<IAtom> m_sites = new ArrayList<>();

	private final List<List<IRGroup>> m_members = new ArrayList<>();

	private long m_max = Long.MAX_VALUE, m_done;

	private boolean m_random, m_homology, m_align, m_code;

	private String m_filter, m_id;

	private int m_coloring;

	private BigInteger m_count = BigInteger.ZERO, m_next = BigInteger.ZERO;

	/** @param max the most structures to generate (all by default) */
	public void setMaxStructureCount(final long max) {
		m_max = max;
	}

	/** Draws the structures at random, without repetition. */
	public void setRandomEnumeration() {
		m_random = true;
	}

	/** @param homology whether homology groups would be enumerated (plain state: they are refused) */
	public void setEnumerateHomology(final boolean homology) {
		m_homology = homology;
	}

	/** @param filter {@link #FILTER_VALENCE} or null for none */
	public void setFilter(final String filter) {
		m_filter = filter;
	}

	/** @param align whether the scaffold keeps its coordinates */
	public void setAlignScaffold(final boolean align) {
		m_align = align;
	}

	/** @param coloring 0 none, 1 scaffold, 2 R-group members, 3 both */
	public void setColoring(final int coloring) {
		m_coloring = coloring;
	}

	/** @param code whether each structure gets its Markush code as property "Markush code" */
	public void setEnumCodeNeeded(final boolean code) {
		m_code = code;
	}

	/** @param id prefix of the Markush codes, or null for none */
	public void setStructureID(final String id) {
		m_id = id;
	}

	/**
	 * @param mol a structure
	 * @throws PluginException if it holds homology groups, position variation or nested R-groups
	 */
	@Override
	public void checkMolecule(final Molecule mol) throws PluginException {
		check(mol.cdk(), null);
		if (mol instanceof RgMolecule) {
			for (final IRGroupList l : ((RgMolecule) mol).query().getRGroupDefinitions().values()) {
				for (final IRGroup g : l.getRGroups()) {
					check(RgMolecule.member(g), "R" + l.getRGroupNumber());
				}
			}
		}
	}

	private static void check(final IAtomContainer ac, final String member) throws PluginException {
		for (final IAtom a : ac.atoms()) {
			if (a instanceof IPseudoAtom && (member != null || RgMolecule.rgroup(a) == 0)) {
				final String l = ((IPseudoAtom) a).getLabel();
				throw new PluginException((RgMolecule.rgroup(a) > 0 ? "Nested R-group " + l
						: l == null || l.startsWith("*") ? "Position variation (atom " + (ac.indexOf(a) + 1) + ")"
								: "Homology group " + l) + (member == null ? "" : " in a member of " + member)
						+ " can't be enumerated here: only R-group definitions are.");
			}
		}
	}

	/** Finds the R atoms and their members; fails if an R atom has none. */
	@Override
	protected void calculate() {
		m_sites.clear();
		m_members.clear();
		m_drawn.clear();
		m_next = BigInteger.ZERO;
		m_done = 0;
		m_count = BigInteger.ZERO;
		final Map<Integer, IRGroupList> defs = m_input instanceof RgMolecule
				? ((RgMolecule) m_input).query().getRGroupDefinitions() : Map.of();
		for (final IAtom a : m_input.cdk().atoms()) {
			final int r = RgMolecule.rgroup(a);
			if (r > 0) {
				final IRGroupList l = defs.get(r);
				if (l == null || l.getRGroups().isEmpty()) {
					throw new IllegalArgumentException("R-group R" + r + " has no members");
				}
				m_sites.add(a);
				m_members.add(l.getRGroups());
			}
		}
		m_count = BigInteger.ONE;
		m_members.forEach(l -> m_count = m_count.multiply(BigInteger.valueOf(l.size())));
	}

	/** @return the library size */
	public BigInteger countEnumerations() {
		return m_count;
	}

	/** @return how many structures are generated: the library size, at most the maximum count */
	public long getLimitedStructureCount() {
		return m_count.min(BigInteger.valueOf(m_max)).longValue();
	}

	/** @return the next structure of the library, or null when all are given */
	public Molecule getNextStructure() {
		while (m_done < getLimitedStructureCount()) {
			BigInteger k;
			if (m_random) {
				if (m_drawn.size() >= m_count.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue()) {
					return null;
				}
				do {
					k = new BigInteger(m_count.bitLength(), m_rnd);
				} while (k.compareTo(m_count) >= 0 || !m_drawn.add(k));
			} else {
				if (m_next.compareTo(m_count) >= 0) {
					return null;
				}
				k = m_next;
				m_next = m_next.add(BigInteger.ONE);
			}
			final Molecule m = build(k);
			if (m != null) {
				m_done++;
				return m;
			}
		}
		return null;
	}

	/** @return the k-th structure of the library, or null if the filter drops it */
	private Molecule build(final BigInteger k) {
		final IAtomContainer root = m_input.cdk(), out = new Molecule(root).clone().cdk();
		if ((m_coloring & 1) != 0) {
			out.atoms().forEach(a -> a.setProperty(StandardGenerator.HIGHLIGHT_COLOR, COLORS[0]));
			out.bonds().forEach(b -> b.setProperty(StandardGenerator.HIGHLIGHT_COLOR, COLORS[0]));
		}
		final int[] pick = new int[m_sites.size()];
		BigInteger rest = k;
		for (int j = pick.length - 1; j >= 0; j--) {
			final BigInteger[] qr = rest.divideAndRemainder(BigInteger.valueOf(m_members.get(j).size()));
			pick[j] = qr[1].intValue();
			rest = qr[0];
		}
		final StringBuilder code = new StringBuilder(m_id == null ? "" : m_id + ":");
		final List<IAtom> sites = new ArrayList<>();
		final Map<IAtom, Map<Integer, IBond>> aps = m_input instanceof RgMolecule
				? ((RgMolecule) m_input).query().getRootAttachmentPoints() : Map.of();
		for (int j = 0; j < pick.length; j++) {
			final int base = out.getAtomCount();
			out.add(RgMolecule.member(m_members.get(j).get(pick[j])));
			IAtom a1 = null, a2 = null;
			for (int i = base; i < out.getAtomCount(); i++) {
				final String apo = out.getAtom(i).getProperty(RgMolecule.APO);
				a1 = "1".equals(apo) || "both".equals(apo) ? out.getAtom(i) : a1;
				a2 = "2".equals(apo) || "both".equals(apo) ? out.getAtom(i) : a2;
				out.getAtom(i).removeProperty(RgMolecule.APO);
				if ((m_coloring & 2) != 0) {
					out.getAtom(i).setProperty(StandardGenerator.HIGHLIGHT_COLOR, COLORS[1 + j % 4]);
				}
			}
			final IAtom site = m_sites.get(j), r = out.getAtom(root.indexOf(site));
			final List<IBond> bonds = root.getConnectedBondsList(site);
			for (int n = 0; n < bonds.size(); n++) {
				// attachment point 2 if the query says so, else the bond's order at the R atom
				boolean second = n == 1;
				for (final Map.Entry<IAtom, Map<Integer, IBond>> e : aps.entrySet()) {
					for (final Map.Entry<Integer, IBond> p : e.getValue().entrySet()) {
						if (root.indexOf(e.getKey()) == root.indexOf(site) && root.indexOf(p.getValue()) == root
								.indexOf(bonds.get(n))) {
							second = p.getKey() == 2;
						}
					}
				}
				final IBond b = out.getBond(root.indexOf(bonds.get(n)));
				final IAtom at = second && a2 != null ? a2 : a1 != null ? a1 : out.getAtom(base);
				out.addBond(out.indexOf(b.getOther(r)), out.indexOf(at), b.getOrder());
				final Integer h = at.getImplicitHydrogenCount();
				at.setImplicitHydrogenCount(h == null ? null : Math.max(0, h - b.getOrder().numeric()));
			}
			sites.add(r);
			code.append(j > 0 ? "," : "").append(((IPseudoAtom) site).getLabel()).append('=').append(pick[j] + 1);
		}
		sites.forEach(out::removeAtom);
		if (FILTER_VALENCE.equals(m_filter) && !valenceOk(out)) {
			return null;
		}
		final Molecule m = new Molecule(out);
		try {
			if (m_align && m_input.getDim() == 2) {
				Cleaner.partialClean(m, 2, IntStream.range(0, root.getAtomCount() - sites.size()).toArray(), null);
			} else if (!sites.isEmpty() || m_input.getDim() != 2) {
				Cleaner.clean(m, 2, null);
			}
		} catch (final IllegalArgumentException e) {
			// CDK can't lay it out: the structure keeps the coordinates it has
		}
		if (m_code) {
			m.setProperty("Markush code", code.toString());
		}
		return m;
	}

	/** @return whether no atom's bonds and hydrogens exceed the usual valence of its element */
	private static boolean valenceOk(final IAtomContainer ac) {
		for (final IAtom a : ac.atoms()) {
			final int z = a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
			final int max = switch (z - (a.getFormalCharge() == null ? 0 : a.getFormalCharge())) {
			case 1, 9 -> 1;
			case 5, 7 -> 3;
			case 6, 14 -> 4;
			case 8 -> 2;
			case 15, 33 -> 5;
			case 16, 34 -> 6;
			case 17, 35, 53 -> 7;
			default -> Integer.MAX_VALUE;
			};
			int v = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
			for (final IBond b : ac.getConnectedBondsList(a)) {
				v += b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric();
			}
			if (v > max) {
				return false;
			}
		}
		return true;
	}
}
