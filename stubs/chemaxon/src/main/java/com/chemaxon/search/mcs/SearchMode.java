package com.chemaxon.search.mcs;

/**
 * Stand-in for the library's MCS search mode. The stand-in's search is always exhaustive (CDK's
 * clique search), so both modes give the same result.
 */
public enum SearchMode {
	/** Quick search. */
	FAST,
	/** Thorough search. */
	NORMAL
}
