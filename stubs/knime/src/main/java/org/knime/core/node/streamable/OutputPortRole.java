package org.knime.core.node.streamable;

/** Stand-in for KNIME's OutputPortRole. */
public enum OutputPortRole {
	DISTRIBUTED, NONDISTRIBUTED;

	public boolean isDistributable() {
		return this == DISTRIBUTED;
	}
}
