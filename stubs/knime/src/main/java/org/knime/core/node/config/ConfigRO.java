package org.knime.core.node.config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's ConfigRO: read access to a tree of typed entries. */
public interface ConfigRO extends Iterable<String> {

	String getKey();

	boolean containsKey(String key);

	int getChildCount();

	Set<String> keySet();

	ConfigRO getConfig(String key) throws InvalidSettingsException;

	String getString(String key) throws InvalidSettingsException;

	String getString(String key, String def);

	int getInt(String key) throws InvalidSettingsException;

	int getInt(String key, int def);

	long getLong(String key) throws InvalidSettingsException;

	long getLong(String key, long def);

	double getDouble(String key) throws InvalidSettingsException;

	double getDouble(String key, double def);

	float getFloat(String key) throws InvalidSettingsException;

	boolean getBoolean(String key) throws InvalidSettingsException;

	boolean getBoolean(String key, boolean def);

	String[] getStringArray(String key) throws InvalidSettingsException;

	String[] getStringArray(String key, String... def);

	int[] getIntArray(String key) throws InvalidSettingsException;

	int[] getIntArray(String key, int... def);

	void saveToXML(OutputStream out) throws IOException;
}
