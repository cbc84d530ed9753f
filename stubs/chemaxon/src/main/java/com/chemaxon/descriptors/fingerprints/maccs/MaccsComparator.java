package com.chemaxon.descriptors.fingerprints.maccs;

import com.chemaxon.descriptors.common.DescriptorComparator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

/** Stand-in for the library's MACCS key comparator. */
public final class MaccsComparator extends DescriptorComparator {

	MaccsComparator(final BinaryMetrics metric) {
		super(metric.ordinal());
	}
}
