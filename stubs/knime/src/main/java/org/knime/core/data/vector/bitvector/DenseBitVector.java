package org.knime.core.data.vector.bitvector;

import java.util.Arrays;

/** Stand-in for KNIME's DenseBitVector: a fixed-length bit vector stored in longs, bit i in word i / 64. */
public final class DenseBitVector {

	private final long m_length;

	private final long[] m_bits;

	/** @param length the number of bits, all clear */
	public DenseBitVector(final long length) {
		m_length = length;
		m_bits = new long[(int) ((length + 63) >>> 6)];
	}

	/** @param bit index of the bit to set */
	public void set(final long bit) {
		if (bit < 0 || bit >= m_length) {
			throw new ArrayIndexOutOfBoundsException("Bit " + bit + " is outside the vector of length " + m_length);
		}
		m_bits[(int) (bit >>> 6)] |= 1L << bit;
	}

	/** @return whether the bit is set */
	public boolean get(final long bit) {
		return (m_bits[(int) (bit >>> 6)] & (1L << bit)) != 0;
	}

	/** @return the number of bits */
	public long length() {
		return m_length;
	}

	/** @return the storage (a copy): bit i is bit i % 64 of word i / 64 */
	public long[] getAllBits() {
		return m_bits.clone();
	}

	/** @return the bits as hex digits, the highest bits first, one digit per four bits */
	public String toHexString() {
		StringBuilder b = new StringBuilder();
		for (long i = (m_length + 3) / 4 - 1; i >= 0; i--) {
			int d = 0;
			for (int k = 3; k >= 0; k--) {
				d = d << 1 | (4 * i + k < m_length && get(4 * i + k) ? 1 : 0);
			}
			b.append(Character.forDigit(d, 16));
		}
		return b.toString();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DenseBitVector && ((DenseBitVector) o).m_length == m_length && Arrays.equals(
				((DenseBitVector) o).m_bits, m_bits);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_bits);
	}
}
