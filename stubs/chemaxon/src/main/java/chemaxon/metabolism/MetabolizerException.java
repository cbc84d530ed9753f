package chemaxon.metabolism;

/**
 * Stand-in for the library's metabolite prediction failure: a library, condition or substrate
 * that can't be used, or a cancelled enumeration.
 */
public class MetabolizerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public MetabolizerException(final String msg) {
		super(msg);
	}
}
