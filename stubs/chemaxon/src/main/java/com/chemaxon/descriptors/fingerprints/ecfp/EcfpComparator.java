package com.chemaxon.descriptors.fingerprints.ecfp;

import com.chemaxon.descriptors.common.DescriptorComparator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

/** Stand-in for the library's ECFP comparator. */
public final class EcfpComparator extends DescriptorComparator {

	EcfpComparator(final BinaryMetrics metric) {
		super(metric.ordinal());
	}
}
