package chemaxon.marvin.plugin;

/**
 * Stand-in for the library's checked calculator plug-in failure: a molecule the plug-in can't
 * take, or settings it can't use.
 */
public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public PluginException(final String msg) {
		super(msg);
	}
}
