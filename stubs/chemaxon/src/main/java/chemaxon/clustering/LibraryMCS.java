package chemaxon.clustering;

import chemaxon.struc.Molecule;

import com.chemaxon.search.mcs.MaxCommonSubstructure;
import com.chemaxon.search.mcs.McsSearchOptions;
import com.chemaxon.search.mcs.McsSearchResult;
import com.chemaxon.search.mcs.RingHandlingMode;
import com.chemaxon.search.mcs.SearchMode;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Stand-in for the library's hierarchical maximum common substructure clustering, a plain greedy one (no
 * served package does it). Each molecule starts as a cluster; level by level, each cluster in turn is joined
 * with the later one that shares the largest MCS (the MCS stand-in, with the match options set) of at least
 * the minimum size, the MCS standing for the joined cluster. It stops when no pair is joined, when no more
 * clusters than required are left, or at the allowed number of levels. Each enumerated molecule (a cluster's
 * MCS or an input molecule) carries ClusterID, ParentID (0 for a top cluster), ElementCount, HierarchyID (the
 * 1-based positions from the top, "1.2.1"), CF (its formula), Cluster.Member (the input molecules' IDs) and,
 * for an input molecule, ID (its 1-based index) and its own properties.
 */
public class LibraryMCS {

	private final List<Molecule> m_molecules = new ArrayList<Molecule>();

	private final McsSearchOptions.Builder m_options = new McsSearchOptions.Builder().connectedMode(true);

	private SearchMode m_mode = SearchMode.NORMAL;

	private int m_minimumSize = 1;

	private int m_requiredClusters = 1;

	private int m_allowedLevels = 10;

	private int m_levels = 1;

	private List<Node> m_tops = new ArrayList<Node>();

	/** A cluster: its structure, the input molecules under it and its sub-clusters. */
	private static final class Node {

		private final Molecule m_mol;

		private final List<Integer> m_members = new ArrayList<Integer>();

		private final List<Node> m_children = new ArrayList<Node>();

		Node(final Molecule mol) {
			m_mol = mol;
		}
	}

	/** Gives the clusters one by one, each cluster before its sub-clusters. */
	public static final class ClusterEnumerator {

		private final List<Molecule> m_list;

		private int m_next;

		ClusterEnumerator(final List<Molecule> list) {
			m_list = list;
		}

		/** @return whether there is another cluster */
		public boolean hasNext() {
			return m_next < m_list.size();
		}

		/** @return the next cluster's structure with its properties */
		public Molecule next() {
			return m_list.get(m_next++);
		}
	}

	/** @param size the fewest atoms of an MCS that joins two clusters */
	public void setMinimumMCSSize(final int size) {
		m_minimumSize = size;
	}

	/** @param mode the MCS search mode */
	public void setMCSMode(final SearchMode mode) {
		m_mode = mode;
	}

	/** @param match whether atoms match by element */
	public void setAtomTypeMatch(final boolean match) {
		m_options.atomTypeMatching(match);
	}

	/** @param match whether bonds match by order */
	public void setBondTypeMatch(final boolean match) {
		m_options.bondTypeMatching(match);
	}

	/** @param match whether atoms match by charge */
	public void setChargeMatch(final boolean match) {
		m_options.chargeMatching(match);
	}

	/** @param match whether atoms match by radical */
	public void setRadicalMatch(final boolean match) {
		m_options.radicalMatching(match);
	}

	/** @param match whether atoms match by isotope */
	public void setIsotopeMatch(final boolean match) {
		m_options.isotopeMatching(match);
	}

	/** @param keep whether rings are kept whole in an MCS */
	public void setKeepRings(final boolean keep) {
		m_options.ringHandlingMode(keep ? RingHandlingMode.KEEP_RINGS : RingHandlingMode.IGNORE);
	}

	/** @param count the number of clusters at which joining stops */
	public void setRequiredClusterCount(final int count) {
		m_requiredClusters = count;
	}

	/** @param count the largest number of levels, the input molecules being the first */
	public void setAllowedLevelCount(final int count) {
		m_allowedLevels = count;
	}

	/** @param mol the next input molecule */
	public void addMolecule(final Molecule mol) {
		m_molecules.add(mol);
	}

	/** Builds the hierarchy. */
	public void search() {
		List<Node> current = new ArrayList<Node>();
		for (int i = 0; i < m_molecules.size(); i++) {
			final Node leaf = new Node(m_molecules.get(i));
			leaf.m_members.add(i + 1);
			current.add(leaf);
		}
		for (m_levels = 1; m_levels < m_allowedLevels && current.size() > Math.max(1, m_requiredClusters);) {
			final List<Node> next = new ArrayList<Node>();
			final boolean[] used = new boolean[current.size()];
			for (int i = 0; i < current.size(); i++) {
				if (used[i]) {
					continue;
				}
				McsSearchResult best = null;
				int partner = -1;
				for (int j = i + 1; j < current.size(); j++) {
					final MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(m_options.build());
					mcs.setSearchMode(m_mode);
					mcs.setMolecules(current.get(i).m_mol, current.get(j).m_mol);
					final McsSearchResult r = used[j] ? null : mcs.nextResult();
					if (r != null && r.getAtomCount() >= m_minimumSize && (best == null || r.getAtomCount() > best
							.getAtomCount())) {
						best = r;
						partner = j;
					}
				}
				if (partner < 0) {
					next.add(current.get(i));
				} else {
					used[partner] = true;
					final Node joined = new Node(best.getAsMolecule());
					for (final Node n : new Node[] {current.get(i), current.get(partner)}) {
						joined.m_children.add(n);
						joined.m_members.addAll(n.m_members);
					}
					next.add(joined);
				}
			}
			if (next.size() == current.size()) {
				break;
			}
			current = next;
			m_levels++;
		}
		m_tops = current;
	}

	/**
	 * @param moleculesOnly whether only the input molecules are given, not the clusters above them
	 * @return the enumerator
	 */
	public ClusterEnumerator getClusterEnumerator(final boolean moleculesOnly) {
		final List<Molecule> list = new ArrayList<Molecule>();
		for (int i = 0; i < m_tops.size(); i++) {
			add(list, m_tops.get(i), 0, Integer.toString(i + 1), moleculesOnly);
		}
		return new ClusterEnumerator(list);
	}

	private static void add(final List<Molecule> list, final Node n, final int parent, final String hierarchy,
			final boolean moleculesOnly) {
		final Molecule m = n.m_mol.clone();
		final int id = list.size() + 1;
		m.setProperty("ClusterID", Integer.toString(id));
		m.setProperty("ParentID", Integer.toString(parent));
		m.setProperty("ElementCount", Integer.toString(n.m_members.size()));
		m.setProperty("HierarchyID", hierarchy);
		m.setProperty("CF", MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(m
				.cdk())));
		m.setProperty("Cluster.Member", n.m_members.toString().replaceAll("[\\[\\] ]", ""));
		if (n.m_children.isEmpty()) {
			m.setProperty("ID", Integer.toString(n.m_members.get(0)));
		}
		if (!moleculesOnly || n.m_children.isEmpty()) {
			list.add(m);
		}
		for (int i = 0; i < n.m_children.size(); i++) {
			add(list, n.m_children.get(i), id, hierarchy + "." + (i + 1), moleculesOnly);
		}
	}

	/** @return the number of clusters enumerated with all levels */
	public int getTotalClusterCount() {
		return getClusterEnumerator(false).m_list.size();
	}

	/** @return the number of levels built, the input molecules being the first */
	public int getLevelCount() {
		return m_levels;
	}
}
