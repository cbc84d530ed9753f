package chemaxon.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Stand-in for the library's molecule property container: named values (SD fields, MRV
 * properties, table columns) in insertion order.
 */
public class MPropertyContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The values by name, in insertion order. */
	final LinkedHashMap<String, Object> m_map = new LinkedHashMap<>();

	/**
	 * @param key property name
	 * @return its value or null
	 */
	public Object get(final String key) {
		return m_map.get(key);
	}

	/** @return the property names, in insertion order */
	public String[] getKeys() {
		return m_map.keySet().toArray(new String[0]);
	}
}
