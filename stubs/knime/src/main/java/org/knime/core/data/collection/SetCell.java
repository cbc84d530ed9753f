package org.knime.core.data.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SetCell: distinct cells in first-seen order; made by {@link CollectionCellFactory}. */
public final class SetCell extends DataCell implements CollectionDataValue {

	private static final long serialVersionUID = 1L;

	private final Set<DataCell> m_cells;

	SetCell(final Collection<? extends DataCell> cells) {
		m_cells = new LinkedHashSet<>(cells);
	}

	/**
	 * @param elementType the type of the elements
	 * @return the type of a set column; this stand-in does not keep the element type
	 */
	public static DataType getCollectionType(final DataType elementType) {
		return DataType.getType(SetCell.class);
	}

	/** @return the common type of the elements, null if there are none */
	@Override
	public DataType getElementType() {
		DataType t = null;
		for (DataCell c : m_cells) {
			t = t == null ? c.getType() : DataType.getCommonSuperType(t, c.getType());
		}
		return t;
	}

	@Override
	public int size() {
		return m_cells.size();
	}

	@Override
	public Iterator<DataCell> iterator() {
		return m_cells.iterator();
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((SetCell) dc).m_cells.equals(m_cells);
	}

	@Override
	public int hashCode() {
		return m_cells.hashCode();
	}

	/** @return the elements as "[a,b,...]" */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (DataCell c : m_cells) {
			b.append(b.length() > 1 ? "," : "").append(c);
		}
		return b.append(']').toString();
	}
}
