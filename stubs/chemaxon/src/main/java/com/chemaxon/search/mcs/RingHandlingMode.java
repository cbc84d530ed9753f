package com.chemaxon.search.mcs;

/**
 * Stand-in for the library's ring handling of the MCS search: ring bonds may match chain bonds
 * (IGNORE), ring bonds match ring bonds only (MATCH_RING_BONDS), or in addition rings are kept
 * whole in the result (KEEP_RINGS).
 */
public enum RingHandlingMode {
	/** Ring and chain bonds match each other. */
	IGNORE,
	/** Ring bonds match ring bonds only. */
	MATCH_RING_BONDS,
	/** Ring bonds match ring bonds only and partly matched rings are dropped from the result. */
	KEEP_RINGS
}
