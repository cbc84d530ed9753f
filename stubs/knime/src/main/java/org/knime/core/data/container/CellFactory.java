package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** Stand-in for KNIME's CellFactory: computes new cells of a row for a {@link ColumnRearranger}. */
public interface CellFactory {

	DataCell[] getCells(DataRow row);

	DataColumnSpec[] getColumnSpecs();
}
