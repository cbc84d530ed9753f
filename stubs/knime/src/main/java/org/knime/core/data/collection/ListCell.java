package org.knime.core.data.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's ListCell: an ordered list of cells; made by {@link CollectionCellFactory}. */
public final class ListCell extends DataCell implements CollectionDataValue {

	private static final long serialVersionUID = 1L;

	private final List<DataCell> m_cells;

	ListCell(final List<DataCell> cells) {
		m_cells = new ArrayList<>(cells);
	}

	/**
	 * @param elementType the type of the elements
	 * @return the type of a list column; this stand-in does not keep the element type
	 */
	public static DataType getCollectionType(final DataType elementType) {
		return DataType.getType(ListCell.class);
	}

	/** @return the number of elements */
	@Override
	public int size() {
		return m_cells.size();
	}

	/** @return the common type of the elements that are not missing */
	@Override
	public DataType getElementType() {
		DataType t = null;
		for (DataCell c : m_cells) {
			t = c.isMissing() ? t : t == null ? c.getType() : DataType.getCommonSuperType(t, c.getType());
		}
		return t == null ? DataType.getType(DataCell.class) : t;
	}

	@Override
	public Iterator<DataCell> iterator() {
		return m_cells.iterator();
	}

	/** @return the element at the index */
	public DataCell get(final int index) {
		return m_cells.get(index);
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((ListCell) dc).m_cells.equals(m_cells);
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
