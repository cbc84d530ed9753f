package com.chemaxon.descriptors.fingerprints.pf2d;

import com.chemaxon.descriptors.common.DescriptorComparator;
import com.chemaxon.descriptors.metrics.FloatVectorMetrics;

/** Stand-in for the library's pharmacophore fingerprint comparator. */
public final class PfComparator extends DescriptorComparator {

	PfComparator(final FloatVectorMetrics metric) {
		super(metric.ordinal());
	}
}
