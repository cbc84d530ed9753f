package chemaxon.sss.search.options;

/**
 * Stand-in for the library's option whether a search stops at a structure it can't read: YES
 * stops with the error, NO and DEFAULT skip the structure.
 */
public enum HaltOnErrorOption {
	/** Stop at the first unreadable structure. */
	YES,
	/** Skip unreadable structures. */
	NO,
	/** The default: skip unreadable structures. */
	DEFAULT
}
