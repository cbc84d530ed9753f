package org.knime.core.data.date;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's (legacy) DateAndTimeValue: a UTC instant with flags for its date, time and milliseconds. */
public interface DateAndTimeValue extends DataValue {

	long getUTCTimeInMillis();

	boolean hasDate();

	boolean hasTime();

	boolean hasMillis();
}
