package org.knime.core.node.property.hilite;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.knime.core.data.RowKey;

/**
 * Stand-in for KNIME's HiLiteTranslator: joins a "from" handler to "to" handlers through a mapper from a from-key
 * to a set of to-keys; hilite events go both ways.
 */
public final class HiLiteTranslator {

	private final HiLiteHandler m_from;

	private final List<HiLiteHandler> m_to = new CopyOnWriteArrayList<>();

	private HiLiteMapper m_mapper;

	private final HiLiteListener m_fromListener = new HiLiteListener() {
		@Override
		public void hiLite(final KeyEvent e) {
			Set<RowKey> k = toKeys(e.keys());
			m_to.forEach(h -> h.fireHiLiteEvent(k));
		}

		@Override
		public void unHiLite(final KeyEvent e) {
			Set<RowKey> k = toKeys(e.keys());
			m_to.forEach(h -> h.fireUnHiLiteEvent(k));
		}

		@Override
		public void unHiLiteAll(final KeyEvent e) {
			m_to.forEach(HiLiteHandler::fireClearHiLiteEvent);
		}
	};

	private final HiLiteListener m_toListener = new HiLiteListener() {
		@Override
		public void hiLite(final KeyEvent e) {
			m_from.fireHiLiteEvent(fromKeys(e.keys()));
		}

		@Override
		public void unHiLite(final KeyEvent e) {
			m_from.fireUnHiLiteEvent(fromKeys(e.keys()));
		}

		@Override
		public void unHiLiteAll(final KeyEvent e) {
			m_from.fireClearHiLiteEvent();
		}
	};

	public HiLiteTranslator() {
		this(new HiLiteHandler());
	}

	public HiLiteTranslator(final HiLiteHandler from) {
		m_from = from;
		from.addHiLiteListener(m_fromListener);
	}

	private Set<RowKey> toKeys(final Set<RowKey> from) {
		Set<RowKey> r = new LinkedHashSet<>();
		if (m_mapper != null) {
			from.forEach(k -> r.addAll(m_mapper.getKeys(k)));
		}
		return r;
	}

	private Set<RowKey> fromKeys(final Set<RowKey> to) {
		Set<RowKey> r = new LinkedHashSet<>();
		if (m_mapper != null) {
			for (RowKey k : m_mapper.keySet()) {
				if (m_mapper.getKeys(k).stream().anyMatch(to::contains)) {
					r.add(k);
				}
			}
		}
		return r;
	}

	public HiLiteHandler getFromHiLiteHandler() {
		return m_from;
	}

	public void setMapper(final HiLiteMapper mapper) {
		m_mapper = mapper;
	}

	public HiLiteMapper getMapper() {
		return m_mapper;
	}

	public void addToHiLiteHandler(final HiLiteHandler to) {
		if (to != null && !m_to.contains(to)) {
			m_to.add(to);
			to.addHiLiteListener(m_toListener);
		}
	}

	public void removeAllToHiliteHandlers() {
		m_to.forEach(h -> h.removeHiLiteListener(m_toListener));
		m_to.clear();
	}

	/** Stops listening to the "from" handler and removes all "to" handlers. */
	public void dispose() {
		m_from.removeHiLiteListener(m_fromListener);
		removeAllToHiliteHandlers();
	}
}
