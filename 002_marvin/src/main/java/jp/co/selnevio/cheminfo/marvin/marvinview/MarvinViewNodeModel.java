/*
 * Holds one input table for display, with no output ports. When settings are loaded or the node is
 * configured, the structure column name is stored, guessing it from the input specs if none was
 * chosen yet. On execute the input table and the index of that column go into one shared document
 * source, which the view reads molecules from. The table also passes through the internal-tables
 * methods so it can be handed back later, and reset empties the source again.
 */
package jp.co.selnevio.cheminfo.marvin.marvinview;

import java.io.File;
import java.io.IOException;

import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.BufferedDataTableHolder;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeModel</code> for the "Marvin view" Node.
 * 
 */
final class MarvinViewNodeModel extends NodeModel implements
		BufferedDataTableHolder {

    static final int IN_PORT = 0;
    
    /**
     * Created once and kept for the model's life; execute, reset and setInternalTables swap its
     * table instead of replacing the object.
     */
    private final DataTableMDocSource m_docSource;

	/**
	 * Creates the default settings model for the structure column,
	 * 
	 * @return the default settings model for the structure column
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Creates a new view node model with one input and no output port.
	 */
	MarvinViewNodeModel() {
		super(1, 0);
		m_docSource = new DataTableMDocSource();
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Resolving the index first means a missing or wrong column stops execution before the
		// document source changes.
		int index = StructureColumnUtil.findStructureColumnIndex(
				inData[IN_PORT].getDataTableSpec(), m_column
						.getStringValue());

		assert inData != null;
        assert inData.length == 1;

        DataTable in = inData[IN_PORT];
        assert in != null;
        
        // The call blocks until the table is set on the event dispatch thread; setting the same
        // table again returns early and keeps the cache.
        m_docSource.setDataTable(in);
        m_docSource.setSelectedMolIndex(index);
		
        assert m_docSource.hasData();
		// No output ports, so there are no result tables.
		return new BufferedDataTable[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedDataTable[] getInternalTables() {
	    assert m_docSource.getDataTable() instanceof BufferedDataTable;
		// Returns the table last given by execute or setInternalTables.
		return new BufferedDataTable[] { (BufferedDataTable) m_docSource
				.getDataTable() };
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @exception IllegalArgumentException
	 *                if there is not exactly one table provided
	 */
	@Override
	public void setInternalTables(final BufferedDataTable[] tables) {
		// One table is expected, matching the single input port.
		if (tables.length != 1) {
			throw new IllegalArgumentException();
		}

		m_docSource.setDataTable(tables[0]);

		try {
			int index = StructureColumnUtil.findStructureColumnIndex(
					tables[0].getDataTableSpec(), m_column
							.getStringValue());
			m_docSource.setSelectedMolIndex(index);
		} catch (InvalidSettingsException e) {
			// Without a usable column the index becomes -1, so later document reads throw
			// IndexOutOfBoundsException instead of showing a wrong column.
			m_docSource.setSelectedMolIndex(-1);
		}
	}

	/**
	 * @return the doc source of the node model.
	 */
	DataTableMDocSource getDocSource() {
		return m_docSource;
	}

	@Override
	protected void reset() {
		m_docSource.setDataTable(null);
		// -1 marks that no structure column is selected.
		m_docSource.setSelectedMolIndex(-1);
		
		assert !m_docSource.hasData();
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// An empty name means nothing was chosen yet. The loop keeps the last structure column and
		// warns once more than one is found: with structure columns A and C, A is set, then C
		// replaces it with the warning "Guessed structure column name 'C'". The guess stays in the
		// setting, so later calls do not guess again.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec
						.getType())) {
					m_column.setStringValue(columnSpec.getName());

					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue()
								+ "'.");
					}

					isAmbiguous = true;
				}
			}
		}

		// throws an exception if the given column is not available
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT],
				m_column.getStringValue());

		// No output ports, so no output specs.
		return new DataTableSpec[0];
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_column.saveSettingsTo(settings);
	}

	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.loadSettingsFrom(settings);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.validateSettings(settings);
	}
}
