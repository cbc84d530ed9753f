package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SdfAdapterCell: an adapter cell around a SdfCell. */
public final class SdfAdapterCell extends StructureAdapterCell implements SdfValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(SdfAdapterCell.class);

	public SdfAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getSdfValue() {
		return ((SdfValue) lookupFromAdapterMap(SdfValue.class)).getSdfValue();
	}

	@Override
	public String getStringValue() {
		return getSdfValue();
	}
}
