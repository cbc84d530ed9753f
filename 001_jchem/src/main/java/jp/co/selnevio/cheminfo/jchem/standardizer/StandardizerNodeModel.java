package jp.co.selnevio.cheminfo.jchem.standardizer;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation of Standardizer. Each structure of the chosen column is
 * standardized with the configured actions (an action string or XML configuration). The result
 * replaces the column, as the same structure type, or is appended as a new column.
 */
final class StandardizerNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(StandardizerNodeModel.class);

	/** The input port of the structures. */
	static final int IN_PORT = 0;

	/**
	 * @return the settings model of the structure column; empty means not chosen yet
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/** The standardizer configuration, as the dialog's handler writes it. */
	private String m_standardizerConfig = "";

	private final SettingsModelString m_column = createStructureColumnModel();

	/** Whether the result is appended instead of replacing the structure column. */
	private boolean m_append = false;

	private String m_appendColumnName = "";

	/**
	 * Constructor for the node model: one input and one output.
	 */
	StandardizerNodeModel() {
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		ColumnRearranger rearranger = createColumnRearranger(dataTable.getDataTableSpec());
		return new BufferedDataTable[] {exec.createColumnRearrangeTable(dataTable, rearranger, exec)};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Standardizer Category");
		// With no column chosen the last structure column is taken; the warning names it when
		// there was more than one.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		return new DataTableSpec[] {createColumnRearranger(inSpecs[IN_PORT]).createSpec()};
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		final Standardizer standardizer = createStandardizer(m_standardizerConfig);
		// The result has the input's structure type, so a replaced column keeps its type.
		final DataType type = StructureColumnUtil.getStructureType(spec.getColumnSpec(index).getType());
		String name = m_append ? DataTableSpec.getUniqueColumnName(spec, m_appendColumnName) : m_column.getStringValue();
		SingleCellFactory factory = new SingleCellFactory(new DataColumnSpecCreator(name, type).createSpec()) {
			@Override
			public DataCell getCell(final DataRow row) {
				DataCell cell = row.getCell(index);
				if (cell.isMissing()) {
					return DataType.getMissingCell();
				}
				try {
					Molecule mol = MoleculeFactory.create(cell, 2);
					standardizer.standardize(mol);
					return StructureCellFactory.create(mol, type);
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					// A structure that can't be standardized becomes a missing cell.
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
				return DataType.getMissingCell();
			}
		};
		ColumnRearranger result = new ColumnRearranger(spec);
		if (m_append) {
			result.append(factory);
		} else {
			result.replace(factory, index);
		}
		return result;
	}

	/**
	 * @param config a standardizer configuration
	 * @return the standardizer
	 * @throws InvalidSettingsException if the configuration is empty, can't be read or names an
	 *         unknown action
	 */
	private static Standardizer createStandardizer(final String config) throws InvalidSettingsException {
		if (config == null || config.trim().length() == 0) {
			throw new InvalidSettingsException("Please set a standardizer configuration.");
		}
		try {
			return new Standardizer(config);
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("standardizerConfig", m_standardizerConfig);
		m_column.saveSettingsTo(settings);
		settings.addBoolean("append", m_append);
		settings.addString("appendColumnName", m_appendColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_standardizerConfig = settings.getString("standardizerConfig");
		m_column.loadSettingsFrom(settings);
		m_append = settings.getBoolean("append", false);
		m_appendColumnName = settings.getString("appendColumnName", "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// An empty configuration is refused at configure; one that is set must be readable.
		String config = settings.getString("standardizerConfig");
		if (config != null && config.trim().length() > 0) {
			createStandardizer(config);
		}
		m_column.validateSettings(settings);
		// An appended column needs a name.
		if (settings.getBoolean("append", false) && settings.getString("appendColumnName", "").trim().length() == 0) {
			throw new InvalidSettingsException("Please set the name of the appended column.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}
}
