package com.chemaxon.descriptors.fingerprints.pf2d;

import chemaxon.descriptors.PFParameters;

/** Stand-in for the library's pharmacophore fingerprint parameters, made by their builder. */
public final class PfParameters {

	private final PFParameters m_params;

	private PfParameters(final PFParameters params) {
		m_params = params;
	}

	/** @return the generator of fingerprints of these parameters */
	public PfGenerator getDescriptorGenerator() {
		return new PfGenerator(m_params);
	}

	/** Builds the parameters (distances 1 to 10 unless configured). */
	public static final class Builder {

		private PFParameters m_params = new PFParameters();

		/**
		 * @param xml the XML configuration, see {@link PFParameters#PFParameters(String)}
		 * @return this builder
		 */
		public Builder xmlConfig(final String xml) {
			m_params = new PFParameters(xml);
			return this;
		}

		/** @return the parameters */
		public PfParameters build() {
			return new PfParameters(m_params);
		}
	}
}
