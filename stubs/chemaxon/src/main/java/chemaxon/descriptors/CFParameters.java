package chemaxon.descriptors;

/** Stand-in for the library's chemical fingerprint parameters: length, longest path and bits per path. */
public class CFParameters {

	int m_length = 1024;

	int m_bondCount = 7;

	int m_bitCount = 3;

	/** @param length the fingerprint length in bits */
	public void setLength(final int length) {
		m_length = length;
	}

	/** @param bondCount the largest number of bonds of a path (pattern) */
	public void setBondCount(final int bondCount) {
		m_bondCount = bondCount;
	}

	/** @param bitCount the number of bits set for each path */
	public void setBitCount(final int bitCount) {
		m_bitCount = bitCount;
	}
}
