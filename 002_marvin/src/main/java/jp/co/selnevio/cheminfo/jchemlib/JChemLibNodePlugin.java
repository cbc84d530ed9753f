package jp.co.selnevio.cheminfo.jchemlib;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This is the main plugin class of the jp.co.selnevio.cheminfo.jchemlib plugin,
 * the bundle that carries the JChem library.
 */
public class JChemLibNodePlugin extends AbstractUIPlugin {

	// The shared instance.
	private static JChemLibNodePlugin plugin;

	/**
	 * The constructor.
	 */
	public JChemLibNodePlugin() {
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
	public static JChemLibNodePlugin getDefault() {
		return plugin;
	}
}
