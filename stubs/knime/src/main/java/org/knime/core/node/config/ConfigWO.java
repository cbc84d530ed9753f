package org.knime.core.node.config;

/** Stand-in for KNIME's ConfigWO: write access to a tree of typed entries. */
public interface ConfigWO {

	String getKey();

	ConfigWO addConfig(String key);

	void addString(String key, String value);

	void addInt(String key, int value);

	void addLong(String key, long value);

	void addDouble(String key, double value);

	void addFloat(String key, float value);

	void addBoolean(String key, boolean value);

	void addStringArray(String key, String... values);

	void addIntArray(String key, int... values);
}
