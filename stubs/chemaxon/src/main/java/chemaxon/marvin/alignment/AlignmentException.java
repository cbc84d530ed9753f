package chemaxon.marvin.alignment;

/** Stand-in for the library's exception thrown when molecules can't be aligned or compared in 3D. */
public class AlignmentException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message what went wrong */
	public AlignmentException(final String message) {
		super(message);
	}
}
