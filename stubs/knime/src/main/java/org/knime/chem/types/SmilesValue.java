package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's SmilesValue: a structure given as SMILES string. */
public interface SmilesValue extends DataValue {

	String getSmilesValue();
}
