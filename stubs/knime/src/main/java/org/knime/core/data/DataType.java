package org.knime.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Stand-in for KNIME's DataType: the cell class, the value interfaces it implements (most specific class first,
 * declaration order, so the first one is the preferred value) and, for adapter columns, the extra value classes
 * the cells can be adapted to. A type without cell class is a common super type of other types.
 */
public final class DataType {

	private static final Map<Class<?>, DataType> TYPES = new HashMap<>();

	private final Class<? extends DataCell> m_cellClass;

	private final List<Class<? extends DataValue>> m_values;

	private final List<Class<? extends DataValue>> m_adapters;

	private DataType(final Class<? extends DataCell> cellClass, final List<Class<? extends DataValue>> values,
			final List<Class<? extends DataValue>> adapters) {
		m_cellClass = cellClass;
		m_values = values;
		m_adapters = adapters;
	}

	public static synchronized DataType getType(final Class<? extends DataCell> cellClass) {
		DataType t = TYPES.get(cellClass);
		if (t == null) {
			List<Class<? extends DataValue>> values = new ArrayList<>();
			for (Class<?> c = cellClass; c != null; c = c.getSuperclass()) {
				addValues(c.getInterfaces(), values);
			}
			t = new DataType(cellClass, values, List.of());
			TYPES.put(cellClass, t);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private static void addValues(final Class<?>[] interfaces, final List<Class<? extends DataValue>> values) {
		for (Class<?> i : interfaces) {
			if (DataValue.class.isAssignableFrom(i) && !values.contains(i)) {
				values.add((Class<? extends DataValue>) i);
			}
		}
		for (Class<?> i : interfaces) {
			addValues(i.getInterfaces(), values);
		}
	}

	/** A type of the given cell class that can also be adapted to the given value classes. */
	public static DataType getType(final Class<? extends DataCell> cellClass, final DataType elementType,
			final List<Class<? extends DataValue>> adapterValueList) {
		// The elementType argument is ignored in this stub, so list and set types lose their
		// element type, unlike KNIME, which keeps it in the type.
		DataType t = getType(cellClass);
		return new DataType(cellClass, t.m_values, List.copyOf(adapterValueList));
	}

	public DataType createNewWithAdapter(final Class<? extends DataValue> valueClass) {
		List<Class<? extends DataValue>> a = new ArrayList<>(m_adapters);
		a.add(valueClass);
		return new DataType(m_cellClass, m_values, a);
	}

	public static DataCell getMissingCell() {
		return MissingCell.INSTANCE;
	}

	/** The most specific type both types are compatible to. */
	public static DataType getCommonSuperType(final DataType a, final DataType b) {
		if (a.isASuperTypeOf(b)) {
			return a;
		}
		if (b.isASuperTypeOf(a)) {
			return b;
		}
		List<Class<? extends DataValue>> v = new ArrayList<>(a.m_values);
		v.retainAll(b.m_values);
		return new DataType(null, v, List.of());
	}

	public boolean isASuperTypeOf(final DataType t) {
		if (equals(t) || t.m_cellClass == MissingCell.class) {
			return true;
		}
		if (m_cellClass != null) {
			return t.m_cellClass != null && m_cellClass.isAssignableFrom(t.m_cellClass);
		}
		return t.m_values.containsAll(m_values);
	}

	public boolean isCompatible(final Class<? extends DataValue> valueClass) {
		for (Class<? extends DataValue> v : m_values) {
			if (valueClass.isAssignableFrom(v)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAdaptable(final Class<? extends DataValue> valueClass) {
		if (isCompatible(valueClass)) {
			return true;
		}
		for (Class<? extends DataValue> v : m_adapters) {
			if (valueClass.isAssignableFrom(v)) {
				return true;
			}
		}
		return false;
	}

	@SafeVarargs
	public final boolean isAdaptableToAny(final Class<? extends DataValue>... valueClasses) {
		return Arrays.stream(valueClasses).anyMatch(this::isAdaptable);
	}

	public Class<? extends DataCell> getCellClass() {
		return m_cellClass;
	}

	public List<Class<? extends DataValue>> getValueClasses() {
		return m_values;
	}

	public Class<? extends DataValue> getPreferredValueClass() {
		return m_values.isEmpty() ? DataValue.class : m_values.get(0);
	}

	public Icon getIcon() {
		return getUtilityFor(getPreferredValueClass()).getIcon();
	}

	/** The UTILITY field of a value interface, or the one of DataValue. */
	public static DataValue.UtilityFactory getUtilityFor(final Class<? extends DataValue> value) {
		try {
			return (DataValue.UtilityFactory) value.getField("UTILITY").get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return DataValue.UTILITY;
		}
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DataType && Objects.equals(m_cellClass, ((DataType) o).m_cellClass)
				&& m_values.equals(((DataType) o).m_values) && m_adapters.equals(((DataType) o).m_adapters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_cellClass, m_values, m_adapters);
	}

	@Override
	public String toString() {
		return m_cellClass != null ? m_cellClass.getSimpleName() : "Non-native " + m_values;
	}
}
