package jp.co.selnevio.cheminfo.marvin;

import chemaxon.license.LicenseHandler;

import java.net.URL;

import jp.co.selnevio.cheminfo.jchemlib.JChemLibNodePlugin;
import jp.co.selnevio.cheminfo.marvin.marvinsketch.MarvinSketchNodeModel;
import jp.co.selnevio.cheminfo.marvin.marvinview.MarvinViewNodeView;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This is the main plugin class of the jp.co.selnevio.cheminfo.marvin plugin.
 */
public class MarvinNodePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "jp.co.selnevio.cheminfo.marvin";

	// The shared instance.
	private static MarvinNodePlugin plugin;
    
    /**
     * The constructor.
     */
    public MarvinNodePlugin() {
        // The instance is set on construction so that getDefault() already works inside start(),
        // which reads the preference store through it.
        plugin = this;
    }

    /**
     * This method is called upon plug-in activation
     * 
     * @param context The bundle context
     * 
     * @throws Exception
     *             If an error occurs
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);

        //Set chemaxon license environment
        LicenseHandler.getInstance().setGlobalLicenseEnvironment(
                "KNIMELicenseEnvironment");
        
        // The library directory comes from the JChemLib plugin bundle, not this one. Resolving
        // turns the bundle entry URL into one whose path is a local directory.
        final URL pluginUrl = JChemLibNodePlugin.getDefault().getBundle().getEntry("/"); 
        final String pluginDir = FileLocator.resolve(pluginUrl).getPath();
        
        //Extract native libraries (jacob, registry)
        NativeLibraryInstaller.INSTANCE.setPluginDir(pluginDir);
        // install() only logs failures, so activation goes on without the native libraries.
        NativeLibraryInstaller.INSTANCE.install();
        
        final IPreferenceStore store = getDefault().getPreferenceStore();
        //For changing default properties
        final String alkePathPrefix = "jp.co.selnevio.cheminfo.marvin";

        // Keeps the static defaults in step with later preference edits. Changes to other keys are
        // ignored.
        store.addPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                if (event.getProperty().equals(
                        alkePathPrefix + ".marvinsketch_default_type")) {
                    MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE = 
                            store.getString(alkePathPrefix 
                                    + ".marvinsketch_default_type");
                }
                
                if (event.getProperty().equals(
                        alkePathPrefix + ".marvinview_layout")) {
                    MarvinViewNodeView.DEFAULT_LAYOUT = 
                        store.getInt(alkePathPrefix 
                                    + ".marvinview_layout");
                }
            }
        });
        
        // These are the initial values. The listener only fires for changes made after this point.
        MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE = 
            store.getString(alkePathPrefix 
                    + ".marvinsketch_default_type");
        MarvinViewNodeView.DEFAULT_LAYOUT = 
            store.getInt(alkePathPrefix 
                    + ".marvinview_layout");
    }

    /**
     * This method is called when the plug-in is stopped
     * 
     * @param context The bundle context
     * 
     * @throws Exception
     *             If an error occurs
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        // After stop, getDefault() returns null.
        plugin = null;
    }

    /**
     * Returns the shared instance.
     * 
     * @return The shared instance
     */
    public static MarvinNodePlugin getDefault() {
        return plugin;
    }
}
