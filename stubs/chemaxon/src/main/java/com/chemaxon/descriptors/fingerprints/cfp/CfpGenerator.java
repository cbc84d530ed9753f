package com.chemaxon.descriptors.fingerprints.cfp;

import chemaxon.descriptors.CFParameters;
import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.descriptors.MolecularDescriptor;

import com.chemaxon.descriptors.common.DescriptorGenerator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

/** Stand-in for the library's chemical fingerprint generator: makes {@link ChemicalFingerprint}s. */
public final class CfpGenerator extends DescriptorGenerator {

	private final CFParameters m_params;

	CfpGenerator(final CFParameters params) {
		m_params = params;
	}

	/** @return a comparator of these fingerprints by the metric */
	public CfpComparator forBinaryMetrics(final BinaryMetrics metric) {
		return new CfpComparator(metric);
	}

	@Override
	public MolecularDescriptor createDescriptor() {
		return new ChemicalFingerprint(m_params);
	}
}
