package com.chemaxon.clustering.common;

import chemaxon.descriptors.MolecularDescriptor;

import com.chemaxon.descriptors.common.DescriptorComparator;

import java.util.List;

/** Stand-in for the library's clustering input: the descriptors of the molecules and their comparator. */
public final class MolInput {

	private final List<MolecularDescriptor> m_descriptors;

	private final DescriptorComparator m_comparator;

	MolInput(final List<MolecularDescriptor> descriptors, final DescriptorComparator comparator) {
		m_descriptors = descriptors;
		m_comparator = comparator;
	}

	/** @return the number of molecules */
	public int size() {
		return m_descriptors.size();
	}

	/** @return Stand-in plumbing: the dissimilarity of molecules i and j */
	public double dissimilarity(final int i, final int j) {
		return m_comparator.dissimilarity(m_descriptors.get(i), m_descriptors.get(j));
	}
}
