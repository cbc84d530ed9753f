package org.knime.core.node.streamable;

/** Stand-in for KNIME's PortInput: an input of a streamed node. */
public interface PortInput {
}
