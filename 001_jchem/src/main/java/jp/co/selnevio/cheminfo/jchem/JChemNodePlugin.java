package jp.co.selnevio.cheminfo.jchem;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This is the main plugin class of the jp.co.selnevio.cheminfo.jchem plugin.
 */
public class JChemNodePlugin extends AbstractUIPlugin {

	// The shared instance.
	private static JChemNodePlugin plugin;

	/**
	 * The constructor.
	 */
	public JChemNodePlugin() {
		plugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return The shared instance
	 */
	public static JChemNodePlugin getDefault() {
		return plugin;
	}
}
