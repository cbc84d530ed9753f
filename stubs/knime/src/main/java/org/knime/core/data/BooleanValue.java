package org.knime.core.data;

/** Stand-in for KNIME's BooleanValue. */
public interface BooleanValue extends DataValue {

	boolean getBooleanValue();
}
