package org.knime.core.node;

import java.io.IOException;
import java.io.InputStream;

import org.knime.core.node.config.Config;

/** Stand-in for KNIME's ModelContent: a config holding model data, e.g. of a port object. */
public class ModelContent extends Config implements ModelContentRO, ModelContentWO {

	public ModelContent(final String key) {
		super(key);
	}

	@Override
	protected Config getInstance(final String key) {
		return new ModelContent(key);
	}

	@Override
	public ModelContent getModelContent(final String key) throws InvalidSettingsException {
		return (ModelContent) getConfig(key);
	}

	@Override
	public ModelContent addModelContent(final String key) {
		return (ModelContent) addConfig(key);
	}

	public static ModelContent loadFromXML(final InputStream in) throws IOException {
		return loadFromXML(in, ModelContent::new);
	}
}
