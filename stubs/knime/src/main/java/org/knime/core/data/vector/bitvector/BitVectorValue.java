package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's BitVectorValue: the value of a fingerprint (bit vector) cell. */
public interface BitVectorValue extends DataValue {

	/** @return the number of bits */
	long length();
}
