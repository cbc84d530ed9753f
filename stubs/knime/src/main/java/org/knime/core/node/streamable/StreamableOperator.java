package org.knime.core.node.streamable;

import org.knime.core.node.ExecutionContext;

/** Stand-in for KNIME's StreamableOperator: runs a node on streamed inputs and outputs. */
public abstract class StreamableOperator {

	public abstract void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec) throws Exception;

	public StreamableOperatorInternals saveInternals() {
		return null;
	}

	public void loadInternals(final StreamableOperatorInternals internals) {
	}
}
