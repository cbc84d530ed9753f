package org.knime.core.node.streamable;

/** Stand-in for KNIME's StreamableOperatorInternals: state a streamed operator passes on. */
public interface StreamableOperatorInternals {
}
