package org.knime.core.node;

import org.knime.core.node.config.ConfigRO;

/** Stand-in for KNIME's ModelContentRO. */
public interface ModelContentRO extends ConfigRO {

	ModelContentRO getModelContent(String key) throws InvalidSettingsException;
}
