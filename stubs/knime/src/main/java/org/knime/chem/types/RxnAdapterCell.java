package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's RxnAdapterCell: an adapter cell around a RxnCell. */
public final class RxnAdapterCell extends StructureAdapterCell implements RxnValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(RxnAdapterCell.class);

	public RxnAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getRxnValue() {
		return ((RxnValue) lookupFromAdapterMap(RxnValue.class)).getRxnValue();
	}

	@Override
	public String getStringValue() {
		return getRxnValue();
	}
}
