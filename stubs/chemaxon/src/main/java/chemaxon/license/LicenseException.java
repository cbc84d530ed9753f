package chemaxon.license;

/**
 * Stand-in for the library's unchecked licence failure, which the project's execute loops
 * rethrow. Nothing in this stand-in throws it yet.
 */
public class LicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
