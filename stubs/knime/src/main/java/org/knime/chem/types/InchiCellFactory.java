package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's InchiCellFactory: wraps InChI string text in a cell, plain or as adapter cell. */
public final class InchiCellFactory {

	public static final DataType TYPE = DataType.getType(InchiCell.class);

	private InchiCellFactory() {
	}

	public static DataCell create(final String value) {
		return new InchiCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new InchiAdapterCell(create(value));
	}
}
