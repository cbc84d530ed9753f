package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's MolAdapterCell: an adapter cell around a MolCell. */
public final class MolAdapterCell extends StructureAdapterCell implements MolValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(MolAdapterCell.class);

	public MolAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getMolValue() {
		return ((MolValue) lookupFromAdapterMap(MolValue.class)).getMolValue();
	}

	@Override
	public String getStringValue() {
		return getMolValue();
	}
}
