package chemaxon.reaction;

/**
 * Stand-in for the library's reaction failure: a reaction that can't be turned into a transform,
 * reactants that don't fit it, or a reaction rule that can't be evaluated.
 */
public class ReactionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public ReactionException(final String msg) {
		super(msg);
	}
}
