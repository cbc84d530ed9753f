package com.chemaxon.clustering.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the library's hierarchic clustering of molecules given by their index in the input: a forest
 * of cluster nodes, each at a level that is no lower than its children's. Each molecule sits in a leaf node;
 * cutting at a level puts it in its highest ancestor at or below that level. The hierarchy is its own
 * preferred assigner.
 */
public final class IDBasedHierarchicClustering {

	private final int[] m_leaf;

	private final int[] m_parent;

	private final double[] m_level;

	/**
	 * Stand-in plumbing.
	 *
	 * @param leaf the leaf node of each molecule
	 * @param parent the parent of each node, -1 for a root
	 * @param level the level of each node
	 */
	public IDBasedHierarchicClustering(final int[] leaf, final int[] parent, final double[] level) {
		m_leaf = leaf;
		m_parent = parent;
		m_level = level;
	}

	/** @return the assigner of the molecules to clusters at a level: this hierarchy */
	public IDBasedHierarchicClustering getPreferredAssigner() {
		return this;
	}

	/** @return the leaf node of the molecule */
	public int getClusterIndexOf(final int id) {
		return m_leaf[id];
	}

	/** @return the parent of the node, -1 for a root */
	public int getParentClusterIndexOf(final int cluster) {
		return m_parent[cluster];
	}

	/** @return the levels of the nodes, each once, ascending */
	public double[] getDistinctClusterLevels() {
		return Arrays.stream(m_level).distinct().sorted().toArray();
	}

	/** @return the number of clusters at each of {@link #getDistinctClusterLevels()} */
	public int[] getClusterCountsForLevels() {
		return Arrays.stream(getDistinctClusterLevels()).mapToInt(l -> partition(l).clusters().size()).toArray();
	}

	/**
	 * @param level the level to cut at
	 * @return the clusters there, in the order of their first molecule
	 */
	public SingleLevelClustering<Integer, Cluster<Integer>> partition(final double level) {
		final Map<Integer, List<Integer>> byNode = new LinkedHashMap<Integer, List<Integer>>();
		for (int i = 0; i < m_leaf.length; i++) {
			int n = m_leaf[i];
			while (m_parent[n] >= 0 && m_level[m_parent[n]] <= level) {
				n = m_parent[n];
			}
			byNode.computeIfAbsent(n, k -> new ArrayList<Integer>()).add(i);
		}
		final List<Cluster<Integer>> clusters = new ArrayList<Cluster<Integer>>();
		for (final List<Integer> members : byNode.values()) {
			clusters.add(new Cluster<Integer>(members));
		}
		return new SingleLevelClustering<Integer, Cluster<Integer>>(clusters);
	}
}
