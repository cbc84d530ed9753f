package org.knime.core.data;

import java.util.Comparator;

/**
 * Stand-in for KNIME's DataValueComparator: missing cells sort first, other pairs go to
 * {@link #compareDataValues(DataValue, DataValue)}.
 */
public abstract class DataValueComparator implements Comparator<DataValue> {

	@Override
	public final int compare(final DataValue v1, final DataValue v2) {
		boolean m1 = v1 instanceof DataCell && ((DataCell) v1).isMissing();
		boolean m2 = v2 instanceof DataCell && ((DataCell) v2).isMissing();
		if (m1 || m2) {
			return m1 == m2 ? 0 : m1 ? -1 : 1;
		}
		return compareDataValues(v1, v2);
	}

	protected abstract int compareDataValues(DataValue v1, DataValue v2);
}
