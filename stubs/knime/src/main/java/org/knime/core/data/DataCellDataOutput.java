package org.knime.core.data;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for KNIME's DataCellDataOutput: the output a cell serializer writes to. */
public interface DataCellDataOutput extends DataOutput {

	void writeDataCell(DataCell cell) throws IOException;
}
