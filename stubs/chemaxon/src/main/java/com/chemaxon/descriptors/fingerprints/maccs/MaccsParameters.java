package com.chemaxon.descriptors.fingerprints.maccs;

/** Stand-in for the library's MACCS key parameters (there are none to set), made by their builder. */
public final class MaccsParameters {

	private MaccsParameters() {
	}

	/** @return the generator of MACCS keys */
	public MaccsGenerator getDescriptorGenerator() {
		return new MaccsGenerator();
	}

	/** Builds the parameters. */
	public static final class Builder {

		/** @return the parameters */
		public MaccsParameters build() {
			return new MaccsParameters();
		}
	}
}
