package org.knime.core.node.streamable;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's StreamableFunctionProducer: a node model whose streamed form is a row function. */
public interface StreamableFunctionProducer {

	StreamableFunction createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException;
}
