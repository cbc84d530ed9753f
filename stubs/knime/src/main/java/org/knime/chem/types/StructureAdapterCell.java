package org.knime.chem.types;

import org.knime.core.data.AdapterCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.StringValue;

/** Common part of the adapter cells of this package: equal when their texts are. */
abstract class StructureAdapterCell extends AdapterCell implements StringValue {

	private static final long serialVersionUID = 1L;

	StructureAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((StringValue) dc).getStringValue().equals(getStringValue());
	}

	@Override
	public int hashCode() {
		return getStringValue().hashCode();
	}

	@Override
	public String toString() {
		return getStringValue();
	}
}
