package chemaxon.descriptors;

/** Stand-in for the library's exception thrown when two fingerprints can't be compared. */
public class SimilarityException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message what went wrong */
	public SimilarityException(final String message) {
		super(message);
	}
}
