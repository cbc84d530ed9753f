package chemaxon.marvin.common;

import chemaxon.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the library's user settings of the sketcher/viewer beans: key/value pairs kept in
 * a properties file in the per-user settings directory.
 */
public class UserSettings {

	private final Properties m_props = new Properties();

	/** Settings as last saved by this user (empty if never saved). */
	public UserSettings() {
		final File f = file();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				m_props.load(in);
			} catch (final IOException e) {
				// unreadable settings: start empty
			}
		}
	}

	/**
	 * Settings read from a properties stream.
	 *
	 * @param in properties text
	 * @throws IOException if the stream can't be read
	 */
	public UserSettings(final InputStream in) throws IOException {
		m_props.load(in);
	}

	/** @return a copy of all key/value pairs */
	public Map<String, String> getPropertyMap() {
		final Map<String, String> map = new LinkedHashMap<>();
		for (final String key : m_props.stringPropertyNames()) {
			map.put(key, m_props.getProperty(key));
		}
		return map;
	}

	/**
	 * @param key setting name
	 * @param value setting value
	 */
	public void setProperty(final String key, final String value) {
		m_props.setProperty(key, value);
	}

	/**
	 * Writes the settings to the per-user settings file.
	 *
	 * @param comment header comment
	 * @throws IOException if the file can't be written
	 */
	public void save(final String comment) throws IOException {
		final File f = file();
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			m_props.store(out, comment);
		}
	}

	private static File file() {
		return new File(DotfileUtil.getDotDir(), "user.properties");
	}
}
