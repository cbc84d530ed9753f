package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's CMLValue: a structure given as CML document. */
public interface CMLValue extends DataValue {

	String getCMLValue();
}
