/*
 * Builds 3D conformers for each structure in a chosen input column using the ChemAxon
 * ConformerPlugin, and writes them as rows of a new table. The batch execute and the streaming
 * operator both set up one plugin from the node's settings. For each non-missing structure they
 * then emit either its lowest-energy conformer or one row per conformer found. Each row carries an
 * energy cell and, optionally, one carried-over input column or the input row key. configure
 * guesses the structure column if none is set and derives, through createOutSpec, the output spec
 * the batch path fills. The batch path also records which output keys came from each input key;
 * that map drives hiliting and is saved and restored as node internals.
 */
package jp.co.selnevio.cheminfo.jchem.conformers;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.ConformerPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * Settings live in plain fields. The string settings hold display labels that serve as keys into
 * the static maps below, so validateSettings checks each label against its map before
 * loadValidatedSettingsFrom copies it in.
 */
@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
final class ConformersNodeModel extends NodeModel {
	// the logger instance
	private static final NodeLogger LOGGER = NodeLogger.getLogger(ConformersNodeModel.class);

	// input port index
	static final int IN_PORT = 0;

	// Factor from kcal/mol to kJ/mol. Plugin energies are taken as kcal/mol and multiplied only
	// when the kJ unit is chosen, so -10.0 becomes -41.84.
	private static final double COEFFICIENT = 4.184;

	// The empty default means no column has been chosen yet; configure then fills it with a
	// structure column found in the input spec.
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	// Besides a column name, this model carries a use-row-ID flag, which findAddColumnIndex
	// reports as -1.
	static final SettingsModelColumnName createAddColumnModel() {
		return new SettingsModelColumnName("add_column", "");
	}

	// Maps the label kept in settings to a force-field id. Only the id "mmff94" switches the
	// plugin to MMFF94; any other id leaves it off.
	static final Map<String, String> FORCE_FIELD = new LinkedHashMap<String, String>();
	// Maps the label to a unit tag. execute compares only against "kcal"; every other tag gets the
	// COEFFICIENT conversion.
	static final Map<String, String> ENERGY_UNIT;
	// Maps the label to the level handed unchanged to setOptimization, from 0 for "Very loose" to
	// 3 for "Very strict".
	static final Map<String, Integer> OPTIMIZATION_LIMIT;

	static {
		FORCE_FIELD.put("Dreiding", "dreiding");
		FORCE_FIELD.put("MMFF94", "mmff94");
	}

	static {
		// Energy unit
		ENERGY_UNIT = new LinkedHashMap<String, String>();
		ENERGY_UNIT.put("kcal/mol", "kcal");
		ENERGY_UNIT.put("kJ/mol", "kJ");
	}

	static {
		// Optimization limit
		OPTIMIZATION_LIMIT = new LinkedHashMap<String, Integer>();
		OPTIMIZATION_LIMIT.put("Very loose", 0);
		OPTIMIZATION_LIMIT.put("Normal", 1);
		OPTIMIZATION_LIMIT.put("Strict", 2);
		OPTIMIZATION_LIMIT.put("Very strict", 3);
	}

	// Default value
	private String m_forceField = "Dreiding";

	// Must be a key of ENERGY_UNIT. The label also appears verbatim in the energy column header
	// built by createOutSpec.
	private String m_energyUnit = "kcal/mol";

	// Must be a key of OPTIMIZATION_LIMIT; an unknown label would make the map lookup in execute
	// return null.
	private String m_optimizationLimit = "Normal";

	// True yields one row per molecule holding its lowest-energy conformer; false yields one row
	// per conformer the plugin returns.
	private boolean m_lowestEnergy = false;

	// Passed to setMaxNumberOfConformers; validateSettings accepts -1 through 1000000000.
	private int m_maxConformers = 10;

	// Passed to setDiversity; validateSettings rejects anything below 0.10.
	private double m_diversityLimit = 0.10;

	// Passed to setTimelimit; validateSettings accepts 0 through 1000000000.
	private int m_timeLimit = 900;

	private boolean m_prehydrogenize = true;

	private boolean m_hyperfine = false;

	// Not a plugin setter; it reaches the plugin as the string "true" or "false" under the
	// "multifrag" parameter key.
	private boolean m_multifrag = false;

	// structure column
	private final SettingsModelString m_column = createStructureColumnModel();

	// add input columns to output
	private boolean m_addInput = false;

	// Add Column
	private final SettingsModelColumnName m_addColumn = createAddColumnModel();

	// This handler object is what downstream nodes see. It stays fixed while the translator
	// feeding it is swapped.
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

	// Maps hilites between input and output row keys, using the mapper the batch execute builds;
	// setInHiLiteHandler replaces it and reset clears its mapper.
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	// Name of the file, inside the node's internals directory, that holds the hilite mapping
	// between sessions.
	private static final String FILE_NAME = "conformersHiLiteInternals.xml";

	private static final String CFGKEY_HILITE = "conformersHiLite";

	/**
	 * Constructor for the node model.
	 */
	ConformersNodeModel() {
		// One input port holding the structures and one output port holding the conformers.
		super(1, 1);
	}

	/**
	 * Creating conformers based on a connection table.
	 */
	private void execute(final RowInput inData, final RowOutput outData, final ExecutionContext exec) throws Exception {

		// The streaming path takes its spec from the row input, since no BufferedDataTable exists
		// here.
		DataTableSpec inSpec = inData.getDataTableSpec();
		// Resolves the configured name to a column index; how a missing column is handled is up to
		// StructureColumnUtil.
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
		int addColumnIndex = -1;
		if (m_addInput) {
			// -1 here means the row key itself is appended instead of a column value.
			addColumnIndex = findAddColumnIndex(inSpec);
		}
		// One plugin instance is set up once and reused; each row only calls setMolecule, so every
		// molecule runs with the same parameters.
		ConformerPlugin plugin = new ConformerPlugin();
		Properties params = new Properties();
		params.put("multifrag", String.valueOf(m_multifrag));
		plugin.setParameters(params);

		// FORCE_FIELD.get returns null for a label that is not a key, so this relies on validated
		// settings.
		if (FORCE_FIELD.get(m_forceField).equals("mmff94")) {
			plugin.setMMFF94(true);
		} else {
			plugin.setMMFF94(false);
		}
		plugin.setOptimization(OPTIMIZATION_LIMIT.get(m_optimizationLimit));
		plugin.setLowestEnergyConformerCalculation(m_lowestEnergy);
		plugin.setMaxNumberOfConformers(m_maxConformers);
		plugin.setDiversity(m_diversityLimit);
		plugin.setTimelimit(m_timeLimit);
		plugin.setPrehydrogenize(m_prehydrogenize);
		plugin.setHyperfine(m_hyperfine);

		// poll returns null once the input is exhausted. Rows whose structure cell is missing are
		// skipped without output or warning.
		DataRow row;
		while ((row = inData.poll()) != null) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					// Converts the cell into a Molecule. A MolFormatException or other failure
					// here is caught below, logged, and drops only this row.
					Molecule mol = MoleculeFactory.create(cell, 0);
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					// A false result means the plugin rejected the molecule; the row is logged
					// with the plugin's message and produces no output.
					if (plugin.run()) {
						if (m_lowestEnergy) { // calculates lowest energy conformer
							List<DataCell> cells = new ArrayList<>();
							Molecule conformer = plugin.getLowestEnergyConformer();
							double energy = plugin.getEnergy();
							// A NaN energy becomes a missing cell rather than a NaN value, so the
							// energy column holds only real numbers or missing values.
							if (Double.isNaN(energy)) {
								cells.add(DataType.getMissingCell());
							} else {
								if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
									cells.add(new DoubleCell(energy));
								} else {
									cells.add(new DoubleCell(COEFFICIENT * energy));
								}
							}
							// In lowest-energy mode the output row keeps the input key, so keys
							// stay one-to-one with the rows that succeeded.
							RowKey rowId = row.getKey();
							DataRow molRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(conformer));
							DataRow fldRow = new DefaultRow(rowId, cells);
							// Column order is conformer, then energy, then the optional extra
							// column, matching createOutSpec.
							DataRow allRow = new JoinedRow(molRow, fldRow);
							if (m_addInput) {
								if (addColumnIndex < 0) {
									// The use-row-ID option appends the input key as a string
									// cell, filling the column createOutSpec names "RowID".
									DataRow addRow = new DefaultRow(rowId, new StringCell(row.getKey().getString()));
									allRow = new JoinedRow(allRow, addRow);
								} else {
									DataRow addRow = new DefaultRow(rowId, row.getCell(addColumnIndex));
									allRow = new JoinedRow(allRow, addRow);
								}
							}
							outData.push(allRow);
							exec.checkCanceled();
						} else { // calculates all conformers
							// Each conformer becomes its own output row, so one input row can
							// produce up to the configured maximum number of rows.
							int conformerCount = plugin.getConformerCount();
							for (int i = 0; i < conformerCount; i++) {
								List<DataCell> cells = new ArrayList<DataCell>();
								Molecule conformer = plugin.getConformer(i);
								double energy = plugin.getEnergy(i);
								if (Double.isNaN(energy)) {
									cells.add(DataType.getMissingCell());
								} else {
									if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
										cells.add(new DoubleCell(energy));
									} else {
										cells.add(new DoubleCell(COEFFICIENT * energy));
									}
								}
								RowKey rowId;
								// Conformer 0 keeps the input key and later ones get a suffix:
								// input "Row3" with three conformers yields Row3, Row3_1 and
								// Row3_2, all unique.
								if (i > 0) {
									rowId = new RowKey(row.getKey().getString() + "_" + i);
								} else {
									rowId = row.getKey();
								}
								DataRow molRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(conformer));
								DataRow fldRow = new DefaultRow(rowId, cells);
								DataRow allRow = new JoinedRow(molRow, fldRow);
								if (m_addInput) {
									if (addColumnIndex < 0) {
										DataRow addRow = new DefaultRow(rowId, new StringCell(row.getKey().getString()));
										allRow = new JoinedRow(allRow, addRow);
									} else {
										DataRow addRow = new DefaultRow(rowId, row.getCell(addColumnIndex));
										allRow = new JoinedRow(allRow, addRow);
									}
								}
								outData.push(allRow);
								exec.checkCanceled();
							}
						}
					} else {
						// The continue changes nothing here, since nothing follows in the loop
						// body for this row.
						LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
						continue;
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (CanceledExecutionException e) {
					// Cancellation and license failures are rethrown to stop the whole run, while
					// every other exception only skips the current row.
					throw e;
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
			}
		}
		// Both ports are closed only after the input is drained; an exception thrown above skips
		// these calls.
		inData.close();
		outData.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		BufferedDataTable dataTable = inData[IN_PORT];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());

		int addColumnIndex = -1;
		if (m_addInput) {
			addColumnIndex = findAddColumnIndex(inSpec);
		}

		// The batch path builds the same spec that configure returned, so the container and the
		// declared output agree.
		DataTableSpec outSpec = createOutSpec(inSpec);
		BufferedDataContainer container = exec.createDataContainer(outSpec);

		// conformerPlugin
		ConformerPlugin plugin = new ConformerPlugin();
		Properties params = new Properties();
		params.put("multifrag", String.valueOf(m_multifrag));
		plugin.setParameters(params);

		if (FORCE_FIELD.get(m_forceField).equals("mmff94")) {
			plugin.setMMFF94(true);
		} else {
			plugin.setMMFF94(false);
		}
		plugin.setOptimization(OPTIMIZATION_LIMIT.get(m_optimizationLimit));
		plugin.setLowestEnergyConformerCalculation(m_lowestEnergy);
		plugin.setMaxNumberOfConformers(m_maxConformers);
		plugin.setDiversity(m_diversityLimit);
		plugin.setTimelimit(m_timeLimit);
		plugin.setPrehydrogenize(m_prehydrogenize);
		plugin.setHyperfine(m_hyperfine);

		// Maps each input key to the output keys made from it, in insertion order. It becomes the
		// hilite mapper once all rows are written.
		Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<>();

		// counter counts output rows for the progress message; recordCount is the index of the
		// current input row, used for the progress fraction.
		int counter = 0;
		int recordCount = 0;
		for (DataRow row : inData[0]) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(cell, 0);
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					if (plugin.run()) {
						if (m_lowestEnergy) { // calculates lowest energy conformer
							List<DataCell> cells = new ArrayList<>();
							Molecule conformer = plugin.getLowestEnergyConformer();
							double energy = plugin.getEnergy();
							if (Double.isNaN(energy)) {
								cells.add(DataType.getMissingCell());
							} else {
								if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
									cells.add(new DoubleCell(energy));
								} else {
									cells.add(new DoubleCell(COEFFICIENT * energy));
								}
							}
							RowKey rowId = row.getKey();
							DataRow molRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(conformer));
							DataRow fldRow = new DefaultRow(rowId, cells);
							DataRow allRow = new JoinedRow(molRow, fldRow);
							if (m_addInput) {
								if (addColumnIndex < 0) {
									DataRow addRow = new DefaultRow(rowId, new StringCell(row.getKey().getString()));
									allRow = new JoinedRow(allRow, addRow);
								} else {
									DataRow addRow = new DefaultRow(rowId, row.getCell(addColumnIndex));
									allRow = new JoinedRow(allRow, addRow);
								}
							}
							container.addRowToTable(allRow);
							// One entry per input row that produced output; in all-conformers mode
							// its set collects Row3, Row3_1, and so on.
							if (transMap.containsKey(row.getKey())) {
								transMap.get(row.getKey()).add(allRow.getKey());
							} else {
								Set<RowKey> set = new LinkedHashSet<>();
								set.add(allRow.getKey());
								transMap.put(row.getKey(), set);
							}
							// With one row per molecule, progress is the input row index over the
							// table size, so row 4 of 10 reports 0.4.
							exec.setProgress((double) recordCount / inData[IN_PORT].getRowCount(),
									"Processing row nr. " + ++counter);
							exec.checkCanceled();
						} else { // calculates all conformers
							int conformerCount = plugin.getConformerCount();
							for (int i = 0; i < conformerCount; i++) {
								List<DataCell> cells = new ArrayList<>();
								Molecule conformer = plugin.getConformer(i);
								double energy = plugin.getEnergy(i);
								if (Double.isNaN(energy)) {
									cells.add(DataType.getMissingCell());
								} else {
									if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
										cells.add(new DoubleCell(energy));
									} else {
										cells.add(new DoubleCell(COEFFICIENT * energy));
									}
								}
								RowKey rowId;
								if (i > 0) {
									rowId = new RowKey(row.getKey().getString() + "_" + i);
								} else {
									rowId = row.getKey();
								}
								DataRow molRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(conformer));
								DataRow fldRow = new DefaultRow(rowId, cells);
								DataRow allRow = new JoinedRow(molRow, fldRow);
								if (m_addInput) {
									if (addColumnIndex < 0) {
										DataRow addRow = new DefaultRow(rowId, new StringCell(row.getKey().getString()));
										allRow = new JoinedRow(allRow, addRow);
									} else {
										DataRow addRow = new DefaultRow(rowId, row.getCell(addColumnIndex));
										allRow = new JoinedRow(allRow, addRow);
									}
								}
								container.addRowToTable(allRow);
								if (transMap.containsKey(row.getKey())) {
									transMap.get(row.getKey()).add(allRow.getKey());
								} else {
									Set<RowKey> set = new LinkedHashSet<>();
									set.add(allRow.getKey());
									transMap.put(row.getKey(), set);
								}
								// Adds the conformer fraction within the current row: input row 4
								// of 10, conformer 2 of 5 gives (4 + 0.4) / 10 = 0.44.
								exec.setProgress(
										(recordCount + (double) i / conformerCount) / inData[IN_PORT].getRowCount(),
										"Processing row nr. " + ++counter);
								exec.checkCanceled();
							}
						}
					} else {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
						continue;
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (CanceledExecutionException e) {
					throw e;
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
			}
			// Advances for rows with missing cells or caught exceptions too, so progress tracks
			// position in the input table.
			recordCount++;
		}
		// The container must be closed before getTable is called.
		container.close();
		// The mapper is installed only after every row is written, so hiliting reflects the full
		// output.
		m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
		return new BufferedDataTable[] { container.getTable() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Dropping the mapper means no hilites are translated until the next execute or
		// loadInternals sets one.
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Validates the license before any spec work, so configure fails early when the calculator
		// license is missing.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Calculator Plugins Category");
		// With no column set, every structure-typed column is visited and the last one wins. The
		// warning fires from the second match on, when the choice was ambiguous.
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
		// Return value ignored; the call is made for its check that the chosen column exists in
		// the spec.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], m_column.getStringValue());
		if (m_addInput) {
			findAddColumnIndex(inSpecs[IN_PORT]);
		}
		// The same builder runs at execute time, so the spec announced here matches the rows
		// produced.
		DataTableSpec outSpec = createOutSpec(inSpecs[IN_PORT]);
		return new DataTableSpec[] { outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// Rows may be streamed and split across partitions, since each input row is handled on its
		// own.
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	// Returns -1 when the row-ID option is set, otherwise the column's index. It throws
	// InvalidSettingsException when no name is set or the name is not in the spec.
	private int findAddColumnIndex(final DataTableSpec spec) throws InvalidSettingsException {
		if (m_addColumn.useRowID()) {
			return -1;
		}
		String addColumn = m_addColumn.getStringValue();
		if (addColumn == null) {
			throw new InvalidSettingsException("Not configured yet");
		}
		// findColumnIndex yields a negative index for an unknown name, which the next branch turns
		// into an error.
		int addColumnIndex = spec.findColumnIndex(addColumn);
		if (addColumnIndex < 0) {
			throw new InvalidSettingsException("No such column in input table: " + addColumn);
		} else {
			return addColumnIndex;
		}
	}

	// Builds the two fixed columns, conformer structure and energy, then optionally one appended
	// column copied from the input or holding the row key.
	private DataTableSpec createOutSpec(final DataTableSpec spec) throws InvalidSettingsException {
		List<DataColumnSpec> outColSpecs = new ArrayList<>();
		final String columnName1 = "Molecule (Conformers)";
		// The header carries the chosen label, e.g. "Energy (kJ/mol)".
		final String columnName2 = "Energy (" + m_energyUnit + ")";
		outColSpecs.add(new DataColumnSpecCreator(columnName1, MrvAdapterCell.RAW_TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(columnName2, DoubleCell.TYPE).createSpec());
		DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
		if (m_addInput) {
			List<DataColumnSpec> appendSpecs = new ArrayList<>();
			String columnName = null;
			DataType columnType = null;
			// addcolumn
			int addColumnIndex = findAddColumnIndex(spec);
			// For the row-ID case the column is a string column named "RowID"; otherwise it copies
			// the input column's name and type.
			if (addColumnIndex < 0) {
				columnName = "RowID";
				columnType = StringCell.TYPE;
			} else {
				DataColumnSpec cspec = spec.getColumnSpec(addColumnIndex);
				columnName = cspec.getName();
				columnType = cspec.getType();
			}
			// getUniqueColumnName renames the appended column if it clashes with one of the two
			// fixed names.
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(outSpec, columnName),
					columnType).createSpec());
			DataColumnSpec[] newColSpecs = appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
			outSpec = AppendedColumnTable.getTableSpec(outSpec, newColSpecs);
		}
		return outSpec;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
		// The old translator is cut off from its output handlers and mapper before being replaced,
		// so it no longer forwards hilites.
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.removeAllToHiliteHandlers();
			// override an existing mapper with a null mapper
			m_hiLiteTrans.setMapper(null);
		}
		// A null handler leaves the old, detached translator in place rather than building a new
		// one.
		if (hiLiteHdl != null) {
			// create a new translator with the new input HiLiteHandler
			m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
			// Links the new translator to the fixed output handler, so downstream nodes keep the
			// same handler object.
			m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		// The same handler is returned for every output index; the node has one output port.
		return m_outHiLiteHdl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		// Each partition gets an operator that runs the row-at-a-time execute on its own slice of
		// the input.
		return new StreamableOperator() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public StreamableOperatorInternals saveInternals() {
				// The operator keeps no state between partitions, so there is nothing to hand back
				// for merging.
				return null;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
				RowInput in = (RowInput) inputs[0];
				RowOutput out = (RowOutput) outputs[0];
				// Assumes the single ports are row-based, as the declared port roles require.
				execute(in, out, exec);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Keys written here must match the ones read in loadValidatedSettingsFrom and
		// validateSettings.
		settings.addString("forceField", m_forceField);
		settings.addString("energyUnit", m_energyUnit);
		settings.addString("optimizationLimit", m_optimizationLimit);
		settings.addBoolean("lowestEnergy", m_lowestEnergy);
		settings.addInt("maxConformers", m_maxConformers);
		settings.addDouble("diversityLimit", m_diversityLimit);
		settings.addInt("timeLimit", m_timeLimit);
		settings.addBoolean("prehydrogenize", m_prehydrogenize);
		settings.addBoolean("hyperfine", m_hyperfine);
		settings.addBoolean("multifrag", m_multifrag);
		// The column models write under their own keys, "structure_column" and "add_column".
		m_column.saveSettingsTo(settings);
		settings.addBoolean("addInput", m_addInput);
		m_addColumn.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Called by the framework only after validateSettings has accepted the same settings, so
		// the labels are known map keys.
		m_forceField = settings.getString("forceField");
		m_energyUnit = settings.getString("energyUnit");
		m_optimizationLimit = settings.getString("optimizationLimit");
		m_lowestEnergy = settings.getBoolean("lowestEnergy");
		m_maxConformers = settings.getInt("maxConformers");
		m_diversityLimit = settings.getDouble("diversityLimit");
		m_timeLimit = settings.getInt("timeLimit");
		m_prehydrogenize = settings.getBoolean("prehydrogenize");
		m_hyperfine = settings.getBoolean("hyperfine");
		m_multifrag = settings.getBoolean("multifrag");
		m_column.loadSettingsFrom(settings);
		// add columns
		m_addInput = settings.getBoolean("addInput", false);
		m_addColumn.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// A missing force-field key defaults to "Dreiding". A missing unit or optimization key
		// throws from getString instead.
		String forceField = settings.getString("forceField", "Dreiding");
		if (FORCE_FIELD.get(forceField) == null) {
			throw new InvalidSettingsException("Force field is invalid");
		}
		String energyUnit = settings.getString("energyUnit");
		if (ENERGY_UNIT.get(energyUnit) == null) {
			throw new InvalidSettingsException("Energy unit is invalid");
		}
		String optimizationLimit = settings.getString("optimizationLimit");
		if (OPTIMIZATION_LIMIT.get(optimizationLimit) == null) {
			throw new InvalidSettingsException("Optimization limit is invalid");
		}
		@SuppressWarnings("unused")
		boolean lowestEnergy = settings.getBoolean("lowestEnergy");
		int maxConformers = settings.getInt("maxConformers");
		// -1 is allowed as a lower bound; its meaning to the plugin is not defined here.
		if (maxConformers < -1 || maxConformers > 1000000000) {
			throw new InvalidSettingsException(
					"Maximum numbers of conformers:value out of range[-1,1000000000]:" + maxConformers);
		}
		double diversityLimit = settings.getDouble("diversityLimit");
		// Only a lower bound is enforced, even though the message quotes a range.
		if (diversityLimit < 0.10) {
			throw new InvalidSettingsException("Diversity limit:value out of range[0.1,1000|:" + diversityLimit);
		}
		int timeLimit = settings.getInt("timeLimit");
		if (timeLimit < 0 || timeLimit > 1000000000) {
			throw new InvalidSettingsException("Timelimit (s):value out of range[0,1000000000]:" + timeLimit);
		}
		@SuppressWarnings("unused")
		boolean prehydrogenize = settings.getBoolean("prehydrogenize");
		@SuppressWarnings("unused")
		boolean hyperfine = settings.getBoolean("hyperfine");
		@SuppressWarnings("unused")
		boolean multifrag = settings.getBoolean("multifrag", false);
		// Delegates column checks to the models so their own keys are validated the same way they
		// are read.
		m_column.validateSettings(settings);
		// add columns
		@SuppressWarnings("unused")
		boolean addInput = settings.getBoolean("addInput", false);
		m_addColumn.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Restores the input-to-output key mapping written by saveInternals, so hiliting works
		// after a workflow is reopened without running again.
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);
		try {
			m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (InvalidSettingsException e) {
			// Settings errors in the stored mapping are rethrown as IOException to fit this
			// method's signature.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Without a mapper, for example after reset, an empty config is still written, so the file
		// exists for loadInternals.
		Config config = new NodeSettings(CFGKEY_HILITE);
		DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans.getMapper();
		if (mapper != null) {
			mapper.save(config);
		}
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		// Writes the config to the same file name loadInternals reads back.
		config.saveToXML(fos);
	}
}
