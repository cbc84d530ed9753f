package chemaxon.sss.search.options;

/**
 * Stand-in for the library's homology group translation option. The stand-in's search has no
 * homology groups, so the option is kept as plain state.
 */
public enum HomologyTranslationOption {
	/** Translate all homology groups. */
	ALL,
	/** Translate none. */
	NONE
}
