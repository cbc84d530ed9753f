package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's SmartsValue: a structure given as SMARTS string. */
public interface SmartsValue extends DataValue {

	String getSmartsValue();
}
