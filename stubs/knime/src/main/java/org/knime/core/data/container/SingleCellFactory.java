package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** Stand-in for KNIME's SingleCellFactory: a cell factory for one new column. */
public abstract class SingleCellFactory extends AbstractCellFactory {

	public SingleCellFactory(final DataColumnSpec spec) {
		super(spec);
	}

	/**
	 * processConcurrently is ignored here; KNIME may then compute cells in parallel.
	 */
	public SingleCellFactory(final boolean processConcurrently, final DataColumnSpec spec) {
		super(spec);
	}

	public abstract DataCell getCell(DataRow row);

	@Override
	public final DataCell[] getCells(final DataRow row) {
		return new DataCell[] {getCell(row)};
	}
}
