package org.knime.core.node.streamable;

/** Stand-in for KNIME's InputPortRole: whether an input can be streamed and distributed. */
public enum InputPortRole {
	DISTRIBUTED_STREAMABLE(true, true), NONDISTRIBUTED_STREAMABLE(false, true),
	DISTRIBUTED_NONSTREAMABLE(true, false), NONDISTRIBUTED_NONSTREAMABLE(false, false);

	private final boolean m_distributable;

	private final boolean m_streamable;

	InputPortRole(final boolean distributable, final boolean streamable) {
		m_distributable = distributable;
		m_streamable = streamable;
	}

	public boolean isDistributable() {
		return m_distributable;
	}

	public boolean isStreamable() {
		return m_streamable;
	}
}
