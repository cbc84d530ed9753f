package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's InchiAdapterCell: an adapter cell around a InchiCell. */
public final class InchiAdapterCell extends StructureAdapterCell implements InchiValue {

	private static final long serialVersionUID = 1L;

	public static final DataType RAW_TYPE = DataType.getType(InchiAdapterCell.class);

	public InchiAdapterCell(final DataCell valueCell) {
		super(valueCell);
	}

	@Override
	public String getInchiString() {
		return ((InchiValue) lookupFromAdapterMap(InchiValue.class)).getInchiString();
	}

	@Override
	public String getStringValue() {
		return getInchiString();
	}
}
