package org.knime.core.node.streamable;

import org.knime.core.data.DataRow;

/** Stand-in for KNIME's RowOutput: receives the rows a streamed node produces. */
public abstract class RowOutput implements PortOutput {

	public abstract void push(DataRow row) throws InterruptedException;

	public abstract void close() throws InterruptedException;
}
