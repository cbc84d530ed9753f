package org.knime.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.core.data.renderer.DataValueRendererFactory;
import org.knime.core.node.NodeLogger;

/**
 * Stand-in for KNIME's ExtensibleUtilityFactory: a value's utility with a name and the renderer factories that
 * plug-ins register for the value (plugin.xml {@code org.knime.core.DataValueRenderer}, filled in by the host
 * through {@link #addRenderer}).
 */
public abstract class ExtensibleUtilityFactory extends DataValue.UtilityFactory {

	private static final Map<String, List<String>> RENDERERS = new ConcurrentHashMap<>();

	private static final Map<String, String> DEFAULTS = new ConcurrentHashMap<>();

	protected final NodeLogger m_logger = NodeLogger.getLogger(getClass());

	private final Class<? extends DataValue> m_valueClass;

	protected ExtensibleUtilityFactory(final Class<? extends DataValue> valueClass) {
		m_valueClass = valueClass;
	}

	public abstract String getName();

	public abstract String getGroupName();

	/** Registers a renderer factory class for a value class (by names, loaded when asked for). */
	public static void addRenderer(final String valueClass, final String factoryClass, final boolean isDefault) {
		RENDERERS.computeIfAbsent(valueClass, k -> new ArrayList<>()).add(factoryClass);
		if (isDefault) {
			DEFAULTS.put(valueClass, factoryClass);
		}
	}

	public Collection<DataValueRendererFactory> getAvailableRenderers() {
		List<DataValueRendererFactory> r = new ArrayList<>();
		for (String c : RENDERERS.getOrDefault(m_valueClass.getName(), List.of())) {
			try {
				r.add((DataValueRendererFactory) Class.forName(c, true, m_valueClass.getClassLoader())
						.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError e) {
				m_logger.warn("Renderer factory " + c + " could not be created: " + e);
			}
		}
		return r;
	}

	/** The factory marked suggestAsDefault, else the first one, else null. */
	public DataValueRendererFactory getDefaultRenderer() {
		String d = DEFAULTS.get(m_valueClass.getName());
		for (DataValueRendererFactory f : getAvailableRenderers()) {
			if (d == null || f.getClass().getName().equals(d)) {
				return f;
			}
		}
		return null;
	}
}
