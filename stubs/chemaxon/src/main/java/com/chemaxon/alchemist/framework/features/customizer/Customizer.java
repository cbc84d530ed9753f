package com.chemaxon.alchemist.framework.features.customizer;

import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the library's customizer: the application's texts, read from a properties stream
 * (none if the stream is null or unreadable) and kept as plain state.
 */
public class Customizer implements Feature {

	private final Properties m_props = new Properties();

	/**
	 * @param app the application
	 * @param in the properties, or null
	 */
	public Customizer(final Application app, final InputStream in) {
		try {
			if (in != null) {
				m_props.load(in);
			}
		} catch (final IOException e) {
			m_props.clear();
		}
	}
}
