package com.chemaxon.descriptors.fingerprints.ecfp;

import chemaxon.descriptors.ECFPParameters;

/** Stand-in for the library's ECFP parameters, made by their builder. */
public final class EcfpParameters {

	private final ECFPParameters m_params;

	private EcfpParameters(final ECFPParameters params) {
		m_params = params;
	}

	/** @return the generator of fingerprints of these parameters */
	public EcfpGenerator getDescriptorGenerator() {
		return new EcfpGenerator(m_params);
	}

	/** Builds the parameters (ECFP4 of 1024 bits unless set). */
	public static final class Builder {

		private EcfpAtomTypizers m_typizer = EcfpAtomTypizers.ECFP;

		private int m_length = 1024;

		private int m_diameter = 4;

		/** @return this builder with the atom typing */
		public Builder atomTypizer(final EcfpAtomTypizers typizer) {
			m_typizer = typizer;
			return this;
		}

		/** @return this builder with the fingerprint length in bits */
		public Builder length(final int length) {
			m_length = length;
			return this;
		}

		/** @return this builder with the diameter of the atom neighbourhoods */
		public Builder diameter(final int diameter) {
			m_diameter = diameter;
			return this;
		}

		/** @return the parameters */
		public EcfpParameters build() {
			return new EcfpParameters(new ECFPParameters(m_length, m_diameter, m_typizer == EcfpAtomTypizers.FCFP));
		}
	}
}
