package org.knime.core.data;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for KNIME's AdapterCell: a cell holding a map from value class to the cell that provides it; the
 * value cell given at construction provides all its own value classes.
 */
public abstract class AdapterCell extends DataCell implements Cloneable, RWAdapterValue {

	private static final long serialVersionUID = 1L;

	private Map<Class<? extends DataValue>, DataCell> m_map = new LinkedHashMap<>();

	protected AdapterCell(final DataCell valueCell) {
		put(valueCell);
	}

	protected AdapterCell(final DataCell valueCell, final AdapterValue predefinedAdapters) {
		m_map.putAll(predefinedAdapters.getAdapterMap());
		put(valueCell);
	}

	protected AdapterCell(final DataCellDataInput input) throws IOException {
		for (int n = input.readInt(); n > 0; n--) {
			put(input.readDataCell());
		}
	}

	private void put(final DataCell cell) {
		for (Class<? extends DataValue> v : cell.getType().getValueClasses()) {
			if (v != DataValue.class && !AdapterValue.class.isAssignableFrom(v)) {
				m_map.put(v, cell);
			}
		}
	}

	@Override
	public Map<Class<? extends DataValue>, DataCell> getAdapterMap() {
		return Collections.unmodifiableMap(m_map);
	}

	private DataCell find(final Class<? extends DataValue> valueClass) {
		DataCell c = m_map.get(valueClass);
		if (c == null) {
			for (Map.Entry<Class<? extends DataValue>, DataCell> e : m_map.entrySet()) {
				if (valueClass.isAssignableFrom(e.getKey())) {
					return e.getValue();
				}
			}
		}
		return c;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends DataValue> V getAdapter(final Class<V> valueClass) {
		DataCell c = find(valueClass);
		return c == null || c.isMissing() ? null : (V) c;
	}

	@Override
	public <V extends DataValue> DataCell getAdapterError(final Class<V> valueClass) {
		DataCell c = find(valueClass);
		return c != null && c.isMissing() ? c : null;
	}

	@Override
	public <V extends DataValue> boolean isAdaptable(final Class<V> valueClass) {
		return find(valueClass) != null;
	}

	/** The adapted value; IllegalArgumentException if the cell has none. */
	protected DataValue lookupFromAdapterMap(final Class<? extends DataValue> valueClass) {
		DataValue v = getAdapter(valueClass);
		if (v == null) {
			throw new IllegalArgumentException("No adapter to " + valueClass.getSimpleName() + " in " + getClass()
					.getSimpleName());
		}
		return v;
	}

	@Override
	@SafeVarargs
	public final AdapterCell cloneAndAddAdapter(final DataCell cell, final Class<? extends DataValue>... valueClasses) {
		try {
			AdapterCell copy = (AdapterCell) clone();
			copy.m_map = new LinkedHashMap<>(m_map);
			for (Class<? extends DataValue> v : valueClasses) {
				copy.m_map.put(v, cell);
			}
			if (valueClasses.length == 0) {
				copy.put(cell);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the distinct cells of the adapter map; subclasses read them back with the stream constructor. */
	public abstract static class AdapterCellSerializer<T extends AdapterCell> implements DataCellSerializer<T> {

		@Override
		public void serialize(final T cell, final DataCellDataOutput output) throws IOException {
			Set<DataCell> cells = new LinkedHashSet<>(((AdapterCell) cell).m_map.values());
			output.writeInt(cells.size());
			for (DataCell c : cells) {
				output.writeDataCell(c);
			}
		}
	}
}
