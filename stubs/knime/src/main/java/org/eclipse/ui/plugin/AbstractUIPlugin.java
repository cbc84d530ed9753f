package org.eclipse.ui.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for Eclipse's AbstractUIPlugin: a bundle activator with a JFace preference store kept in
 * ~/.knime-stub/&lt;symbolic name&gt;.prefs. As in Eclipse, the bundle's preference initializers run when the
 * store is first asked for (the host knows them from plugin.xml); the store is saved when the bundle stops.
 */
public abstract class AbstractUIPlugin implements BundleActivator {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(AbstractUIPlugin.class);

	private Bundle m_bundle;

	private PreferenceStore m_store;

	@Override
	public void start(final BundleContext context) throws Exception {
		m_bundle = context.getBundle();
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		if (m_store != null && m_store.needsSaving()) {
			m_store.save();
		}
	}

	public final Bundle getBundle() {
		return m_bundle;
	}

	public IPreferenceStore getPreferenceStore() {
		if (m_store == null) {
			if (m_bundle == null) {
				m_store = new PreferenceStore();
			} else {
				Path file = Paths.get(System.getProperty("user.home"), ".knime-stub", m_bundle.getSymbolicName()
						+ ".prefs");
				m_store = new PreferenceStore(file.toString());
				try {
					Files.createDirectories(file.getParent());
					if (Files.exists(file)) {
						m_store.load();
					}
				} catch (IOException e) {
					LOGGER.warn("Preferences of " + m_bundle.getSymbolicName() + " not readable: " + e.getMessage());
				}
				org.knime.host.Parts.initializePreferences(m_bundle.getSymbolicName());
			}
		}
		return m_store;
	}
}
