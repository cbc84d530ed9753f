package org.knime.core.node.property.hilite;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.knime.core.data.RowKey;

/**
 * Stand-in for KNIME's HiLiteHandler: the set of hilit row keys of a port; listeners hear about the keys whose
 * state really changes (so handlers joined by translators do not echo forever). Events are delivered at once.
 */
public class HiLiteHandler {

	private final Set<RowKey> m_hilit = Collections.synchronizedSet(new LinkedHashSet<>());

	private final List<HiLiteListener> m_listeners = new CopyOnWriteArrayList<>();

	public void addHiLiteListener(final HiLiteListener l) {
		if (!m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}

	public void removeHiLiteListener(final HiLiteListener l) {
		m_listeners.remove(l);
	}

	public void removeAllHiLiteListeners() {
		m_listeners.clear();
	}

	public boolean isHiLit(final RowKey... keys) {
		return m_hilit.containsAll(Arrays.asList(keys));
	}

	public Set<RowKey> getHiLitKeys() {
		synchronized (m_hilit) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(m_hilit));
		}
	}

	public void fireHiLiteEvent(final RowKey... keys) {
		fireHiLiteEvent(new LinkedHashSet<>(Arrays.asList(keys)));
	}

	public void fireHiLiteEvent(final Set<RowKey> keys) {
		Set<RowKey> changed = new LinkedHashSet<>();
		for (RowKey k : keys) {
			if (m_hilit.add(k)) {
				changed.add(k);
			}
		}
		if (!changed.isEmpty()) {
			KeyEvent e = new KeyEvent(this, changed);
			m_listeners.forEach(l -> l.hiLite(e));
		}
	}

	public void fireUnHiLiteEvent(final RowKey... keys) {
		fireUnHiLiteEvent(new LinkedHashSet<>(Arrays.asList(keys)));
	}

	public void fireUnHiLiteEvent(final Set<RowKey> keys) {
		Set<RowKey> changed = new LinkedHashSet<>();
		for (RowKey k : keys) {
			if (m_hilit.remove(k)) {
				changed.add(k);
			}
		}
		if (!changed.isEmpty()) {
			KeyEvent e = new KeyEvent(this, changed);
			m_listeners.forEach(l -> l.unHiLite(e));
		}
	}

	public void fireClearHiLiteEvent() {
		if (!m_hilit.isEmpty()) {
			m_hilit.clear();
			KeyEvent e = new KeyEvent(this);
			m_listeners.forEach(l -> l.unHiLiteAll(e));
		}
	}
}
