package org.knime.core.data;

/** Stand-in for KNIME's DoubleValue. */
public interface DoubleValue extends DataValue {

	double getDoubleValue();
}
