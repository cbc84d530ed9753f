package com.chemaxon.descriptors.fingerprints.ecfp;

import chemaxon.descriptors.ECFP;
import chemaxon.descriptors.ECFPParameters;
import chemaxon.descriptors.MolecularDescriptor;

import com.chemaxon.descriptors.common.DescriptorGenerator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

/** Stand-in for the library's ECFP generator: makes {@link ECFP}s. */
public final class EcfpGenerator extends DescriptorGenerator {

	private final ECFPParameters m_params;

	EcfpGenerator(final ECFPParameters params) {
		m_params = params;
	}

	/** @return a comparator of these fingerprints by the metric */
	public EcfpComparator forBinaryMetrics(final BinaryMetrics metric) {
		return new EcfpComparator(metric);
	}

	@Override
	public MolecularDescriptor createDescriptor() {
		return new ECFP(m_params);
	}
}
