/*
 * Appends elemental-analysis results for a structure column to every row as extra columns, one per
 * chosen output. configure checks the license, guesses the structure column if none is set, and
 * derives the output spec from createColumnRearranger. execute and createStreamableOperator build
 * the same rearranger, whose cell factory runs a per-thread ElementalAnalyserPlugin on each
 * molecule and turns each chosen output key into a cell through cell(). Settings hold one boolean
 * per OUTPUTS key, two plugin flags and the column name, and validateSettings rejects a selection
 * with no output.
 */
package jp.co.selnevio.cheminfo.jchem.elementalanalysis;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.ElementalAnalyserPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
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
 * Node model that appends the elemental analysis calculated by ElementalAnalyserPlugin: one column
 * per chosen output, in the dialog's order.
 */
final class ElementalAnalysisNodeModel extends NodeModel implements StreamableFunctionProducer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ElementalAnalysisNodeModel.class);

	/**
	 * Index of the only input port, shared by configure, execute and createStreamableOperator.
	 */
	static final int IN_PORT = 0;

	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/** The output keys, in column order, mapped to their column names. */
	static final Map<String, String> OUTPUTS = new LinkedHashMap<String, String>();
	static {
		// Insertion order here fixes the order of the appended columns and of each row's cell
		// array; each key is also the settings key and a case label in cell().
		OUTPUTS.put("mass", "Mass");
		OUTPUTS.put("exactMass", "Exact mass");
		OUTPUTS.put("formula", "Formula");
		OUTPUTS.put("isotopeFormula", "Isotope formula");
		OUTPUTS.put("dotDisconnectedFormula", "Dot-disconnected formula");
		OUTPUTS.put("groupedDotDisconnectedFormula", "Grouped dot-disconnected formula");
		OUTPUTS.put("dotDisconnectedIsotopeFormula", "Dot-disconnected isotope formula");
		OUTPUTS.put("isotopeDistribution", "Mass spectrum");
		OUTPUTS.put("composition", "Composition");
		OUTPUTS.put("isotopeComposition", "Isotope composition");
		OUTPUTS.put("atomCount", "Atom count");
	}

	/** The chosen outputs, by key of OUTPUTS; all true by default, as in the dialog. */
	private final Map<String, Boolean> m_outputs = new LinkedHashMap<String, Boolean>();

	/**
	 * Sent to the plugin as its "formulafrompseudo" parameter and saved under the same key; it is
	 * read when a thread first asks for its plugin.
	 */
	private boolean m_formulafrompseudo = true;

	/**
	 * Sent to the plugin as its "symbolD" parameter and saved under the same key, read at the same
	 * point as m_formulafrompseudo.
	 */
	private boolean m_symbolD = true;

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Constructor for the node model.
	 */
	ElementalAnalysisNodeModel() {
		super(1, 1);
		// Every OUTPUTS key gets an entry, so the Boolean unboxed in createColumnRearranger is
		// never null.
		for (String key : OUTPUTS.keySet()) {
			m_outputs.put(key, Boolean.TRUE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		// The rearranger is built again from the actual input spec, so the appended columns match
		// what configure reported for the same settings.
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
			// Example: with structure columns A and C and a string column B between them, A is set
			// first without a warning, then C replaces it and triggers the warning; with exactly
			// one structure column no warning is shown.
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
		return new DataTableSpec[] { createColumnRearranger(inSpecs[IN_PORT]).createSpec() };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// Rows can be streamed and split across partitions because each row's cells depend only on
		// that row.
		return new InputPortRole[] { InputPortRole.DISTRIBUTED_STREAMABLE };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		return new OutputPortRole[] { OutputPortRole.DISTRIBUTED };
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		// Resolved once per rearranger and captured by the cell factory below.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
		// One plugin for each thread, as the cells are computed concurrently.
		final ThreadLocal<ElementalAnalyserPlugin> pluginLocal = new ThreadLocal<ElementalAnalyserPlugin>() {
			@Override
			protected ElementalAnalyserPlugin initialValue() {
				try {
					ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
					Properties params = new Properties();
					params.put("formulafrompseudo", String.valueOf(m_formulafrompseudo));
					params.put("symbolD", String.valueOf(m_symbolD));
					plugin.setParameters(params);
					return plugin;
				} catch (final PluginException e) {
					// Thrown from pluginLocal.get() inside getCells, where the generic Exception
					// branch catches it, so the row gets missing cells and a warning.
					throw new RuntimeException(e.getMessage());
				}
			}
		};
		final List<String> keys = new ArrayList<String>();
		List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
		for (Map.Entry<String, String> output : OUTPUTS.entrySet()) {
			if (m_outputs.get(output.getKey())) {
				String key = output.getKey();
				// Must agree with the cell class cell() returns for the same key: IntCell for
				// atomCount, DoubleCell for the two masses, StringCell otherwise.
				DataType type = key.equals("atomCount") ? IntCell.TYPE
						: key.equals("mass") || key.equals("exactMass") ? DoubleCell.TYPE : StringCell.TYPE;
				keys.add(key);
				// getUniqueColumnName changes the name if an input column already has it, so an
				// input column such as "Mass" is not clashed with.
				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, output.getValue()), type)
						.createSpec());
			}
		}
		// The true flag lets rows be computed concurrently, which is why each thread gets its own
		// plugin from pluginLocal.
		result.append(new AbstractCellFactory(true, appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()])) {
			@Override
			public DataCell[] getCells(final DataRow row) {
				DataCell[] cells = new DataCell[keys.size()];
				// Starting with all cells missing makes every early return give a row of the
				// correct length.
				Arrays.fill(cells, DataType.getMissingCell());
				DataCell structureCell = row.getCell(index);
				if (structureCell.isMissing()) {
					return cells;
				}
				try {
					ElementalAnalyserPlugin plugin = pluginLocal.get();
					Molecule mol = MoleculeFactory.create(structureCell, 0);
					// A molecule rejected here, or a failed run below, leaves every output of the
					// row missing.
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					// A false result is reported with the plugin's own error message instead of an
					// exception.
					if (!plugin.run()) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
						return cells;
					}
					// cells[i] belongs to keys.get(i), which has the same order as appendSpecs, so
					// each value lands in its declared column.
					for (int i = 0; i < cells.length; i++) {
						cells[i] = cell(plugin, keys.get(i));
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (LicenseException e) {
					// License failures are rethrown so the node fails rather than filling the
					// table with missing cells.
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					// Refilling matters when the failure comes partway through the loop above:
					// without it the earlier outputs would stay filled beside missing ones.
					Arrays.fill(cells, DataType.getMissingCell());
				}
				return cells;
			}
		});
		return result;
	}

	/** @return the cell of one output for the plugin's last molecule */
	private static DataCell cell(final ElementalAnalyserPlugin plugin, final String key) {
		// keys only ever holds OUTPUTS keys, and atomCount is the only one not listed as a case,
		// so it is the only key reaching default.
		switch (key) {
		case "mass":
			return new DoubleCell(plugin.getMass());
		case "exactMass":
			return new DoubleCell(plugin.getExactMass());
		case "formula":
			return new StringCell(plugin.getFormula());
		case "isotopeFormula":
			return new StringCell(plugin.getIsotopeFormula());
		case "dotDisconnectedFormula":
			return new StringCell(plugin.getDotDisconnectedFormula());
		case "groupedDotDisconnectedFormula":
			return new StringCell(plugin.getGroupedDotDisconnectedFormula());
		case "dotDisconnectedIsotopeFormula":
			return new StringCell(plugin.getDotDisconnectedIsotopeFormula());
		case "isotopeDistribution":
			return new StringCell(plugin.getMassSpectrum());
		case "composition":
			return new StringCell(plugin.getComposition());
		case "isotopeComposition":
			return new StringCell(plugin.getIsotopeComposition());
		default:
			return new IntCell(plugin.getAtomCount());
		}
	}

	@Override
	public StreamableFunction createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		// Streaming uses the same rearranger as execute; the port spec is cast to a table spec for
		// column lookup.
		return createColumnRearranger((DataTableSpec) inSpecs[IN_PORT]).createStreamableFunction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each output flag is stored under its OUTPUTS key, which loadValidatedSettingsFrom and
		// validateSettings read back.
		for (Map.Entry<String, Boolean> output : m_outputs.entrySet()) {
			settings.addBoolean(output.getKey(), output.getValue());
		}
		settings.addBoolean("formulafrompseudo", m_formulafrompseudo);
		settings.addBoolean("symbolD", m_symbolD);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Each OUTPUTS key must be present, since getBoolean without a default throws
		// InvalidSettingsException for an absent key.
		for (String key : OUTPUTS.keySet()) {
			m_outputs.put(key, settings.getBoolean(key));
		}
		m_formulafrompseudo = settings.getBoolean("formulafrompseudo");
		m_symbolD = settings.getBoolean("symbolD");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// ORs the flags together; one true output is enough to pass.
		boolean any = false;
		for (String key : OUTPUTS.keySet()) {
			any |= settings.getBoolean(key);
		}
		// At least one output must be chosen, or no column would be appended.
		if (!any) {
			throw new InvalidSettingsException("Type:no selection");
		}
		// These reads only check that both flags exist; the values are discarded here and loaded
		// later in loadValidatedSettingsFrom.
		settings.getBoolean("formulafrompseudo");
		settings.getBoolean("symbolD");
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
