package org.knime.core.data;

/** Stand-in for KNIME's RWAdapterValue: an adapter value that can be copied with one more adapter. */
public interface RWAdapterValue extends AdapterValue {

	@SuppressWarnings("unchecked")
	AdapterCell cloneAndAddAdapter(DataCell cell, Class<? extends DataValue>... valueClasses);
}
