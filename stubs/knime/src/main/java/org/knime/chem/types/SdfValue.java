package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's SdfValue: a structure given as SD file record. */
public interface SdfValue extends DataValue {

	String getSdfValue();
}
