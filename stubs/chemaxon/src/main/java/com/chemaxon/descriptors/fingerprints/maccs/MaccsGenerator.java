package com.chemaxon.descriptors.fingerprints.maccs;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.struc.Molecule;

import com.chemaxon.descriptors.common.DescriptorGenerator;
import com.chemaxon.descriptors.metrics.BinaryMetrics;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.MACCSFingerprinter;

/** Stand-in for the library's MACCS key generator: the 166 keys from CDK's {@link MACCSFingerprinter}. */
public final class MaccsGenerator extends DescriptorGenerator {

	MaccsGenerator() {
	}

	/** @return a comparator of MACCS keys by the metric */
	public MaccsComparator forBinaryMetrics(final BinaryMetrics metric) {
		return new MaccsComparator(metric);
	}

	@Override
	public MolecularDescriptor createDescriptor() {
		return new MolecularDescriptor(166) {

			@Override
			public void generate(final Molecule mol) throws MDGeneratorException {
				m_bits.clear();
				try {
					m_bits.or(new MACCSFingerprinter().getBitFingerprint(prepare(mol)).asBitSet());
				} catch (final CDKException e) {
					throw new MDGeneratorException(e.getMessage());
				}
			}
		};
	}
}
