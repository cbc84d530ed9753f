package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SmartsCellFactory: wraps SMARTS string text in a cell, plain or as adapter cell. */
public final class SmartsCellFactory {

	public static final DataType TYPE = DataType.getType(SmartsCell.class);

	private SmartsCellFactory() {
	}

	public static DataCell create(final String value) {
		return new SmartsCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new SmartsAdapterCell(create(value));
	}
}
