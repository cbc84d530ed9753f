package org.knime.core.node.property.hilite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.knime.core.data.RowKey;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/** Stand-in for KNIME's DefaultHiLiteMapper: a map from key to key set, savable to a config. */
public final class DefaultHiLiteMapper implements HiLiteMapper {

	private final Map<RowKey, Set<RowKey>> m_map;

	public DefaultHiLiteMapper(final Map<RowKey, Set<RowKey>> map) {
		m_map = map;
	}

	@Override
	public Set<RowKey> getKeys(final RowKey key) {
		return m_map.getOrDefault(key, Collections.emptySet());
	}

	@Override
	public Set<RowKey> keySet() {
		return Collections.unmodifiableSet(m_map.keySet());
	}

	/** Saves one sub-config per key, with the key and its mapped keys. */
	public void save(final ConfigWO config) {
		int i = 0;
		for (Map.Entry<RowKey, Set<RowKey>> e : m_map.entrySet()) {
			ConfigWO c = config.addConfig("hmap_" + i++);
			c.addString("key", e.getKey().getString());
			c.addStringArray("keys", e.getValue().stream().map(RowKey::getString).toArray(String[]::new));
		}
	}

	public static DefaultHiLiteMapper load(final ConfigRO config) throws InvalidSettingsException {
		Map<RowKey, Set<RowKey>> map = new LinkedHashMap<>();
		for (String k : config.keySet()) {
			ConfigRO c = config.getConfig(k);
			Set<RowKey> keys = new LinkedHashSet<>();
			for (String s : c.getStringArray("keys")) {
				keys.add(new RowKey(s));
			}
			map.put(new RowKey(c.getString("key")), keys);
		}
		return new DefaultHiLiteMapper(map);
	}
}
