package com.chemaxon.alchemist.configbuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the library's configuration handler: reads and writes a configuration builder's
 * items.
 */
public interface ConfigurationHandler {

	/**
	 * @param items the items, in order
	 * @param out where the configuration is written
	 */
	void writeConfiguration(List<Item> items, OutputStream out);

	/**
	 * @param in a configuration
	 * @return its items, in order
	 * @throws IllegalArgumentException if the configuration is not valid
	 */
	List<Item> readConfiguration(InputStream in);
}
