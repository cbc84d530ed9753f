package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's BitVectorValue: the value of a fingerprint (bit vector) cell. */
public interface BitVectorValue extends DataValue {

	/** @return the number of bits */
	long length();

	/** @return the index of the first set bit at or after startIdx, -1 if there is none */
	long nextSetBit(long startIdx);
}
