package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's Mol2CellFactory: wraps Tripos Mol2 record text in a cell, plain or as adapter cell. */
public final class Mol2CellFactory {

	public static final DataType TYPE = DataType.getType(Mol2Cell.class);

	private Mol2CellFactory() {
	}

	public static DataCell create(final String value) {
		return new Mol2Cell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new Mol2AdapterCell(create(value));
	}
}
