package com.chemaxon.descriptors.fingerprints.cfp;

import com.chemaxon.descriptors.common.DescriptorComparator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

/** Stand-in for the library's chemical fingerprint comparator. */
public final class CfpComparator extends DescriptorComparator {

	CfpComparator(final BinaryMetrics metric) {
		super(metric.ordinal());
	}
}
