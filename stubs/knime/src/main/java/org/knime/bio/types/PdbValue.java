package org.knime.bio.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's PdbValue: a structure given as PDB text. */
public interface PdbValue extends DataValue {

	String getPdbValue();
}
