package org.knime.bio.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's PdbCellFactory. */
public final class PdbCellFactory {

	public static final DataType TYPE = PdbCell.TYPE;

	private PdbCellFactory() {
	}

	public static DataCell create(final String pdb) {
		return new PdbCell(pdb);
	}
}
