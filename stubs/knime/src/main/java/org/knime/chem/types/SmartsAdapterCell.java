package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SmartsAdapterCell: an adapter cell around a SmartsCell. */
public final class SmartsAdapterCell extends StructureAdapterCell implements SmartsValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(SmartsAdapterCell.class);

	public SmartsAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getSmartsValue() {
		return ((SmartsValue) lookupFromAdapterMap(SmartsValue.class)).getSmartsValue();
	}

	@Override
	public String getStringValue() {
		return getSmartsValue();
	}
}
