package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's CMLAdapterCell: an adapter cell around a CMLCell. */
public final class CMLAdapterCell extends StructureAdapterCell implements CMLValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(CMLAdapterCell.class);

	public CMLAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getCMLValue() {
		return ((CMLValue) lookupFromAdapterMap(CMLValue.class)).getCMLValue();
	}

	@Override
	public String getStringValue() {
		return getCMLValue();
	}
}
