package chemaxon.checkers;

/**
 * Stand-in for the library's fix mode of a structure checker: fix what is found, ask first, or
 * leave it.
 */
public enum FixMode {
	/** Fix without asking. */
	FIX,
	/** Ask before fixing. */
	ASK,
	/** Do not fix. */
	NONE
}
