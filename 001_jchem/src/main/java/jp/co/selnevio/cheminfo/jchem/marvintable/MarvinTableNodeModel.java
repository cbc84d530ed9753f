/*
 * Holds the Marvin table node's input table for display, with no settings and no output. execute
 * gives the table and the input hilite handler to a content model, which the view reads through
 * getContentModel; reset detaches both. As a BufferedDataTableHolder, the model hands the table
 * out through getInternalTables and takes it back through setInternalTables, so loadInternals and
 * saveInternals do nothing. The content model allows sorting and makes structure columns editable
 * once it holds data.
 */
package jp.co.selnevio.cheminfo.jchem.marvintable;

import java.io.File;
import java.io.IOException;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.BufferedDataTableHolder;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.tableview.TableContentModel;

/**
 * <code>NodeModel</code> for the "MarvinTable" Node.
 * 
 * 
 */
final class MarvinTableNodeModel extends NodeModel implements BufferedDataTableHolder {

	/** Index of the input port. */
	static final int IN_PORT = 0;

	/** Table content model. */
	private final TableContentModel m_contModel = new TableContentModel() {
		private static final long serialVersionUID = 2579930048393339322L;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isCellEditable(final int rowIndex,
				final int columnIndex) {
			// Without data there is no spec to ask for the column type, so the base rule decides.
			if (hasData()) {
				final DataColumnSpec colSpec = getDataTableSpec()
						.getColumnSpec(columnIndex);
				final DataType type = colSpec.getType();
				// Any structure column is editable while data is present; other columns keep the
				// base rule.
				if (StructureColumnUtil.isStructureType(type)) {
					return true;
				}
				return super.isCellEditable(rowIndex, columnIndex);
			}
			return super.isCellEditable(rowIndex, columnIndex);
		}
	};

	/**
	 * Constructor for the node model.
	 */
	MarvinTableNodeModel() {
		super(1, 0);
		m_contModel.setSortingAllowed(true);
	}

	/**
	 * @return Content model.
	 */
	TableContentModel getContentModel() {
		return m_contModel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		assert inData != null;
		assert inData.length == 1;
		final DataTable in = inData[IN_PORT];
		assert in != null;
		HiLiteHandler inProp = getInHiLiteHandler(0);
		// The table set here is the one getInternalTables returns, so it must be a
		// BufferedDataTable.
		m_contModel.setDataTable(in);
		m_contModel.setHiLiteHandler(inProp);
		assert (m_contModel.hasData());
		return new BufferedDataTable[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedDataTable[] getInternalTables() {
		assert (m_contModel.getDataTable() instanceof BufferedDataTable);
		// Returns one table, the one last set by execute or setInternalTables.
		return new BufferedDataTable[] {((BufferedDataTable) m_contModel.getDataTable())};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInternalTables(final BufferedDataTable[] tables) {
		// Exactly one table is accepted, matching the single table getInternalTables returns.
		if (tables.length != 1) {
			throw new IllegalArgumentException();
		}
		m_contModel.setDataTable(tables[0]);
		// Sets the same input hilite handler that execute uses, so a restored table is tied to
		// hiliting just as an executed one is.
		HiLiteHandler inProp = getInHiLiteHandler(0);
		m_contModel.setHiLiteHandler(inProp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Clearing the table makes hasData false, which the assertion below checks and
		// isCellEditable depends on.
		m_contModel.setDataTable(null);
		m_contModel.setHiLiteHandler(null);
		assert (!m_contModel.hasData());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		final LicenseManager license = LicenseManager.getInstance();
		// Only the license is checked; there are no output specs to build.
		license.validate("Marvin Category");
		return new DataTableSpec[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// NOOP
	}
}
