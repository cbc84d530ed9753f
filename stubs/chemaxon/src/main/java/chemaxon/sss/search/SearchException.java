package chemaxon.sss.search;

/**
 * Stand-in for the library's search failure.
 */
public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg what went wrong
	 * @param cause underlying failure
	 */
	public SearchException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
