package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's RowFilter: decides row by row which rows a filtered table keeps. */
public abstract class RowFilter implements Cloneable {

	public abstract boolean matches(DataRow row, int rowIndex) throws EndOfTableException, IncludeFromNowOn;

	public abstract void loadSettingsFrom(NodeSettingsRO cfg) throws InvalidSettingsException;

	protected abstract void saveSettings(NodeSettingsWO cfg);

	/**
	 * Only delegates here, while KNIME's RowFilter also stores the filter's type id so the filter
	 * can be rebuilt.
	 */
	public final void saveSettingsTo(final NodeSettingsWO cfg) {
		saveSettings(cfg);
	}

	public abstract DataTableSpec configure(DataTableSpec inSpec) throws InvalidSettingsException;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
