package org.knime.core.node.streamable;

/** Stand-in for KNIME's PartitionInfo: which of how many partitions a streamed operator handles. */
public final class PartitionInfo {

	private final int m_index;

	private final int m_count;

	public PartitionInfo(final int index, final int count) {
		m_index = index;
		m_count = count;
	}

	public int getPartitionIndex() {
		return m_index;
	}

	public int getPartitionCount() {
		return m_count;
	}
}
