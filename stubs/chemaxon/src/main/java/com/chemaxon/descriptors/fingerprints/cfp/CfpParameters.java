package com.chemaxon.descriptors.fingerprints.cfp;

import chemaxon.descriptors.CFParameters;

/** Stand-in for the library's chemical fingerprint parameters, made by their builder. */
public final class CfpParameters {

	private final CFParameters m_params;

	private CfpParameters(final CFParameters params) {
		m_params = params;
	}

	/** @return the generator of fingerprints of these parameters */
	public CfpGenerator getDescriptorGenerator() {
		return new CfpGenerator(m_params);
	}

	/** Builds the parameters. */
	public static final class Builder {

		private final CFParameters m_params = new CFParameters();

		/** @return this builder with the fingerprint length in bits */
		public Builder length(final int length) {
			m_params.setLength(length);
			return this;
		}

		/** @return this builder with the largest number of bonds of a path */
		public Builder bondCount(final int bondCount) {
			m_params.setBondCount(bondCount);
			return this;
		}

		/** @return this builder with the number of bits set per path */
		public Builder bitsPerPattern(final int bits) {
			m_params.setBitCount(bits);
			return this;
		}

		/** @return the parameters */
		public CfpParameters build() {
			return new CfpParameters(m_params);
		}
	}
}
