package org.knime.core.node.property.hilite;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import org.knime.core.data.RowKey;

/** Stand-in for KNIME's KeyEvent: the row keys a hilite event is about. */
public class KeyEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Set<RowKey> m_keys;

	public KeyEvent(final Object source, final RowKey... keys) {
		this(source, new LinkedHashSet<>(Arrays.asList(keys)));
	}

	public KeyEvent(final Object source, final Set<RowKey> keys) {
		super(source);
		m_keys = keys;
	}

	public Set<RowKey> keys() {
		return m_keys;
	}
}
