package org.knime.core.data;

import java.util.Map;

/** Stand-in for KNIME's AdapterValue: a value that carries cells of other value types. */
public interface AdapterValue extends DataValue {

	Map<Class<? extends DataValue>, DataCell> getAdapterMap();

	/** The adapted value, null if there is none. */
	<V extends DataValue> V getAdapter(Class<V> valueClass);

	/** The missing cell standing for a failed adaptation, null if there was no error. */
	<V extends DataValue> DataCell getAdapterError(Class<V> valueClass);

	<V extends DataValue> boolean isAdaptable(Class<V> valueClass);
}
