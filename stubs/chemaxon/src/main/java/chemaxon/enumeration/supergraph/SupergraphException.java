package chemaxon.enumeration.supergraph;

/**
 * Stand-in for the library's failure to build the supergraph of a Markush structure. The stand-in
 * shows hits without Markush reduction, so nothing throws it; callers catch it.
 */
public class SupergraphException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public SupergraphException(final String msg) {
		super(msg);
	}
}
