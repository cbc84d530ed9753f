package chemaxon.marvin.alignment;

/**
 * Stand-in for the library's alignment accuracy. The stand-in's rigid alignment has one accuracy,
 * so the mode is kept as plain state.
 */
public enum AlignmentAccuracyMode {
	/** Quick. */
	FAST,
	/** Default. */
	NORMAL,
	/** Thorough. */
	ACCURATE
}
