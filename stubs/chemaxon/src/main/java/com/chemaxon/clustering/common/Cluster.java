package com.chemaxon.clustering.common;

import java.util.List;

/** Stand-in for the library's cluster: its members, the first of them being its representant. */
public final class Cluster<T> {

	final List<T> m_members;

	/** @param members Stand-in plumbing: the members, the representant first */
	public Cluster(final List<T> members) {
		m_members = members;
	}

	/** @return the member that represents the cluster */
	public T representant() {
		return m_members.get(0);
	}
}
