package chemaxon.marvin.io;

import java.io.IOException;

/**
 * Stand-in for the library's export failure: a structure that can't be written in the asked
 * format (or a format this stand-in can't write).
 */
public class MolExportException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg what went wrong
	 * @param cause underlying failure or null
	 */
	public MolExportException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
