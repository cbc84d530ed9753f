package org.knime.core.data.collection;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;

/** Stand-in for KNIME's CollectionDataValue: a cell holding several cells (a list or set). */
public interface CollectionDataValue extends DataValue, Iterable<DataCell> {

	DataType getElementType();

	int size();
}
