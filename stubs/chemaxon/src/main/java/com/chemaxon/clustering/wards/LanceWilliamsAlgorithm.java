package com.chemaxon.clustering.wards;

import com.chemaxon.calculations.common.ProgressObserver;
import com.chemaxon.clustering.common.IDBasedHierarchicClustering;
import com.chemaxon.clustering.common.MolInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the library's Lance-Williams agglomerative clustering, in plain code: starting from single
 * molecules (level 0), the two closest clusters are merged again and again, the dissimilarities to the new
 * cluster coming from the merge rule; a merged cluster's level is their dissimilarity (never below its parts').
 */
public final class LanceWilliamsAlgorithm {

	private LanceWilliamsAlgorithm() {
	}

	/**
	 * @param input the molecules' descriptors and comparator
	 * @param merges the merge rule
	 * @param observer ignored
	 * @return the hierarchy, molecule i in leaf node i
	 */
	public static IDBasedHierarchicClustering cluster(final MolInput input, final LanceWilliamsMerges merges,
			final ProgressObserver observer) {
		final int n = input.size(), nodes = Math.max(2 * n - 1, 0);
		final double[][] d = new double[nodes][nodes];
		final int[] parent = new int[nodes], size = new int[nodes], leaf = new int[n];
		final double[] level = new double[nodes];
		Arrays.fill(parent, -1);
		final List<Integer> active = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			leaf[i] = i;
			size[i] = 1;
			active.add(i);
			for (int j = 0; j < i; j++) {
				d[i][j] = d[j][i] = input.dissimilarity(i, j);
			}
		}
		for (int next = n; active.size() > 1; next++) {
			int a = active.get(0), b = active.get(1);
			for (final int i : active) {
				for (final int j : active) {
					if (i < j && d[i][j] < d[a][b]) {
						a = i;
						b = j;
					}
				}
			}
			active.remove((Integer) a);
			active.remove((Integer) b);
			for (final int k : active) {
				d[k][next] = d[next][k] = merges.merge(d[k][a], d[k][b], d[a][b], size[a], size[b], size[k]);
			}
			parent[a] = parent[b] = next;
			size[next] = size[a] + size[b];
			level[next] = Math.max(d[a][b], Math.max(level[a], level[b]));
			active.add(next);
		}
		return new IDBasedHierarchicClustering(leaf, parent, level);
	}
}
