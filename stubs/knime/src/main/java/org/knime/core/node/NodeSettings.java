package org.knime.core.node;

import java.io.IOException;
import java.io.InputStream;

import org.knime.core.node.config.Config;

/** Stand-in for KNIME's NodeSettings: the config a node's settings are kept in. */
public class NodeSettings extends Config implements NodeSettingsRO, NodeSettingsWO {

	public NodeSettings(final String key) {
		super(key);
	}

	@Override
	protected Config getInstance(final String key) {
		return new NodeSettings(key);
	}

	@Override
	public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
		return (NodeSettings) getConfig(key);
	}

	@Override
	public NodeSettings addNodeSettings(final String key) {
		return (NodeSettings) addConfig(key);
	}

	public static NodeSettings loadFromXML(final InputStream in) throws IOException {
		return loadFromXML(in, NodeSettings::new);
	}
}
