package org.knime.core.data;

/** Stand-in for KNIME's DataCellTypeConverter: converts the cells of a column to another type. */
public abstract class DataCellTypeConverter {

	private final boolean m_parallel;

	protected DataCellTypeConverter(final boolean processConcurrently) {
		m_parallel = processConcurrently;
	}

	public boolean isProcessConcurrently() {
		return m_parallel;
	}

	public abstract DataType getOutputType();

	public abstract DataCell convert(DataCell source) throws Exception;
}
