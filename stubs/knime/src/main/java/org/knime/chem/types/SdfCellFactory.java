package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SdfCellFactory: wraps SD file record text in a cell, plain or as adapter cell. */
public final class SdfCellFactory {

	public static final DataType TYPE = DataType.getType(SdfCell.class);

	private SdfCellFactory() {
	}

	public static DataCell create(final String value) {
		return new SdfCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new SdfAdapterCell(create(value));
	}
}
