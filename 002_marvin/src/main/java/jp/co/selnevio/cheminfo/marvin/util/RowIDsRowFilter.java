package jp.co.selnevio.cheminfo.marvin.util;

import java.util.Set;

import org.knime.base.node.preproc.filter.row.rowfilter.EndOfTableException;
import org.knime.base.node.preproc.filter.row.rowfilter.IncludeFromNowOn;
import org.knime.base.node.preproc.filter.row.rowfilter.RowFilter;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * A filter that matches rows whose row IDs are contained in a given set.
 * 
 */
public final class RowIDsRowFilter extends RowFilter {
	
	/**
	 * Kept by reference and not copied, so later changes to the caller's set change which rows
	 * match. Must not be null.
	 */
	private final Set<RowKey> m_set;

	/**
	 * Constructor for RowIDsRowFilter. Stores the row filtering criterions. It
	 * does not load any settings.
	 * 
	 * @param set the set of filtering criterions
	 */
	public RowIDsRowFilter(final Set<RowKey> set) {
		if (set == null) {
			throw new NullPointerException("RowID set must not be null.");
		}
		m_set = set;
	}

	@Override
	public boolean matches(final DataRow row, final int rowIndex)
			throws EndOfTableException, IncludeFromNowOn {
		// Never throws EndOfTableException or IncludeFromNowOn, so every row is tested on its own.
		// rowIndex is ignored; only key equality counts.
		return m_set.contains(row.getKey());
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO cfg)
			throws InvalidSettingsException {
		throw new IllegalStateException("not implemented");
	}

	@Override
	protected void saveSettings(final NodeSettingsWO cfg) {
		throw new IllegalStateException("not implemented");
	}

	@Override
	public DataTableSpec configure(final DataTableSpec inSpec)
			throws InvalidSettingsException {
		throw new IllegalStateException("not implemented");
	}
}
