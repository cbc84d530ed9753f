package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's Mol2AdapterCell: an adapter cell around a Mol2Cell. */
public final class Mol2AdapterCell extends StructureAdapterCell implements Mol2Value {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(Mol2AdapterCell.class);

	public Mol2AdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getMol2Value() {
		return ((Mol2Value) lookupFromAdapterMap(Mol2Value.class)).getMol2Value();
	}

	@Override
	public String getStringValue() {
		return getMol2Value();
	}
}
