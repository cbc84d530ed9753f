package chemaxon.struc;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroup;
import org.openscience.cdk.isomorphism.matchers.RGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the library's R-group (Markush) molecule, over CDK's {@link RGroupQuery}: this
 * molecule's structure is the query's root (the scaffold, with pseudo atoms "R1", "R2" ... for
 * the R-group sites), and the query holds each R-group's member structures with their attachment
 * atoms. Read from an RGfile (CDK) or from MRV with Rgroup definitions, written to MRV.
 * Serialised as a molecule plus its MRV text.
 * <p>
 * Stand-in plumbing: {@link #query()}, and the atom property {@link #APO} ("1", "2" or "both")
 * that marks the attachment atoms of the members.
 */
public class RgMolecule extends Molecule {

	private static final long serialVersionUID = 1L;

	/** Atom property of a member's attachment atom: "1", "2" or "both". */
	public static final String APO = "attachmentPoint";

	private transient RGroupQuery m_query;

	/** An R-group molecule with an empty scaffold and no R-groups. */
	public RgMolecule() {
		this(new Molecule(), new HashMap<>());
	}

	/**
	 * Stand-in plumbing: an R-group molecule over a query; its root becomes this molecule.
	 *
	 * @param query the R-group query
	 */
	public RgMolecule(final RGroupQuery query) {
		super(query.getRootStructure());
		m_query = query;
		for (final IRGroupList l : query.getRGroupDefinitions().values()) {
			for (final IRGroup g : l.getRGroups()) {
				mark(g.getFirstAttachmentPoint(), "1");
				mark(g.getSecondAttachmentPoint(), "2");
				// an RGfile's member atom has a hydrogen less for each attachment bond; members made
				// here have them all, as the attachment bond is made when a member is placed
				for (final IAtom a : g.getGroup().atoms()) {
					for (final IBond b : a instanceof IPseudoAtom && ((IPseudoAtom) a).getAttachPointNum() > 0
							? g.getGroup().getConnectedBondsList(a) : List.<IBond>of()) {
						final IAtom at = b.getOther(a);
						at.setImplicitHydrogenCount(at.getImplicitHydrogenCount() + b.getOrder().numeric());
					}
				}
			}
		}
	}

	/**
	 * Stand-in plumbing: an R-group molecule from a scaffold and member structures. Each R atom's
	 * bonds give its attachment points 1 and 2 in bond order; a member's attachment atoms carry
	 * {@link #APO} (the first atom if none does).
	 *
	 * @param root the scaffold with R atoms (its container is used, not copied)
	 * @param members R-group number to its member structures
	 */
	public RgMolecule(final Molecule root, final Map<Integer, List<IAtomContainer>> members) {
		super(root.cdk());
		properties().m_map.putAll(root.properties().m_map);
		final RGroupQuery q = new RGroupQuery(SilentChemObjectBuilder.getInstance());
		q.setRootStructure(cdk());
		final Map<IAtom, Map<Integer, IBond>> aps = new HashMap<>();
		for (final IAtom a : cdk().atoms()) {
			if (rgroup(a) > 0) {
				final Map<Integer, IBond> m = new HashMap<>();
				for (final IBond b : cdk().getConnectedBondsList(a)) {
					m.put(m.size() + 1, b);
				}
				aps.put(a, m);
			}
		}
		q.setRootAttachmentPoints(aps);
		final Map<Integer, IRGroupList> defs = new TreeMap<>();
		for (final Map.Entry<Integer, List<IAtomContainer>> e : members.entrySet()) {
			final List<IRGroup> gs = new ArrayList<>();
			for (final IAtomContainer ac : e.getValue()) {
				final RGroup g = new RGroup();
				g.setGroup(ac);
				final IAtom[] ap = new IAtom[2];
				for (final IAtom a : ac.atoms()) {
					final String apo = a.getProperty(APO);
					ap[0] = "1".equals(apo) || "both".equals(apo) ? a : ap[0];
					ap[1] = "2".equals(apo) || "both".equals(apo) ? a : ap[1];
				}
				if (ap[0] == null && !ac.isEmpty()) {
					ap[0] = ac.getAtom(0);
					mark(ap[0], "1");
				}
				g.setFirstAttachmentPoint(ap[0]);
				if (ap[1] != null) {
					g.setSecondAttachmentPoint(ap[1]);
				}
				gs.add(g);
			}
			final RGroupList l = new RGroupList(e.getKey());
			l.setRGroups(gs);
			defs.put(e.getKey(), l);
		}
		q.setRGroupDefinitions(defs);
		m_query = q;
	}

	/** Marks an attachment atom ("1" and "2" on one atom make "both"). */
	private static void mark(final IAtom a, final String apo) {
		if (a != null) {
			final String old = a.getProperty(APO);
			a.setProperty(APO, old == null || old.equals(apo) ? apo : "both");
		}
	}

	/**
	 * @param a an atom
	 * @return its R-group number if it is an R atom ("R1", "R2" ...), else 0
	 */
	public static int rgroup(final IAtom a) {
		return a instanceof IPseudoAtom && RGroupQuery.isValidRgroupQueryLabel(((IPseudoAtom) a).getLabel())
				? Integer.parseInt(((IPseudoAtom) a).getLabel().substring(1)) : 0;
	}

	/**
	 * @param g a member of an R-group
	 * @return a copy of its structure without CDK's attachment pseudo atoms; its attachment atoms
	 *         carry {@link #APO}
	 */
	public static IAtomContainer member(final IRGroup g) {
		final IAtomContainer c = new Molecule(g.getGroup()).clone().cdk();
		final List<IAtom> aps = new ArrayList<>();
		for (final IAtom a : c.atoms()) {
			if (a instanceof IPseudoAtom && ((IPseudoAtom) a).getAttachPointNum() > 0) {
				aps.add(a);
			}
		}
		aps.forEach(c::removeAtom);
		return c;
	}

	/** @param root the scaffold, with R atoms "R1", "R2" ... at the R-group sites (copied) */
	public void setRoot(final Molecule root) {
		final Map<Integer, List<IAtomContainer>> members = members();
		cdk().removeAllElements();
		cdk().add(root.clone().cdk());
		m_query = new RgMolecule(new Molecule(cdk()), members).m_query;
	}

	/**
	 * @param rgid an R-group number
	 * @param mol a new member of that R-group (its attachment atom carries {@link #APO}, else the
	 *        first atom is it)
	 */
	public void addRgroup(final int rgid, final Molecule mol) {
		final Map<Integer, List<IAtomContainer>> members = members();
		members.computeIfAbsent(rgid, k -> new ArrayList<>()).add(mol.cdk());
		m_query = new RgMolecule(new Molecule(cdk()), members).m_query;
	}

	/**
	 * @param rgid an R-group number
	 * @return the index of that R-group among the R-groups in number order, or -1
	 */
	public int findRgroupIndex(final int rgid) {
		return new ArrayList<>(new TreeMap<>(m_query.getRGroupDefinitions()).keySet()).indexOf(rgid);
	}

	/**
	 * @param index an R-group index
	 * @return the number of its members
	 */
	public int getRgroupMemberCount(final int index) {
		return new ArrayList<>(new TreeMap<>(m_query.getRGroupDefinitions()).values()).get(index).getRGroups().size();
	}

	/**
	 * @param index an R-group index
	 * @param i a member index
	 * @return a copy of that member
	 */
	public Molecule getRgroupMember(final int index, final int i) {
		return new Molecule(member(new ArrayList<>(new TreeMap<>(m_query.getRGroupDefinitions()).values()).get(index)
				.getRGroups().get(i)));
	}

	/** The member structures (shared) by R-group number. */
	private Map<Integer, List<IAtomContainer>> members() {
		final Map<Integer, List<IAtomContainer>> m = new TreeMap<>();
		m_query.getRGroupDefinitions().forEach((k, l) -> {
			for (final IRGroup g : l.getRGroups()) {
				m.computeIfAbsent(k, x -> new ArrayList<>()).add(g.getGroup());
			}
		});
		return m;
	}

	/** @return Stand-in plumbing: the R-group query, whose root is this molecule's structure */
	public RGroupQuery query() {
		return m_query;
	}

	/** @return a deep copy of the scaffold; the member structures are shared */
	@Override
	public RgMolecule clone() {
		final RgMolecule m = (RgMolecule) super.clone();
		m.m_query = rebind(m.cdk());
		return m;
	}

	/** @return the query over another container with the root's atoms and bonds in the same order */
	private RGroupQuery rebind(final IAtomContainer root) {
		final IAtomContainer old = m_query.getRootStructure();
		final RGroupQuery q = new RGroupQuery(SilentChemObjectBuilder.getInstance());
		q.setRootStructure(root);
		final Map<IAtom, Map<Integer, IBond>> aps = new HashMap<>();
		for (final Map.Entry<IAtom, Map<Integer, IBond>> e : m_query.getRootAttachmentPoints().entrySet()) {
			final Map<Integer, IBond> m = new HashMap<>();
			e.getValue().forEach((k, b) -> m.put(k, root.getBond(old.indexOf(b))));
			aps.put(root.getAtom(old.indexOf(e.getKey())), m);
		}
		q.setRootAttachmentPoints(aps);
		q.setRGroupDefinitions(m_query.getRGroupDefinitions());
		return q;
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.writeObject(MolExporter.exportToFormat(this, "mrv"));
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		m_query = ((RgMolecule) MolImporter.importMol((String) in.readObject(), "mrv")).rebind(cdk());
	}
}
