package com.chemaxon.clustering.common;

import java.util.List;

/** Stand-in for the library's single-level clustering of molecules given by their index in the input. */
public final class IDBasedSingleLevelClustering extends SingleLevelClustering<Integer, Cluster<Integer>> {

	/** @param clusters Stand-in plumbing: the clusters of molecule indexes */
	public IDBasedSingleLevelClustering(final List<Cluster<Integer>> clusters) {
		super(clusters);
	}
}
