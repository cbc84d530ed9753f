package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's Mol2Value: a structure given as Tripos Mol2 record. */
public interface Mol2Value extends DataValue {

	String getMol2Value();
}
