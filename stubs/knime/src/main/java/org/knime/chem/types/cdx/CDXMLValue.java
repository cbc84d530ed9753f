package org.knime.chem.types.cdx;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's CDXMLValue: a structure given as ChemDraw XML. */
public interface CDXMLValue extends DataValue {

	String getCDXMLValue();
}
