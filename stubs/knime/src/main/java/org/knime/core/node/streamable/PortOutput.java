package org.knime.core.node.streamable;

/** Stand-in for KNIME's PortOutput: an output of a streamed node. */
public interface PortOutput {
}
