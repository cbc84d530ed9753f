package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's MolCellFactory: wraps MDL molfile text in a cell, plain or as adapter cell. */
public final class MolCellFactory {

	public static final DataType TYPE = DataType.getType(MolCell.class);

	private MolCellFactory() {
	}

	public static DataCell create(final String value) {
		return new MolCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new MolAdapterCell(create(value));
	}
}
