package com.chemaxon.clustering.common;

import java.util.List;
import java.util.Optional;

/** Stand-in for the library's single-level clustering: a partition of the members into clusters. */
public class SingleLevelClustering<T, C extends Cluster<T>> {

	private final List<C> m_clusters;

	/** @param clusters Stand-in plumbing: the clusters, none sharing a member */
	public SingleLevelClustering(final List<C> clusters) {
		m_clusters = clusters;
	}

	/** @return the clusters */
	public List<C> clusters() {
		return m_clusters;
	}

	/** @return the cluster holding the member, if any */
	public Optional<C> clusterOf(final T member) {
		return m_clusters.stream().filter(c -> c.m_members.contains(member)).findFirst();
	}
}
