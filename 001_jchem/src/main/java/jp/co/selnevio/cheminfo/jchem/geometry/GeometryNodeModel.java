/*
 * Appends geometry descriptor columns (Dreiding and MMFF94 energies, projection areas and radii,
 * perpendicular lengths, van der Waals volume, and a molecule annotated with steric hindrance) to
 * each row, computed by ChemAxon's GeometryPlugin from a chosen structure column. configure checks
 * the license, guesses the structure column when none is set, and derives the output spec from the
 * same ColumnRearranger that execute and the streaming operator use, so all three agree on the
 * columns. The boolean and string settings fields decide which columns are appended and how the
 * plugin is set up; they are read when the rearranger is built and again inside each row's cell
 * computation. The order in which column specs are appended must match the order in which getCells
 * adds cells.
 */
package jp.co.selnevio.cheminfo.jchem.geometry;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.GeometryPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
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
 * Node model that appends geometry descriptors calculated by GeometryPlugin.
 */
final class GeometryNodeModel extends NodeModel implements StreamableFunctionProducer {
	
	/** NodeLogger. */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(GeometryNodeModel.class);
	
	/** Index of inport. */
	static final int IN_PORT = 0;
	
	/** Conversion factor from kcal to kJ. */
	private static final double COEFFICIENT = 4.184;
	
	/**
	 * Create SettingsModel for the column selection.
	 * 
	 * @return SettingsModelString
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty default means no column is chosen yet, which lets configure pick one
		// automatically.
		return new SettingsModelString("structure_column", "");
	}
	
	/** Map of energy unit. */
	static final Map<String, String> ENERGY_UNIT = new LinkedHashMap<>();
	/**
	 * Maps the optimization labels shown to the user to the integer levels passed to
	 * GeometryPlugin.setOptimization; the static block fills it.
	 */
	static final Map<String, Integer> OPTIMIZATION_LIMIT;
	
	/** Calculate Dreiding energy. */
	private boolean m_dreidingEnergy = true;
	
	/** Calculate MMFF94 energy. */
	private boolean m_MMFF94Energy = true;
	
	/** Calculate steric hindrance. */
	private boolean m_stericHindrance = true;
	
	/** Calculate minimal projection area. */
	private boolean m_minimalProjectionArea = true;
	
	/** Calculate maximal projection area. */
	private boolean m_maximalProjectionArea = true;
	
	/** Calculate minimal projection radius. */
	private boolean m_minimalProjectionRadius = true;
	
	/** Calculate maximal projection radius. */
	private boolean m_maximalProjectionRadius = true;
	
	/** Calculate distance of perpendicular to minimal area. */
	private boolean m_distancePerpendicularMinArea = true;
	
	/** Calculate distance of perpendicular to maximal area. */
	private boolean m_distancePerpendicularMaxArea = true;
	
	/** Calculate van der Waals volume. */
	private boolean m_vanDerWaalsVolume = true;
	
	/** kcal/mol or kJ/mol. */
	private String m_energyUnit = "kcal/mol";
	
	/**
	 * Passed to setMMFF94Optimization when each thread's plugin is created.
	 */
	private boolean m_MMFF94Projection = false;
	/**
	 * Passed to setOptimizeProjection when each thread's plugin is created.
	 */
	private boolean m_optimizeProjection = false;
	
	/**
	 * Passed to setCalculateForLEConformer; the optimization level is applied only when this is
	 * "if2D" or "always".
	 */
	private String m_leConformer = "if2D";
	
	/**
	 * Must be a key of OPTIMIZATION_LIMIT, because the plugin initializer unboxes the looked-up
	 * value; validateSettings rejects any other label.
	 */
	private String m_optimizationLimit = "Normal";
	
	/** SettingsModel for the column selection. */
	private final SettingsModelString m_column = createStructureColumnModel();
	
	static {
		// Keys are the labels stored in settings and shown in column names; values are short tags,
		// and getCells converts energies unless the tag is "kcal".
		ENERGY_UNIT.put("kcal/mol", "kcal");
		ENERGY_UNIT.put("kJ/mol", "kJ");
		OPTIMIZATION_LIMIT = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, so iterating the labels lists them from loosest to
		// strictest.
		OPTIMIZATION_LIMIT.put("Very loose", Integer.valueOf(0));
		OPTIMIZATION_LIMIT.put("Normal", Integer.valueOf(1));
		OPTIMIZATION_LIMIT.put("Strict", Integer.valueOf(2));
		OPTIMIZATION_LIMIT.put("Very strict", Integer.valueOf(3));
	}
	
	/**
	 * Constructor for the node model.
	 */
	GeometryNodeModel() {
		// One input table and one output table.
		super(1, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		// The rearranger is rebuilt from the current input spec so its column index and output
		// columns match this table.
		ColumnRearranger rearranger = createColumnRearranger(inSpec);
		// The framework applies the rearranger row by row, keeps the input columns and appends the
		// computed ones, using exec for progress and cancellation.
		BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);
		return new BufferedDataTable[] { outTable };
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
		// The license check runs before any spec work, on every configure.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Calculator Plugins Category");
		
		// Guessing happens only when no column is configured, and the guess is stored in m_column,
		// so it persists into execution and saved settings.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			
			// Every structure-typed column overwrites the selection, so the last one wins. With
			// columns A (structure), B (number), C (structure): A is set with no warning, then C
			// is set and the warning names 'C'. The warning appears only when there is more than
			// one candidate.
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage(new StringBuilder().append("Guessed structure column name '")
								.append(m_column.getStringValue()).append("'.").toString());
					}
					isAmbiguous = true;
				}
			}
		}
		
		// Building the real rearranger here makes the declared output spec identical to what
		// execute will produce.
		ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
		return new DataTableSpec[] { rearranger.createSpec() };
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// Rows are computed independently, so the input can be streamed and split across
		// partitions.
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
	
	/**
	 * Create ColumnRearranger.
	 * 
	 * @param  spec                     DataTableSpec
	 * @return                          ColumnRearranger
	 * @throws InvalidSettingsException
	 */
	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		// The structure column index is resolved once per rearranger and captured by the cell
		// factory below.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
		// A per-thread plugin is used because the cell factory is created with concurrent
		// processing enabled, and each plugin holds the current molecule and its results between
		// setMolecule, run and the getters. Each thread builds and configures its plugin lazily on
		// its first get, reading the option fields at that moment.
		final ThreadLocal<GeometryPlugin> pluginLocal = new ThreadLocal<GeometryPlugin>() {
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected GeometryPlugin initialValue() {
				GeometryPlugin plugin = new GeometryPlugin();
				// Every calculation is switched on regardless of the output toggles; the toggles
				// only decide which results become cells.
				plugin.setCalculateEnergy(true);
				plugin.setCalculateVolume(true);
				plugin.setCalculateMMFF94Energy(true);
				plugin.setCalculateMoleculeProjections(true);
				plugin.setMMFF94Optimization(m_MMFF94Projection);
				plugin.setOptimizeProjection(m_optimizeProjection);
				plugin.setCalculateForLEConformer(m_leConformer);
				// 最適化するならレベル設定
				if (m_leConformer.equals("if2D") || m_leConformer.equals("always")) {
					// The cast unboxes the Integer level for the validated label; for example
					// "Strict" gives level 2.
					plugin.setOptimization((int) OPTIMIZATION_LIMIT.get(m_optimizationLimit));
				}
				return plugin;
			}
		};
		
		// Specs are appended in a fixed order that getCells repeats exactly. The hindrance
		// molecule column comes last even though its flag is stored third in the settings.
		List<DataColumnSpec> appendSpecs = new ArrayList<>();
		// The energy column names embed the unit label, for example "Dreiding energy (kJ/mol)".
		String columnName1 = new StringBuilder().append("Dreiding energy (").append(m_energyUnit).append(")")
				.toString();
		String columnName2 = new StringBuilder().append("MMFF94 energy (").append(m_energyUnit).append(")").toString();
		String columnName3 = "Minimal projection area";
		String columnName4 = "Maximal projection area";
		String columnName5 = "Minimal projection radius";
		String columnName6 = "Maximal projection radius";
		String columnName7 = "Length perpendicular to the min area";
		String columnName8 = "Length perpendicular to the max area";
		String columnName9 = "van der Waals volume";
		String columnName10 = "Molecule (Geometry)";
		
		if (m_dreidingEnergy) {
			// getUniqueColumnName renames an appended column if the input already has a column
			// with that name.
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName1),
					DoubleCell.TYPE).createSpec());
		}
		if (m_MMFF94Energy) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName2),
					DoubleCell.TYPE).createSpec());
		}
		if (m_minimalProjectionArea) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName3),
					DoubleCell.TYPE).createSpec());
		}
		if (m_maximalProjectionArea) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName4),
					DoubleCell.TYPE).createSpec());
		}
		if (m_minimalProjectionRadius) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName5),
					DoubleCell.TYPE).createSpec());
		}
		if (m_maximalProjectionRadius) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName6),
					DoubleCell.TYPE).createSpec());
		}
		if (m_distancePerpendicularMinArea) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName7),
					DoubleCell.TYPE).createSpec());
		}
		if (m_distancePerpendicularMaxArea) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName8),
					DoubleCell.TYPE).createSpec());
		}
		if (m_vanDerWaalsVolume) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName9),
					DoubleCell.TYPE).createSpec());
		}
		if (m_stericHindrance) {
			// This column holds a molecule rather than a number, so it uses the adapter cell type.
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName10),
					MrvAdapterCell.RAW_TYPE).createSpec());
		}
		
		DataColumnSpec[] newColSpecs = appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
		
		// The true argument lets the framework call getCells for different rows in parallel, which
		// is why the plugin is thread-local.
		result.append(new AbstractCellFactory(true, newColSpecs) {
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public DataCell[] getCells(final DataRow row) {
				List<DataCell> cells = new ArrayList<>();
				DataCell structureCell = row.getCell(index);
				// A missing structure yields one missing cell per appended column, so the row
				// width always matches the spec.
				if (structureCell.isMissing()) {
					for (int i = 0; i < this.getColumnSpecs().length; i++) {
						cells.add(DataType.getMissingCell());
					}
				} else {
					try {
						// Returns this thread's plugin, creating and configuring it on first use.
						GeometryPlugin plugin = pluginLocal.get();
						Molecule mol = MoleculeFactory.create(structureCell, 0);
						plugin.checkMolecule(mol);
						plugin.setMolecule(mol, true, false);
						// A failed run is logged with its row key and the plugin's message, and
						// the whole row gets missing cells.
						if (!plugin.run()) {
							LOGGER.warn(new StringBuilder().append("Row ").append(row.getKey().getString())
									.append(" : ").append(plugin.getErrorMessage()).toString());
							for (int i = 0; i < this.getColumnSpecs().length; i++) {
								cells.add(DataType.getMissingCell());
							}
						} else {
							// Each enabled result adds exactly one cell, and NaN becomes a missing
							// cell, so the cell count equals the number of enabled columns.
							if (m_dreidingEnergy) {
								double energy = plugin.getDreidingEnergy();
								if (Double.isNaN(energy)) {
									cells.add(DataType.getMissingCell());
								} else if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
									cells.add(new DoubleCell(energy));
								} else {
									// Converts kcal/mol to kJ/mol; for example 10 kcal/mol becomes
									// 4.184 × 10 = 41.84 kJ/mol.
									cells.add(new DoubleCell(COEFFICIENT * energy));
								}
							}
							if (m_MMFF94Energy) {
								double energy = plugin.getMMFF94Energy();
								if (Double.isNaN(energy)) {
									cells.add(DataType.getMissingCell());
								} else if (ENERGY_UNIT.get(m_energyUnit).equals("kcal")) {
									cells.add(new DoubleCell(energy));
								} else {
									cells.add(new DoubleCell(COEFFICIENT * energy));
								}
							}
							if (m_minimalProjectionArea) {
								double minimalProjectionArea = plugin.getMinimalProjectionArea();
								if (Double.isNaN(minimalProjectionArea)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(minimalProjectionArea));
								}
							}
							if (m_maximalProjectionArea) {
								double maximalProjectionArea = plugin.getMaximalProjectionArea();
								if (Double.isNaN(maximalProjectionArea)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(maximalProjectionArea));
								}
							}
							if (m_minimalProjectionRadius) {
								double minimalProjectionRadius = plugin.getMinimalProjectionRadius();
								if (Double.isNaN(minimalProjectionRadius)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(minimalProjectionRadius));
								}
							}
							if (m_maximalProjectionRadius) {
								double maximalProjectionRadius = plugin.getMaximalProjectionRadius();
								if (Double.isNaN(maximalProjectionRadius)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(maximalProjectionRadius));
								}
							}
							if (m_distancePerpendicularMinArea) {
								// getMinZ supplies the length perpendicular to the minimal
								// projection area, and getMaxZ below the one for the maximal area.
								double distancePerpendicularMinArea = plugin.getMinZ();
								if (Double.isNaN(distancePerpendicularMinArea)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(distancePerpendicularMinArea));
								}
							}
							if (m_distancePerpendicularMaxArea) {
								double distancePerpendicularMaxArea = plugin.getMaxZ();
								if (Double.isNaN(distancePerpendicularMaxArea)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(distancePerpendicularMaxArea));
								}
							}
							if (m_vanDerWaalsVolume) {
								double vanDerWaalsVolume = plugin.getVolume();
								if (Double.isNaN(vanDerWaalsVolume)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(vanDerWaalsVolume));
								}
							}
							if (m_stericHindrance) {
								// The labels are written onto a copy, so the plugin's own
								// calculated molecule is left unchanged.
								Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
								// When the input was not aromatized, the output is dearomatized so
								// its bond representation follows the input.
								if (!plugin.isInputMoleculeAromatized()) {
									calcMol.dearomatize();
								}
								// For each atom, the hindrance result is formatted as a string and
								// attached as that atom's extra label, which is shown with the
								// structure.
								for (int i = 0; i < calcMol.getAtomCount(); i++) {
									Object result = plugin.getResult("hindrance", i);
									String label = plugin.getResultAsString("hindrance", i, result);
									calcMol.getAtom(i).setExtraLabel(label);
								}
								cells.add(MrvCellFactory.createAdapterCell(calcMol));
							}
						}
					} catch (MolFormatException e) {
						// A structure that cannot be read is logged and the whole row gets missing
						// cells.
						LOGGER.warn(new StringBuilder().append("Row ").append(row.getKey().getString()).append(" : ")
								.append(e.getMessage()).toString(), e);
						for (int i = 0; i < this.getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					} catch (PluginException e) {
						// Clearing first discards any cells already added before the failure, so
						// the row does not end up with more cells than columns.
						cells.clear();
						LOGGER.warn(new StringBuilder().append("Row ").append(row.getKey().getString()).append(" : ")
								.append(e.getMessage()).toString(), e);
						for (int i = 0; i < this.getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					} catch (LicenseException e) {
						// License failures propagate out of getCells instead of being turned into
						// missing cells.
						throw e;
					} catch (Exception e) {
						// Any other failure is handled like a plugin failure: partial cells are
						// dropped and replaced by a full row of missing cells.
						cells.clear();
						LOGGER.warn(new StringBuilder().append("Row ").append(row.getKey().getString()).append(" : ")
								.append(e.getMessage()).toString(), e);
						for (int i = 0; i < this.getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					}
				}
				return cells.toArray(new DataCell[cells.size()]);
			}
		});
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamableFunction createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		DataTableSpec in = (DataTableSpec) inSpecs[IN_PORT];
		// The streaming path uses the same rearranger as execute, so streamed and batch output
		// have the same columns and values.
		return createColumnRearranger(in).createStreamableFunction();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// The keys written here must match those read in loadValidatedSettingsFrom and
		// validateSettings.
		settings.addBoolean("dreidingEnergy", m_dreidingEnergy);
		settings.addBoolean("MMFF94Energy", m_MMFF94Energy);
		settings.addBoolean("stericHindrance", m_stericHindrance);
		settings.addBoolean("minimalProjectionArea", m_minimalProjectionArea);
		settings.addBoolean("maximalProjectionArea", m_maximalProjectionArea);
		settings.addBoolean("minimalProjectionRadius", m_minimalProjectionRadius);
		settings.addBoolean("maximalProjectionRadius", m_maximalProjectionRadius);
		settings.addBoolean("distancePerpendicularMinArea", m_distancePerpendicularMinArea);
		settings.addBoolean("distancePerpendicularMaxArea", m_distancePerpendicularMaxArea);
		settings.addBoolean("vanDerWaalsVolume", m_vanDerWaalsVolume);
		settings.addString("energyUnit", m_energyUnit);
		settings.addBoolean("MMFF94Projection", m_MMFF94Projection);
		settings.addBoolean("optimizeProjection", m_optimizeProjection);
		settings.addString("leConformer", m_leConformer);
		settings.addString("optimizationLimit", m_optimizationLimit);
		// The structure column is stored under the key given in createStructureColumnModel.
		m_column.saveSettingsTo(settings);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// By the NodeModel contract, this runs only after validateSettings has accepted the same
		// settings, so the unit and optimization labels are already known keys.
		m_dreidingEnergy = settings.getBoolean("dreidingEnergy");
		m_MMFF94Energy = settings.getBoolean("MMFF94Energy");
		m_stericHindrance = settings.getBoolean("stericHindrance");
		m_minimalProjectionArea = settings.getBoolean("minimalProjectionArea");
		m_maximalProjectionArea = settings.getBoolean("maximalProjectionArea");
		m_minimalProjectionRadius = settings.getBoolean("minimalProjectionRadius");
		m_maximalProjectionRadius = settings.getBoolean("maximalProjectionRadius");
		m_distancePerpendicularMinArea = settings.getBoolean("distancePerpendicularMinArea");
		m_distancePerpendicularMaxArea = settings.getBoolean("distancePerpendicularMaxArea");
		m_vanDerWaalsVolume = settings.getBoolean("vanDerWaalsVolume");
		m_energyUnit = settings.getString("energyUnit");
		m_MMFF94Projection = settings.getBoolean("MMFF94Projection");
		m_optimizeProjection = settings.getBoolean("optimizeProjection");
		m_leConformer = settings.getString("leConformer");
		m_optimizationLimit = settings.getString("optimizationLimit");
		m_column.loadSettingsFrom(settings);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Requires at least one output to be selected; if all ten flags are false, validation
		// fails with "Type:no selection".
		boolean dreidingEnergy = settings.getBoolean("dreidingEnergy");
		boolean MMFF94Energy = settings.getBoolean("MMFF94Energy");
		boolean stericHindrance = settings.getBoolean("stericHindrance");
		boolean minimalProjectionArea = settings.getBoolean("minimalProjectionArea");
		boolean maximalProjectionArea = settings.getBoolean("maximalProjectionArea");
		boolean minimalProjectionRadius = settings.getBoolean("minimalProjectionRadius");
		boolean maximalProjectionRadius = settings.getBoolean("maximalProjectionRadius");
		boolean distancePerpendicularMinArea = settings.getBoolean("distancePerpendicularMinArea");
		boolean distancePerpendicularMaxArea = settings.getBoolean("distancePerpendicularMaxArea");
		boolean vanDerWaalsVolume = settings.getBoolean("vanDerWaalsVolume");
		if (!dreidingEnergy && !MMFF94Energy && !stericHindrance && !minimalProjectionArea && !maximalProjectionArea
				&& !minimalProjectionRadius && !maximalProjectionRadius && !distancePerpendicularMinArea
				&& !distancePerpendicularMaxArea && !vanDerWaalsVolume) {
			throw new InvalidSettingsException("Type:no selection");
		}
		
		String energyUnit = settings.getString("energyUnit");
		// Only labels present in ENERGY_UNIT are accepted, which keeps the unit lookup in getCells
		// from returning null.
		if (ENERGY_UNIT.get(energyUnit) == null) {
			throw new InvalidSettingsException("Energy unit is invalid");
		}
		
		// These values are read only to confirm that the keys exist, since a missing key makes the
		// getter throw InvalidSettingsException. The leConformer value itself is not checked
		// against any list.
		settings.getBoolean("MMFF94Projection");
		settings.getBoolean("optimizeProjection");
		settings.getString("leConformer");
		String optimizationLimit = settings.getString("optimizationLimit");
		if (OPTIMIZATION_LIMIT.get(optimizationLimit) == null) {
			throw new InvalidSettingsException("Optimization limit is invalid");
		}
		
		// Lets the column settings model check its own entry as well.
		m_column.validateSettings(settings);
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
