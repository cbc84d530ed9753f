package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's CMLCellFactory: wraps CML document text in a cell, plain or as adapter cell. */
public final class CMLCellFactory {

	public static final DataType TYPE = DataType.getType(CMLCell.class);

	private CMLCellFactory() {
	}

	public static DataCell create(final String value) {
		return new CMLCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new CMLAdapterCell(create(value));
	}
}
