package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's RxnCellFactory: wraps MDL reaction file text in a cell, plain or as adapter cell. */
public final class RxnCellFactory {

	public static final DataType TYPE = DataType.getType(RxnCell.class);

	private RxnCellFactory() {
	}

	public static DataCell create(final String value) {
		return new RxnCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new RxnAdapterCell(create(value));
	}
}
