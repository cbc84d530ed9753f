package chemaxon.descriptors;

/** Stand-in for the library's exception thrown when a descriptor can't be generated for a molecule. */
public class MDGeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message what went wrong */
	public MDGeneratorException(final String message) {
		super(message);
	}
}
