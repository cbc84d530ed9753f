package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's MolValue: a structure given as MDL molfile. */
public interface MolValue extends DataValue {

	String getMolValue();
}
