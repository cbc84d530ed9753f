package org.knime.core.node.streamable;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** Stand-in for KNIME's RowInput: rows arriving one by one; poll() gives null at the end. */
public abstract class RowInput implements PortInput {

	public abstract DataTableSpec getDataTableSpec();

	public abstract DataRow poll() throws InterruptedException;

	public abstract void close();
}
