package org.knime.core.data.vector.bitvector;

/** Stand-in for KNIME's DenseBitVectorCellFactory: makes a fingerprint cell of a bit vector or of hex digits. */
public final class DenseBitVectorCellFactory {

	private final DenseBitVector m_vector;

	/** @param vector the bits (not copied) */
	public DenseBitVectorCellFactory(final DenseBitVector vector) {
		m_vector = vector;
	}

	/** @param hex hex digits, the highest bits first, four bits each (as the cell's text) */
	public DenseBitVectorCellFactory(final String hex) {
		m_vector = new DenseBitVector(4L * hex.length());
		for (int i = 0; i < hex.length(); i++) {
			int d = Character.digit(hex.charAt(hex.length() - 1 - i), 16);
			if (d < 0) {
				throw new IllegalArgumentException("Not a hex digit: " + hex.charAt(hex.length() - 1 - i));
			}
			for (int k = 0; k < 4; k++) {
				if ((d >> k & 1) != 0) {
					m_vector.set(4L * i + k);
				}
			}
		}
	}

	/** @return the cell */
	public DenseBitVectorCell createDataCell() {
		return new DenseBitVectorCell(m_vector);
	}
}
