package org.knime.core.node;

/** Stand-in for KNIME's BufferedDataTableHolder: a model that keeps tables as its internals. */
public interface BufferedDataTableHolder {

	BufferedDataTable[] getInternalTables();

	void setInternalTables(BufferedDataTable[] tables);
}
