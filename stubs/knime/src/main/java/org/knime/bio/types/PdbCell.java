package org.knime.bio.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** Stand-in for KNIME's PdbCell: holds the PDB text. */
public final class PdbCell extends DataCell implements PdbValue, StringValue {

	private static final long serialVersionUID = 1L;

	public static final DataType TYPE = DataType.getType(PdbCell.class);

	private final String m_pdb;

	public PdbCell(final String pdb) {
		if (pdb == null) {
			throw new NullPointerException("PDB value must not be null.");
		}
		m_pdb = pdb;
	}

	@Override
	public String getPdbValue() {
		return m_pdb;
	}

	@Override
	public String getStringValue() {
		return m_pdb;
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((PdbCell) dc).m_pdb.equals(m_pdb);
	}

	@Override
	public int hashCode() {
		return m_pdb.hashCode();
	}

	@Override
	public String toString() {
		return m_pdb;
	}
}
