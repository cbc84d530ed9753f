package chemaxon.formats;

import java.io.IOException;

/**
 * Stand-in for the library's parse failure: text or bytes that can't be read as a structure.
 */
public class MolFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg what went wrong
	 * @param cause underlying failure or null
	 */
	public MolFormatException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
