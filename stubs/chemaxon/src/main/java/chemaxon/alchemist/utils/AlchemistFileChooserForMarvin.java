package chemaxon.alchemist.utils;

/**
 * Stand-in for the library's structure file chooser: a plain Swing file chooser, without the
 * library's structure preview.
 */
public class AlchemistFileChooserForMarvin extends AlchemistFileChooser {

	private static final long serialVersionUID = 1L;

	/** A chooser. */
	public AlchemistFileChooserForMarvin() {
	}

	/**
	 * A chooser.
	 *
	 * @param flag a setting of the library's chooser that this plain chooser has no use for
	 */
	public AlchemistFileChooserForMarvin(final boolean flag) {
	}
}
