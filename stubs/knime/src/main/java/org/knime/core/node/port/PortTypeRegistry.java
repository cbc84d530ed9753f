package org.knime.core.node.port;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for KNIME's PortTypeRegistry: hands out one PortType per port object class and optionality. */
public final class PortTypeRegistry {

	private static final PortTypeRegistry INSTANCE = new PortTypeRegistry();

	private final Map<String, PortType> m_types = new ConcurrentHashMap<>();

	private PortTypeRegistry() {
	}

	public static PortTypeRegistry getInstance() {
		return INSTANCE;
	}

	public PortType getPortType(final Class<? extends PortObject> cl) {
		return getPortType(cl, false);
	}

	public PortType getPortType(final Class<? extends PortObject> cl, final boolean optional) {
		return m_types.computeIfAbsent(cl.getName() + optional, k -> new PortType(cl, optional));
	}
}
