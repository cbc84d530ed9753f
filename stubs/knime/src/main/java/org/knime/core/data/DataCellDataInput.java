package org.knime.core.data;

import java.io.DataInput;
import java.io.IOException;

/** Stand-in for KNIME's DataCellDataInput: the input a cell serializer reads from. */
public interface DataCellDataInput extends DataInput {

	DataCell readDataCell() throws IOException;
}
