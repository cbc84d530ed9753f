package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SmilesCellFactory: wraps SMILES string text in a cell, plain or as adapter cell. */
public final class SmilesCellFactory {

	public static final DataType TYPE = DataType.getType(SmilesCell.class);

	private SmilesCellFactory() {
	}

	public static DataCell create(final String value) {
		return new SmilesCell(value);
	}

	public static DataCell createAdapterCell(final String value) {
		return new SmilesAdapterCell(create(value));
	}
}
