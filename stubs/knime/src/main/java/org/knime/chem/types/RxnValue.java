package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's RxnValue: a structure given as MDL reaction file. */
public interface RxnValue extends DataValue {

	String getRxnValue();
}
