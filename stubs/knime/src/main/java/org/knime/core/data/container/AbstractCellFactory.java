package org.knime.core.data.container;

import org.knime.core.data.DataColumnSpec;

/** Stand-in for KNIME's AbstractCellFactory: a cell factory with fixed column specs (rows run one by one). */
public abstract class AbstractCellFactory implements CellFactory {

	private final DataColumnSpec[] m_specs;

	public AbstractCellFactory(final DataColumnSpec... specs) {
		m_specs = specs;
	}

	public AbstractCellFactory(final boolean processConcurrently, final DataColumnSpec... specs) {
		this(specs);
	}

	@Override
	public DataColumnSpec[] getColumnSpecs() {
		return m_specs;
	}
}
