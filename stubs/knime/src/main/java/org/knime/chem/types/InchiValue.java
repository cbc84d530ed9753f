package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's InchiValue: a structure given as InChI string. */
public interface InchiValue extends DataValue {

	String getInchiString();
}
