package com.chemaxon.clustering.framework;

import chemaxon.struc.Molecule;

import com.chemaxon.clustering.common.IDBasedHierarchicClustering;

import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;

/** Stand-in for the library's framework clustering results: the hierarchy and each cluster's framework. */
public final class FrameworkClusteringResults {

	private final IDBasedHierarchicClustering m_hierarchy;

	private final List<IAtomContainer> m_frameworks;

	FrameworkClusteringResults(final IDBasedHierarchicClustering hierarchy, final List<IAtomContainer> frameworks) {
		m_hierarchy = hierarchy;
		m_frameworks = frameworks;
	}

	/** @return the hierarchy of the clusters */
	public IDBasedHierarchicClustering getHierarchy() {
		return m_hierarchy;
	}

	/** @return a copy of the cluster's framework (empty for acyclic molecules) */
	public Molecule getFrameworkAsMolecule(final int clusterIndex) {
		try {
			return new Molecule(m_frameworks.get(clusterIndex).clone());
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
