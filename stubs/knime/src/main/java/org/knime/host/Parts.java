package org.knime.host;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's view of the project's parts (the folders stubs/chemaxon, 002_marvin and 001_jchem, in this order):
 * reads each plugin.xml and META-INF/MANIFEST.MF, starts the bundle activators as OSGi would, and keeps what the
 * extension points register (nodes, preference pages and initializers, cell types, renderers, port types).
 */
public final class Parts {

	private static final NodeLogger LOGGER = NodeLogger.getLogger("Host");

	private static final String[] FOLDERS = {"stubs/chemaxon", "002_marvin", "001_jchem"};

	/** Node name to {category path, factory class}. */
	static final Map<String, String[]> NODES = new LinkedHashMap<>();

	/** Preference pages as {class, id, name, category}. */
	static final List<String[]> PAGES = new ArrayList<>();

	/** Cell class simple name to {cell class, factory class}. */
	static final Map<String, String[]> CELL_TYPES = new LinkedHashMap<>();

	/** Port object class to {object serializer, spec class, spec serializer}. */
	static final Map<String, String[]> PORT_TYPES = new LinkedHashMap<>();

	private static final Map<String, List<String>> INITIALIZERS = new LinkedHashMap<>();

	private static final Set<String> INITIALIZED = new HashSet<>();

	private static final List<Object[]> STARTED = new ArrayList<>();

	private Parts() {
	}

	/** Reads the parts under the root, starts their activators, then runs the preference initializers. */
	public static void start(final Path root) throws Exception {
		List<Object[]> bundles = new ArrayList<>();
		for (String f : FOLDERS) {
			Path dir = root.resolve(f);
			Path mf = dir.resolve("META-INF/MANIFEST.MF");
			String name = f;
			String activator = null;
			if (Files.exists(mf)) {
				try (InputStream in = Files.newInputStream(mf)) {
					java.util.jar.Attributes a = new Manifest(in).getMainAttributes();
					name = a.getValue("Bundle-SymbolicName").split(";")[0].trim();
					activator = a.getValue("Bundle-Activator");
				}
			}
			if (Files.exists(dir.resolve("plugin.xml"))) {
				readPluginXml(dir.resolve("plugin.xml"), name);
			}
			if (activator != null) {
				bundles.add(new Object[] {dir, name, activator.trim()});
			}
		}
		for (Object[] b : bundles) {
			activate((Path) b[0], (String) b[1], (String) b[2]);
		}
		for (String name : INITIALIZERS.keySet()) {
			initializePreferences(name);
		}
	}

	private static void readPluginXml(final Path file, final String bundle) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
				.getDocumentElement();
		for (Element ext : children(root, "extension")) {
			switch (ext.getAttribute("point")) {
			case "org.knime.workbench.repository.nodes":
				for (Element n : children(ext, "node")) {
					String cl = n.getAttribute("factory-class");
					NODES.put(cl.substring(cl.lastIndexOf('.') + 1).replaceFirst("NodeFactory$", ""), new String[] {n
							.getAttribute("category-path"), cl});
				}
				break;
			case "org.eclipse.ui.preferencePages":
				for (Element p : children(ext, "page")) {
					PAGES.add(new String[] {p.getAttribute("class"), p.getAttribute("id"), p.getAttribute("name"), p
							.getAttribute("category")});
				}
				break;
			case "org.eclipse.core.runtime.preferences":
				for (Element i : children(ext, "initializer")) {
					INITIALIZERS.computeIfAbsent(bundle, k -> new ArrayList<>()).add(i.getAttribute("class"));
				}
				break;
			case "org.knime.core.DataType":
				for (Element t : children(ext, "DataType")) {
					String cl = t.getAttribute("cellClass");
					CELL_TYPES.put(cl.substring(cl.lastIndexOf('.') + 1), new String[] {cl, t.getAttribute(
							"factoryClass")});
				}
				break;
			case "org.knime.core.DataValueRenderer":
				for (Element v : children(ext, "dataValue")) {
					for (Element r : children(v, "renderer")) {
						ExtensibleUtilityFactory.addRenderer(v.getAttribute("valueClass"), r.getAttribute(
								"rendererFactoryClass"), "true".equals(r.getAttribute("suggestAsDefault")));
					}
				}
				break;
			case "org.knime.core.PortType":
				for (Element p : children(ext, "portType")) {
					PORT_TYPES.put(p.getAttribute("objectClass"), new String[] {p.getAttribute("objectSerializer"), p
							.getAttribute("specClass"), p.getAttribute("specSerializer")});
				}
				break;
			default:
				break;
			}
		}
	}

	private static List<Element> children(final Element parent, final String tag) {
		List<Element> l = new ArrayList<>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(tag)) {
				l.add((Element) nl.item(i));
			}
		}
		return l;
	}

	/** Instantiates the activator and calls start with a bundle whose entry "/" is the part's folder. */
	private static void activate(final Path dir, final String name, final String activator) throws Exception {
		Class<?> cl;
		try {
			cl = Class.forName(activator);
		} catch (ClassNotFoundException | LinkageError e) {
			// A missing activator class only logs a warning and leaves the bundle unstarted, where
			// OSGi would fail the bundle's start with a BundleException.
			LOGGER.warn("Bundle " + name + ": activator " + activator + " is not on the class path; not started");
			return;
		}
		BundleContext[] context = new BundleContext[1];
		URL base = dir.toUri().toURL();
		// Only getEntry, getSymbolicName, getBundleContext, getState and getLocation are answered;
		// every other Bundle method gets null, false or 0, unlike an OSGi framework. getState
		// reports ACTIVE even while the activator's start is still running, where OSGi reports
		// STARTING.
		Bundle bundle = proxy(Bundle.class, (m, a) -> {
			switch (m) {
			case "getEntry":
				return entry(base, dir, (String) a[0]);
			case "getSymbolicName":
				return name;
			case "getBundleContext":
				return context[0];
			case "getState":
				return Bundle.ACTIVE;
			case "getLocation":
				return base.toString();
			default:
				return null;
			}
		});
		// This context answers only getBundle and getProperty, the latter from Java system
		// properties alone; service registration and lookup calls get null instead of what an OSGi
		// framework returns.
		context[0] = proxy(BundleContext.class, (m, a) -> m.equals("getBundle") ? bundle : m.equals("getProperty")
				? System.getProperty((String) a[0]) : null);
		Object instance = cl.getDeclaredConstructor().newInstance();
		try {
			if (instance instanceof BundleActivator) {
				((BundleActivator) instance).start(context[0]);
			} else {
				// Unlike OSGi, which requires the activator to implement BundleActivator, any
				// class with a public start(BundleContext) method is accepted here.
				cl.getMethod("start", BundleContext.class).invoke(instance, context[0]);
			}
			STARTED.add(0, new Object[] {instance, context[0]});
		} catch (Exception | LinkageError e) {
			// A failing start is only logged and the remaining bundles still start, whereas OSGi
			// throws a BundleException from the bundle's start.
			LOGGER.error("Bundle " + name + ": activator " + activator + " failed to start: " + e);
		}
	}

	private static URL entry(final URL base, final Path dir, final String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		try {
			return p.isEmpty() || Files.exists(dir.resolve(p)) ? new URL(base, p) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** A proxy answering the named methods through the handler, others with null, false or 0. */
	private static <T> T proxy(final Class<T> type, final java.util.function.BiFunction<String, Object[], Object> h) {
		return type.cast(Proxy.newProxyInstance(Parts.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			switch (m.getName()) {
			case "toString":
				return type.getSimpleName() + "@host";
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			default:
				Object r = h.apply(m.getName(), a);
				Class<?> rt = m.getReturnType();
				if (r == null && rt.isPrimitive() && rt != void.class) {
					return rt == boolean.class ? (Object) false : rt == long.class ? (Object) 0L : (Object) 0;
				}
				return r;
			}
		}));
	}

	/** Runs the preference initializers a bundle registers, once (the preference store asks on first use). */
	public static synchronized void initializePreferences(final String bundle) {
		if (!INITIALIZED.add(bundle)) {
			return;
		}
		for (String c : INITIALIZERS.getOrDefault(bundle, List.of())) {
			try {
				((AbstractPreferenceInitializer) Class.forName(c).getDeclaredConstructor().newInstance())
						.initializeDefaultPreferences();
			} catch (Exception | LinkageError e) {
				LOGGER.error("Preference initializer " + c + " failed: " + e);
			}
		}
	}

	/** Stops the started activators in reverse order (preference stores are saved then). */
	static void stop() {
		for (Object[] s : STARTED) {
			try {
				((BundleActivator) s[0]).stop((BundleContext) s[1]);
			} catch (Exception e) {
				LOGGER.warn("Stopping " + s[0].getClass().getName() + " failed: " + e);
			}
		}
	}
}
