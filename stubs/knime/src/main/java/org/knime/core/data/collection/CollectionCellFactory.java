package org.knime.core.data.collection;

import java.util.ArrayList;
import java.util.Collection;

import org.knime.core.data.DataCell;

/** Stand-in for KNIME's CollectionCellFactory: makes collection cells. */
public final class CollectionCellFactory {

	private CollectionCellFactory() {
	}

	/** @return a list cell holding the cells in their order */
	public static ListCell createListCell(final Collection<? extends DataCell> cells) {
		return new ListCell(new ArrayList<DataCell>(cells));
	}

	/** @return a set cell holding the distinct cells in first-seen order */
	public static SetCell createSetCell(final Collection<? extends DataCell> cells) {
		return new SetCell(cells);
	}
}
