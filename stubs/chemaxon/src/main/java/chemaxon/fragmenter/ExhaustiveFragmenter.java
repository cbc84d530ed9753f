package chemaxon.fragmenter;

import chemaxon.formats.MolExporter;
import chemaxon.sss.search.SearchException;
import chemaxon.struc.MProp;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's rule based fragmenter. The configuration is an XML file of cut rules,
 * {@code <rule name="..." smarts="..."/>}: each SMARTS pattern marks the bond to cut between its
 * atoms mapped 1 and 2 ({@code [C:1](=O)-!@[N:2]} cuts an amide C-N bond). The patterns are matched
 * with CDK's SMARTS matcher on a copy of the molecule without hydrogens. One fragment set cuts all
 * matched bonds; extensive fragmentation makes a set of every combination of them (fewest cuts
 * first, up to the maximum set count, 1000 unless set). Sets with more fragments than the maximum
 * fragment count are passed over. The fragments of all sets are returned once each. Where a bond
 * was cut a fragment gets, by attachment point type, hydrogens (0), an any-atom "*" (1), or an
 * "Al*" or "Ar*" atom for an aliphatic or aromatic atom on the other side (2).
 */
public class ExhaustiveFragmenter {

	private final List<Object[]> m_rules = new ArrayList<>();

	private int m_maxFragments = Integer.MAX_VALUE, m_maxSets = 1000, m_attach;

	private boolean m_extensive, m_dataInLabel;

	/**
	 * @param config the XML cut rules
	 * @throws IOException if the file can't be read or a rule is wrong
	 */
	public ExhaustiveFragmenter(final File config) throws IOException {
		try {
			for (final Element e : new SAXReader().read(config).getRootElement().elements("rule")) {
				final String smarts = e.attributeValue("smarts", "");
				final QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
				if (!Smarts.parse(q, smarts)) {
					throw new IOException("Rule " + e.attributeValue("name") + ": " + Smarts.getLastErrorMesg());
				}
				int a1 = -1, a2 = -1;
				for (int i = 0; i < q.getAtomCount(); i++) {
					final Integer map = q.getAtom(i).getProperty(CDKConstants.ATOM_ATOM_MAPPING);
					a1 = map != null && map == 1 ? i : a1;
					a2 = map != null && map == 2 ? i : a2;
				}
				if (a1 < 0 || a2 < 0 || q.getBond(q.getAtom(a1), q.getAtom(a2)) == null) {
					throw new IOException("Rule " + e.attributeValue("name") + " marks no bond between atoms :1 and :2");
				}
				m_rules.add(new Object[] {SmartsPattern.create(smarts), a1, a2});
			}
		} catch (final DocumentException e) {
			throw new IOException("Can't read " + config + ": " + e.getMessage(), e);
		}
	}

	/** @param n sets with more fragments are passed over */
	public void setMaxFragmentCount(final int n) {
		m_maxFragments = n;
	}

	/** @param n the most fragment sets made per molecule */
	public void setMaxSetCount(final int n) {
		m_maxSets = n;
	}

	/** @param b whether every combination of the matched bonds is cut, not only all of them at once */
	public void setExtensive(final boolean b) {
		m_extensive = b;
	}

	/** @param b whether the fragments keep the molecule's properties */
	public void setDataInLabel(final boolean b) {
		m_dataInLabel = b;
	}

	/** @param type 0 hydrogens, 1 any atoms, 2 aliphatic or aromatic atoms at the cuts */
	public void setAttachmentPointType(final int type) {
		m_attach = type;
	}

	/**
	 * @param out receives the fragments, each once
	 * @param mol the molecule to cut
	 * @throws SearchException if the rules can't be matched
	 */
	public void fragment(final List<Molecule> out, final Molecule mol) throws SearchException {
		try {
			final IAtomContainer ac = AtomContainerManipulator.suppressHydrogens(mol.cdk().clone());
			final BitSet cuts = new BitSet();
			for (final Object[] rule : m_rules) {
				for (final int[] m : ((SmartsPattern) rule[0]).matchAll(ac)) {
					cuts.set(ac.getBond(ac.getAtom(m[(Integer) rule[1]]), ac.getAtom(m[(Integer) rule[2]])).getIndex());
				}
			}
			final List<BitSet> sets = new ArrayList<>();
			if (m_extensive) {
				combinations(cuts.stream().toArray(), sets);
			} else if (!cuts.isEmpty()) {
				sets.add(cuts);
			}
			final Set<String> seen = new HashSet<>();
			for (final BitSet set : sets) {
				final List<BitSet> parts = parts(ac, set);
				if (parts.size() > m_maxFragments) {
					continue;
				}
				for (final BitSet part : parts) {
					final Molecule frag = new Molecule(extract(ac, part, m_attach));
					if (seen.add(MolExporter.exportToFormat(frag, "smiles:u"))) {
						for (int i = 0; m_dataInLabel && i < mol.getPropertyCount(); i++) {
							final String key = mol.getPropertyKey(i);
							final Object v = mol.properties().get(key);
							if (v instanceof MProp) {
								frag.setPropertyObject(key, (MProp) v);
							} else {
								frag.setProperty(key, String.valueOf(v));
							}
						}
						out.add(frag);
					}
				}
			}
		} catch (final Exception e) {
			throw new SearchException("Can't fragment: " + e.getMessage(), e);
		}
	}

	/** Adds the combinations of the bonds with k of them, for k = 1, 2 ..., up to the maximum set count. */
	private void combinations(final int[] bonds, final List<BitSet> sets) {
		List<BitSet> level = new ArrayList<>(List.of(new BitSet()));
		for (int k = 1; k <= bonds.length && sets.size() < m_maxSets; k++) {
			final List<BitSet> next = new ArrayList<>();
			for (final BitSet set : level) {
				// each combination grows by the bonds after its last one, so it is made once
				for (int i = set.isEmpty() ? 0 : indexOf(bonds, set.length() - 1) + 1; i < bonds.length; i++) {
					final BitSet s = (BitSet) set.clone();
					s.set(bonds[i]);
					next.add(s);
				}
			}
			sets.addAll(next.subList(0, Math.min(next.size(), m_maxSets - sets.size())));
			level = next;
		}
	}

	private static int indexOf(final int[] bonds, final int bond) {
		int i = 0;
		while (bonds[i] != bond) {
			i++;
		}
		return i;
	}

	/** The atoms of each part left when the bonds of the set are cut. */
	static List<BitSet> parts(final IAtomContainer ac, final BitSet cut) {
		final List<BitSet> parts = new ArrayList<>();
		final BitSet done = new BitSet();
		for (int s = 0; s < ac.getAtomCount(); s++) {
			if (!done.get(s)) {
				final BitSet part = new BitSet();
				final List<Integer> stack = new ArrayList<>(List.of(s));
				done.set(s);
				while (!stack.isEmpty()) {
					final int i = stack.remove(stack.size() - 1);
					part.set(i);
					for (final IBond b : ac.getConnectedBondsList(ac.getAtom(i))) {
						final int j = b.getOther(ac.getAtom(i)).getIndex();
						if (!cut.get(b.getIndex()) && !done.get(j)) {
							done.set(j);
							stack.add(j);
						}
					}
				}
				parts.add(part);
			}
		}
		return parts;
	}

	/**
	 * A copy of the given atoms and the bonds between them; each bond to an atom outside becomes
	 * hydrogens (attach 0), a "*" atom (1) or an "Al*"/"Ar*" atom (2).
	 */
	static IAtomContainer extract(final IAtomContainer ac, final BitSet atoms, final int attach)
			throws CloneNotSupportedException {
		final IAtomContainer frag = ac.getBuilder().newAtomContainer();
		final int[] at = new int[ac.getAtomCount()];
		for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i + 1)) {
			at[i] = frag.getAtomCount();
			frag.addAtom(ac.getAtom(i).clone());
		}
		for (final IBond b : ac.bonds()) {
			final int u = b.getBegin().getIndex(), v = b.getEnd().getIndex();
			if (atoms.get(u) && atoms.get(v)) {
				frag.addBond(at[u], at[v], b.getOrder());
				frag.getBond(frag.getBondCount() - 1).setIsAromatic(b.isAromatic());
			} else if (atoms.get(u) || atoms.get(v)) {
				final IAtom in = frag.getAtom(at[atoms.get(u) ? u : v]), other = atoms.get(u) ? b.getEnd() : b.getBegin();
				if (attach == 0) {
					final Integer h = in.getImplicitHydrogenCount();
					in.setImplicitHydrogenCount((h == null ? 0 : h) + b.getOrder().numeric());
				} else {
					final IAtom p = new PseudoAtom(attach == 1 ? "*" : other.isAromatic() ? "Ar*" : "Al*");
					p.setImplicitHydrogenCount(0);
					frag.addAtom(p);
					frag.addBond(at[atoms.get(u) ? u : v], frag.getAtomCount() - 1, b.getOrder());
				}
			}
		}
		return frag;
	}
}
