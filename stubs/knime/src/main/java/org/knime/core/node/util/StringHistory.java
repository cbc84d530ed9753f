package org.knime.core.node.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for KNIME's StringHistory: the latest strings (most recent first) under an ID, kept in
 * ~/.knime-stub/&lt;id&gt;.history so that runs and dialogs share them.
 */
public final class StringHistory {

	private static final Map<String, StringHistory> INSTANCES = new HashMap<>();

	private final Path m_file;

	private final int m_max;

	private StringHistory(final String id, final int max) {
		m_file = Paths.get(System.getProperty("user.home"), ".knime-stub", id + ".history");
		m_max = max;
	}

	public static synchronized StringHistory getInstance(final String id) {
		return getInstance(id, 10);
	}

	public static synchronized StringHistory getInstance(final String id, final int maxEntries) {
		return INSTANCES.computeIfAbsent(id, k -> new StringHistory(k, maxEntries));
	}

	public synchronized String[] getHistory() {
		try {
			return Files.readAllLines(m_file, StandardCharsets.UTF_8).toArray(new String[0]);
		} catch (IOException e) {
			return new String[0];
		}
	}

	public synchronized void add(final String entry) {
		if (entry == null || entry.contains("\n")) {
			return;
		}
		List<String> l = new ArrayList<>(List.of(getHistory()));
		l.remove(entry);
		l.add(0, entry);
		try {
			Files.createDirectories(m_file.getParent());
			Files.write(m_file, l.subList(0, Math.min(m_max, l.size())), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// history is a convenience; a read-only home just keeps none
		}
	}
}
