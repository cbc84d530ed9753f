package com.chemaxon.clustering.sphex;

import com.chemaxon.calculations.common.ProgressObserver;
import com.chemaxon.clustering.common.Cluster;
import com.chemaxon.clustering.common.IDBasedSingleLevelClustering;
import com.chemaxon.clustering.common.MolInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's sphere exclusion clustering, in plain code: in input order, each molecule not yet
 * taken becomes the centroid (representant) of a cluster that takes every free molecule within the radius.
 * The adaptive form searches (by bisection) for a radius that gives a cluster count within the bounds.
 */
public final class SphereExclusion {

	private SphereExclusion() {
	}

	/**
	 * @param minCount the least number of clusters wanted
	 * @param maxCount the largest number of clusters wanted
	 * @param input the molecules' descriptors and comparator
	 * @param observer ignored
	 * @return the clusters
	 */
	public static IDBasedSingleLevelClustering adaptiveSPHEX(final int minCount, final int maxCount,
			final MolInput input, final ProgressObserver observer) {
		double lo = 0, hi = 0;
		for (int i = 0; i < input.size(); i++) {
			for (int j = 0; j < i; j++) {
				hi = Math.max(hi, input.dissimilarity(i, j));
			}
		}
		IDBasedSingleLevelClustering best = fixedSPHEX(hi, input, observer);
		for (int step = 0; step < 50 && (best.clusters().size() < minCount || best.clusters().size() > maxCount);
				step++) {
			final double mid = (lo + hi) / 2;
			final IDBasedSingleLevelClustering c = fixedSPHEX(mid, input, observer);
			if (c.clusters().size() > maxCount) {
				lo = mid;
			} else {
				hi = mid;
				best = c;
			}
		}
		return best;
	}

	/**
	 * @param radius the largest dissimilarity of a member to its centroid
	 * @param input the molecules' descriptors and comparator
	 * @param observer ignored
	 * @return the clusters, in the order of their centroids
	 */
	public static IDBasedSingleLevelClustering fixedSPHEX(final double radius, final MolInput input,
			final ProgressObserver observer) {
		final boolean[] taken = new boolean[input.size()];
		final List<Cluster<Integer>> clusters = new ArrayList<Cluster<Integer>>();
		for (int i = 0; i < taken.length; i++) {
			if (!taken[i]) {
				final List<Integer> members = new ArrayList<Integer>();
				for (int j = i; j < taken.length; j++) {
					if (!taken[j] && (j == i || input.dissimilarity(i, j) <= radius)) {
						taken[j] = true;
						members.add(j);
					}
				}
				clusters.add(new Cluster<Integer>(members));
			}
		}
		return new IDBasedSingleLevelClustering(clusters);
	}
}
