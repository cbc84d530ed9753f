package com.chemaxon.descriptors.common;

import chemaxon.descriptors.MolecularDescriptor;

/** Stand-in for the library's descriptor comparator: the dissimilarity of two descriptors by one metric. */
public abstract class DescriptorComparator {

	private final int m_metric;

	/** @param metric index of the metric in the descriptors' metric list */
	protected DescriptorComparator(final int metric) {
		m_metric = metric;
	}

	/**
	 * Stand-in plumbing.
	 *
	 * @param a a descriptor
	 * @param b a descriptor of the same generator
	 * @return their dissimilarity
	 */
	public double dissimilarity(final MolecularDescriptor a, final MolecularDescriptor b) {
		return a.getDissimilarity(b, m_metric);
	}
}
