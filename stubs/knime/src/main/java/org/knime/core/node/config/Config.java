package org.knime.core.node.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.knime.core.node.InvalidSettingsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for KNIME's Config: an ordered map of typed entries (String, int, long, double, float, boolean) and nested
 * configs. Arrays are nested configs with an {@code array-size} entry and entries 0..n-1, as KNIME writes them.
 * The XML form follows KNIME's ({@code <config key>} with {@code <entry key type value>} children). Typed getters
 * also accept an entry stored as text that parses to the type (the host adds unknown keys as text).
 */
public abstract class Config implements ConfigRO, ConfigWO {

	private static final Object NULL = new Object();

	private static final String SIZE = "array-size";

	private final String m_key;

	private final Map<String, Object> m_entries = new LinkedHashMap<>();

	protected Config(final String key) {
		m_key = key;
	}

	/** A new empty config of the same kind. */
	protected abstract Config getInstance(String key);

	@Override
	public String getKey() {
		return m_key;
	}

	@Override
	public boolean containsKey(final String key) {
		return m_entries.containsKey(key);
	}

	@Override
	public int getChildCount() {
		return m_entries.size();
	}

	@Override
	public Set<String> keySet() {
		return Collections.unmodifiableSet(m_entries.keySet());
	}

	@Override
	public Iterator<String> iterator() {
		return keySet().iterator();
	}

	private Object entry(final String key) throws InvalidSettingsException {
		Object v = m_entries.get(key);
		if (v == null) {
			throw new InvalidSettingsException("Config for key \"" + key + "\" not found.");
		}
		return v;
	}

	private <T> T get(final String key, final Class<T> type, final Function<String, T> parse)
			throws InvalidSettingsException {
		Object v = entry(key);
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		try {
			if (v instanceof String) {
				return parse.apply((String) v);
			}
		} catch (IllegalArgumentException e) {
			// reported below
		}
		throw new InvalidSettingsException("Type mismatch for key \"" + key + "\": " + type.getSimpleName()
				+ " expected, found " + (v instanceof Config ? "config" : v == NULL ? "null" : v));
	}

	private static boolean parseBoolean(final String s) {
		if (!s.equals("true") && !s.equals("false")) {
			throw new IllegalArgumentException(s);
		}
		return s.equals("true");
	}

	@Override
	public Config getConfig(final String key) throws InvalidSettingsException {
		return get(key, Config.class, s -> {
			throw new IllegalArgumentException(s);
		});
	}

	@Override
	public String getString(final String key) throws InvalidSettingsException {
		Object v = entry(key);
		if (v == NULL) {
			return null;
		}
		return get(key, String.class, s -> s);
	}

	@Override
	public int getInt(final String key) throws InvalidSettingsException {
		return get(key, Integer.class, Integer::valueOf);
	}

	@Override
	public long getLong(final String key) throws InvalidSettingsException {
		return get(key, Long.class, Long::valueOf);
	}

	@Override
	public double getDouble(final String key) throws InvalidSettingsException {
		return get(key, Double.class, Double::valueOf);
	}

	@Override
	public float getFloat(final String key) throws InvalidSettingsException {
		return get(key, Float.class, Float::valueOf);
	}

	@Override
	public boolean getBoolean(final String key) throws InvalidSettingsException {
		return get(key, Boolean.class, Config::parseBoolean);
	}

	@Override
	public String[] getStringArray(final String key) throws InvalidSettingsException {
		Config c = getConfig(key);
		int n = c.getInt(SIZE);
		if (n < 0) {
			return null;
		}
		String[] r = new String[n];
		for (int i = 0; i < n; i++) {
			r[i] = c.getString(Integer.toString(i));
		}
		return r;
	}

	@Override
	public int[] getIntArray(final String key) throws InvalidSettingsException {
		Config c = getConfig(key);
		int n = c.getInt(SIZE);
		if (n < 0) {
			return null;
		}
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = c.getInt(Integer.toString(i));
		}
		return r;
	}

	@Override
	public String getString(final String key, final String def) {
		try {
			return getString(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public int getInt(final String key, final int def) {
		try {
			return getInt(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public long getLong(final String key, final long def) {
		try {
			return getLong(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public double getDouble(final String key, final double def) {
		try {
			return getDouble(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public boolean getBoolean(final String key, final boolean def) {
		try {
			return getBoolean(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public String[] getStringArray(final String key, final String... def) {
		try {
			return getStringArray(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public int[] getIntArray(final String key, final int... def) {
		try {
			return getIntArray(key);
		} catch (InvalidSettingsException e) {
			return def;
		}
	}

	@Override
	public Config addConfig(final String key) {
		Config c = getInstance(key);
		m_entries.put(key, c);
		return c;
	}

	@Override
	public void addString(final String key, final String value) {
		m_entries.put(key, value == null ? NULL : value);
	}

	@Override
	public void addInt(final String key, final int value) {
		m_entries.put(key, value);
	}

	@Override
	public void addLong(final String key, final long value) {
		m_entries.put(key, value);
	}

	@Override
	public void addDouble(final String key, final double value) {
		m_entries.put(key, value);
	}

	@Override
	public void addFloat(final String key, final float value) {
		m_entries.put(key, value);
	}

	@Override
	public void addBoolean(final String key, final boolean value) {
		m_entries.put(key, value);
	}

	@Override
	public void addStringArray(final String key, final String... values) {
		Config c = addConfig(key);
		c.addInt(SIZE, values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			c.addString(Integer.toString(i), values[i]);
		}
	}

	@Override
	public void addIntArray(final String key, final int... values) {
		Config c = addConfig(key);
		c.addInt(SIZE, values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			c.addInt(Integer.toString(i), values[i]);
		}
	}

	/** Copies all entries of the other config into this one (host use). */
	public void copyFrom(final Config other) {
		for (Map.Entry<String, Object> e : other.m_entries.entrySet()) {
			if (e.getValue() instanceof Config) {
				addConfig(e.getKey()).copyFrom((Config) e.getValue());
			} else {
				m_entries.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Sets the entry at a path of keys joined by '/' from text, parsed as the type of the entry it replaces; an
	 * unknown key is added as text, with the configs on its path (host use).
	 */
	public void setFromString(final String path, final String value) throws InvalidSettingsException {
		int slash = path.indexOf('/');
		if (slash >= 0) {
			String k = path.substring(0, slash);
			Config c = m_entries.get(k) instanceof Config ? (Config) m_entries.get(k) : addConfig(k);
			c.setFromString(path.substring(slash + 1), value);
			return;
		}
		Object old = m_entries.get(path);
		try {
			if (old instanceof Config) {
				throw new InvalidSettingsException("\"" + path + "\" is a config, not a value");
			} else if (old instanceof Integer) {
				addInt(path, Integer.parseInt(value));
			} else if (old instanceof Long) {
				addLong(path, Long.parseLong(value));
			} else if (old instanceof Double) {
				addDouble(path, Double.parseDouble(value));
			} else if (old instanceof Float) {
				addFloat(path, Float.parseFloat(value));
			} else if (old instanceof Boolean) {
				addBoolean(path, parseBoolean(value));
			} else {
				addString(path, value);
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException("Value \"" + value + "\" does not fit the " + old.getClass()
					.getSimpleName() + " entry \"" + m_key + "/" + path + "\"");
		}
	}

	/** The entries as lines "a/b/c=value", text escaped (\\n, \\t, \\r, \\\\; a null string is \N). */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		lines("", b);
		return b.toString();
	}

	private void lines(final String prefix, final StringBuilder b) {
		for (Map.Entry<String, Object> e : m_entries.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Config) {
				((Config) v).lines(prefix + e.getKey() + "/", b);
			} else {
				b.append(prefix).append(e.getKey()).append('=').append(v == NULL ? "\\N" : escape(v.toString()))
						.append('\n');
			}
		}
	}

	/** Escapes backslash, newline, carriage return and tab. */
	public static String escape(final String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/** Undoes {@link #escape(String)}; "\N" alone stands for null. */
	public static String unescape(final String s) {
		if (s.equals("\\N")) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
			}
			b.append(c);
		}
		return b.toString();
	}

	@Override
	public void saveToXML(final OutputStream out) throws IOException {
		try (out) {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The root element gets only its key attribute. KNIME also puts XML namespace and
			// schema attributes on the root config of its settings files; this stub leaves them
			// out.
			d.appendChild(toXML(d));
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(d), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Unable to write settings: " + e.getMessage(), e);
		}
	}

	private Element toXML(final Document d) {
		Element el = d.createElement("config");
		el.setAttribute("key", m_key);
		for (Map.Entry<String, Object> e : m_entries.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Config) {
				el.appendChild(((Config) v).toXML(d));
				continue;
			}
			Element en = d.createElement("entry");
			en.setAttribute("key", e.getKey());
			en.setAttribute("type", "x" + (v == NULL ? "string" : v.getClass().getSimpleName().toLowerCase()
					.replace("integer", "int")));
			if (v == NULL) {
				en.setAttribute("isnull", "true");
			}
			en.setAttribute("value", v == NULL ? "" : v.toString());
			el.appendChild(en);
		}
		return el;
	}

	/** Reads a config written by {@link #saveToXML}, made by the given constructor. */
	protected static <C extends Config> C loadFromXML(final InputStream in, final Function<String, C> create)
			throws IOException {
		try (in) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			C c = create.apply(root.getAttribute("key"));
			((Config) c).fromXML(root);
			return c;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unable to read settings: " + e.getMessage(), e);
		}
	}

	private void fromXML(final Element el) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String key = e.getAttribute("key");
			if (e.getTagName().equals("config")) {
				addConfig(key).fromXML(e);
				continue;
			}
			String v = e.getAttribute("value");
			switch (e.getAttribute("type")) {
			case "xint":
				addInt(key, Integer.parseInt(v));
				break;
			case "xlong":
				addLong(key, Long.parseLong(v));
				break;
			case "xdouble":
				addDouble(key, Double.parseDouble(v));
				break;
			case "xfloat":
				addFloat(key, Float.parseFloat(v));
				break;
			case "xboolean":
				addBoolean(key, Boolean.parseBoolean(v));
				break;
			default:
				// In KNIME, entry types such as xchar, xshort and xbyte keep their own type. This
				// stub reads every entry of those types as plain text.
				addString(key, "true".equals(e.getAttribute("isnull")) ? null : v);
			}
		}
	}
}
