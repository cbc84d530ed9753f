package org.knime.core.node.streamable;

import org.knime.core.data.DataRow;
import org.knime.core.node.ExecutionContext;

/** Stand-in for KNIME's StreamableFunction: maps each row of input 0 to one row of output 0. */
public abstract class StreamableFunction extends StreamableOperator {

	public abstract DataRow compute(DataRow input) throws Exception;

	@Override
	public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)
			throws Exception {
		RowInput in = (RowInput) inputs[0];
		RowOutput out = (RowOutput) outputs[0];
		for (DataRow r = in.poll(); r != null; r = in.poll()) {
			exec.checkCanceled();
			out.push(compute(r));
		}
		in.close();
		out.close();
	}
}
