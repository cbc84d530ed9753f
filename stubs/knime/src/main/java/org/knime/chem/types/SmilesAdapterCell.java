package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SmilesAdapterCell: an adapter cell around a SmilesCell. */
public final class SmilesAdapterCell extends StructureAdapterCell implements SmilesValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(SmilesAdapterCell.class);

	public SmilesAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getSmilesValue() {
		return ((SmilesValue) lookupFromAdapterMap(SmilesValue.class)).getSmilesValue();
	}

	@Override
	public String getStringValue() {
		return getSmilesValue();
	}
}
