package chemaxon.marvin.io;

/**
 * Stand-in for the library's record split failure: the input can't be divided into records.
 */
public class MRecordParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg what went wrong
	 * @param cause underlying failure or null
	 */
	public MRecordParseException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
