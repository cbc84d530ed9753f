package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's DenseBitVectorCell: a fingerprint cell; made by {@link DenseBitVectorCellFactory}. */
public final class DenseBitVectorCell extends DataCell implements BitVectorValue {

	private static final long serialVersionUID = 1L;

	public static final DataType TYPE = DataType.getType(DenseBitVectorCell.class);

	private final DenseBitVector m_vector;

	DenseBitVectorCell(final DenseBitVector vector) {
		m_vector = vector;
	}

	/** @return a copy of the bit vector */
	public DenseBitVector getBitVectorCopy() {
		DenseBitVector v = new DenseBitVector(m_vector.length());
		for (long i = 0; i < v.length(); i++) {
			if (m_vector.get(i)) {
				v.set(i);
			}
		}
		return v;
	}

	@Override
	public long length() {
		return m_vector.length();
	}

	@Override
	public long nextSetBit(final long startIdx) {
		for (long i = Math.max(startIdx, 0); i < m_vector.length(); i++) {
			if (m_vector.get(i)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((DenseBitVectorCell) dc).m_vector.equals(m_vector);
	}

	@Override
	public int hashCode() {
		return m_vector.hashCode();
	}

	/** @return the bits as hex digits, the highest bits first */
	@Override
	public String toString() {
		return m_vector.toHexString();
	}
}
