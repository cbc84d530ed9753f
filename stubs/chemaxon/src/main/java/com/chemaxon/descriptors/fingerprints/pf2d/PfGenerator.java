package com.chemaxon.descriptors.fingerprints.pf2d;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.descriptors.PFParameters;
import chemaxon.descriptors.PharmacophoreFingerprint;

import com.chemaxon.descriptors.common.DescriptorGenerator;
import com.chemaxon.descriptors.metrics.FloatVectorMetrics;

/** Stand-in for the library's pharmacophore fingerprint generator: makes {@link PharmacophoreFingerprint}s. */
public final class PfGenerator extends DescriptorGenerator {

	private final PFParameters m_params;

	PfGenerator(final PFParameters params) {
		m_params = params;
	}

	/** @return a comparator of these fingerprints by the metric */
	public PfComparator forFloatMetrics(final FloatVectorMetrics metric) {
		return new PfComparator(metric);
	}

	@Override
	public MolecularDescriptor createDescriptor() {
		return new PharmacophoreFingerprint(m_params);
	}
}
