package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's NegRowFilter: keeps the rows another filter drops (its end and include-rest swap). */
public class NegRowFilter extends RowFilter {

	private static final String CFG_INNER = "ChildFilter";

	private final RowFilter m_inner;

	public NegRowFilter(final RowFilter inner) {
		m_inner = inner;
	}

	public RowFilter getInternalFilter() {
		return m_inner;
	}

	@Override
	public boolean matches(final DataRow row, final int rowIndex) throws EndOfTableException, IncludeFromNowOn {
		try {
			return !m_inner.matches(row, rowIndex);
		} catch (EndOfTableException e) {
			throw new IncludeFromNowOn();
		} catch (IncludeFromNowOn e) {
			throw new EndOfTableException();
		}
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO cfg) throws InvalidSettingsException {
		m_inner.loadSettingsFrom(cfg.getNodeSettings(CFG_INNER));
	}

	@Override
	protected void saveSettings(final NodeSettingsWO cfg) {
		m_inner.saveSettingsTo(cfg.addNodeSettings(CFG_INNER));
	}

	@Override
	public DataTableSpec configure(final DataTableSpec inSpec) throws InvalidSettingsException {
		return m_inner.configure(inSpec);
	}
}
