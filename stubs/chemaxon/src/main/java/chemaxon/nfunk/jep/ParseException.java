package chemaxon.nfunk.jep;

/**
 * Stand-in for the library's expression parse failure: a Chemical Terms expression that can't be
 * read (syntax, unknown function) or evaluated.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public ParseException(final String msg) {
		super(msg);
	}
}
