/*
 * Appends BCUT descriptor values to each input row as Double columns, computed by the chemaxon
 * BCUT generator from the chosen structure column. configure picks or guesses that column and
 * returns the appended spec. execute and createStreamableOperator both build the same
 * ColumnRearranger from the current fields, so batch and streamed runs give identical columns. The
 * fields change only through loadValidatedSettingsFrom, after validateSettings has checked the
 * type and both counts. The cell factory captures the weighting and counts when the rearranger is
 * built.
 */
package jp.co.selnevio.cheminfo.jchem.bcut;

import chemaxon.descriptors.BCUT;
import chemaxon.descriptors.MDGeneratorException;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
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
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.StreamableFunction;
import org.knime.core.node.streamable.StreamableFunctionProducer;

/**
 * Node model that appends BCUT descriptors: the lowest and highest eigenvalues of a Burden matrix
 * weighted by an atom property, one Double column per eigenvalue.
 */
final class BCUTNodeModel extends NodeModel implements StreamableFunctionProducer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(BCUTNodeModel.class);

	static final int IN_PORT = 0;

	/**
	 * Makes a fresh settings model under the key "structure_column" with an empty default. An
	 * empty value makes configure guess the column.
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/** The labels stored under "bcutType", mapped to the atom property on the diagonal. */
	static final Map<String, String> BCUT_TYPES = new LinkedHashMap<String, String>();
	static {
		BCUT_TYPES.put("Burden", "atomicNumber");
		BCUT_TYPES.put("Mass", "mass");
		BCUT_TYPES.put("Charge", "charge");
		BCUT_TYPES.put("Polarizability", "polarizability");
	}

	/** The counts of lowest eigenvalues offered. */
	static final Collection<Integer> LOWEST_EIGENVALUES_COUNT = new ArrayList<Integer>();

	/** The counts of highest eigenvalues offered. */
	static final Collection<Integer> HIGHEST_EIGENVALUES_COUNT = new ArrayList<Integer>();
	static {
		// Both offered ranges run from 0 to 10 inclusive. validateSettings rejects any stored
		// count outside these collections.
		for (int i = 0; i <= 10; i++) {
			LOWEST_EIGENVALUES_COUNT.add(i);
			HIGHEST_EIGENVALUES_COUNT.add(i);
		}
	}

	/**
	 * Must be a key of BCUT_TYPES. createColumnRearranger looks it up to get the weighting and
	 * also puts it into the column names.
	 */
	private String m_bcutType = "Burden";

	/**
	 * By default two lowest and two highest eigenvalues are asked for, which gives four appended
	 * columns.
	 */
	private int m_lowestEigenvaluesCount = 2;

	private int m_highestEigenvaluesCount = 2;

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Constructor for the node model.
	 */
	BCUTNodeModel() {
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		ColumnRearranger rearranger = createColumnRearranger(dataTable.getDataTableSpec());
		return new BufferedDataTable[] { exec.createColumnRearrangeTable(dataTable, rearranger, exec) };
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
		LicenseManager.getInstance().validate("Calculator Plugins Category");
		// With no column chosen the last structure column is taken, with a warning if there are
		// several.
		if (m_column.getStringValue().length() == 0) {
			// The flag becomes true after the first match, so the warning is set only from the
			// second structure column on. For example, with structure columns A and B, A is taken
			// silently, then B replaces it and the warning names B.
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
		// Uses the same rearranger that execute builds, so the spec returned here matches the
		// columns appended later.
		return new DataTableSpec[] { createColumnRearranger(inSpecs[IN_PORT]).createSpec() };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// Each row is computed on its own, so the input can be streamed and split across
		// partitions.
		return new InputPortRole[] { InputPortRole.DISTRIBUTED_STREAMABLE };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		return new OutputPortRole[] { OutputPortRole.DISTRIBUTED };
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		// Resolved once per rearranger; getCells reads this fixed index for every row.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
		final String weighting = BCUT_TYPES.get(m_bcutType);
		final int lowest = m_lowestEigenvaluesCount, highest = m_highestEigenvaluesCount;
		// e.g. "BCUT Burden low 1", "BCUT Burden low 2", "BCUT Burden high 1", "BCUT Burden high 2"
		List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
		// Lowest eigenvalues come first, then highest. With lowest 2 and highest 3, i = 0..1 gives
		// "low 1" and "low 2", and i = 2..4 gives "high 1" to "high 3". getUniqueColumnName
		// renames any name already present in the input.
		for (int i = 0; i < lowest + highest; i++) {
			String name = "BCUT " + m_bcutType + (i < lowest ? " low " + (i + 1) : " high " + (i - lowest + 1));
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, name), DoubleCell.TYPE)
					.createSpec());
		}
		// The true argument lets rows be processed concurrently. Each call creates its own BCUT
		// object, so no generator is shared between rows.
		result.append(new AbstractCellFactory(true, appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()])) {
			@Override
			public DataCell[] getCells(final DataRow row) {
				DataCell[] cells = new DataCell[lowest + highest];
				// Every cell starts missing, so a missing structure returns a row of missing
				// cells.
				Arrays.fill(cells, DataType.getMissingCell());
				DataCell structureCell = row.getCell(index);
				if (structureCell.isMissing()) {
					return cells;
				}
				try {
					Molecule mol = MoleculeFactory.create(structureCell, 0);
					BCUT bcut = new BCUT(weighting, lowest, highest);
					bcut.generate(mol);
					float[] values = bcut.toFloatArray();
					// A matrix smaller than the counts asked for leaves NaN, written as a missing cell.
					for (int i = 0; i < cells.length; i++) {
						if (!Float.isNaN(values[i])) {
							cells[i] = new DoubleCell(values[i]);
						}
					}
				} catch (MolFormatException e) {
					// Reading and generation both fail before any value is written, so the row
					// stays all missing.
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (MDGeneratorException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (LicenseException e) {
					// License failures are not swallowed: they propagate out of getCells and stop
					// the run instead of producing missing cells.
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					// A failure here may come after some cells were filled, so all cells are reset
					// to missing rather than leaving a partial row.
					Arrays.fill(cells, DataType.getMissingCell());
				}
				return cells;
			}
		});
		return result;
	}

	@Override
	public StreamableFunction createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		// Streaming uses the same rearranger as execute; the generic port spec is cast to a table
		// spec.
		return createColumnRearranger((DataTableSpec) inSpecs[IN_PORT]).createStreamableFunction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys mirror the ones read by loadValidatedSettingsFrom and checked by
		// validateSettings.
		settings.addString("bcutType", m_bcutType);
		settings.addInt("lowestEigenvaluesCount", m_lowestEigenvaluesCount);
		settings.addInt("highestEigenvaluesCount", m_highestEigenvaluesCount);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// The getters without defaults throw InvalidSettingsException when a key is missing.
		// validateSettings has already been run on these settings.
		m_bcutType = settings.getString("bcutType");
		m_lowestEigenvaluesCount = settings.getInt("lowestEigenvaluesCount");
		m_highestEigenvaluesCount = settings.getInt("highestEigenvaluesCount");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// An unknown label maps to null and is rejected.
		if (BCUT_TYPES.get(settings.getString("bcutType")) == null) {
			throw new InvalidSettingsException("BCUT type is invalid");
		}
		int lowest = settings.getInt("lowestEigenvaluesCount");
		int highest = settings.getInt("highestEigenvaluesCount");
		// For example, a lowest count of 11 or -1 fails, because the collections hold only 0 to
		// 10.
		if (!LOWEST_EIGENVALUES_COUNT.contains(lowest) || !HIGHEST_EIGENVALUES_COUNT.contains(highest)) {
			throw new InvalidSettingsException("Eigenvalues count is invalid");
		}
		// At least one eigenvalue must be asked for, or no column would be appended.
		if (lowest + highest == 0) {
			throw new InvalidSettingsException("Eigenvalues count:no selection");
		}
		m_column.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// No Internals
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// No Internals
	}
}
