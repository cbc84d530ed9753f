/*
 * Appends, for each input row, a copy of the chosen structure in which every atom is labelled with
 * its partial charge from the chemaxon ChargePlugin. configure picks or guesses the structure
 * column and returns the spec of the one appended column; execute and the streaming path build the
 * same ColumnRearranger. Plugins are created lazily, one per thread, from the option fields.
 * loadValidatedSettingsFrom sets those fields after validateSettings has checked them. A row that
 * fails gets a missing cell and a logged warning, except for license failures, which propagate.
 */
package jp.co.selnevio.cheminfo.jchem.charge;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.ChargePlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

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
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.StreamableFunction;
import org.knime.core.node.streamable.StreamableFunctionProducer;

/**
 * Node model that appends the structure with the partial charge of each atom, calculated by
 * ChargePlugin, as the atom's label.
 */
final class ChargeNodeModel extends NodeModel implements StreamableFunctionProducer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ChargeNodeModel.class);

	static final int IN_PORT = 0;

	/**
	 * Makes a settings model under the key "structure_column" with an empty default. An empty
	 * value makes configure pick the column itself.
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/** The labels stored under "type", mapped to the plugin's result types. */
	static final Map<String, String> TYPE = new LinkedHashMap<String, String>();
	static {
		// The label is what gets stored and what appears in the column name. The mapped value is
		// the result type passed to getResult and getResultAsString.
		TYPE.put("Total", "total");
		TYPE.put("Pi", "pi");
		TYPE.put("Sigma", "sigma");
	}

	/**
	 * Defaults are total charge with implicit hydrogens and resonance on. The pH of 7.4 is only
	 * used once the major microspecies option is switched on.
	 */
	private String m_type = "Total";
	private boolean m_implicitH = true;
	private boolean m_resonant = true;
	private boolean m_majormicro = false;
	private double m_pH = 7.4;

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Constructor for the node model.
	 */
	ChargeNodeModel() {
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
			// The last structure column found wins. For example, with structure columns A then B,
			// B is kept and the warning names it.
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
		// Builds the same rearranger that execute uses, so this spec matches the column appended
		// at run time.
		return new DataTableSpec[] { createColumnRearranger(inSpecs[IN_PORT]).createSpec() };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		return new InputPortRole[] { InputPortRole.DISTRIBUTED_STREAMABLE };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		return new OutputPortRole[] { OutputPortRole.DISTRIBUTED };
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
		// The default "Total" and every label that passes validation are keys of TYPE, so this
		// lookup yields a result type.
		final String type = TYPE.get(m_type);
		// One plugin for each thread, set up from the settings in force when the thread first
		// asks for it.
		final ThreadLocal<ChargePlugin> pluginLocal = new ThreadLocal<ChargePlugin>() {
			@Override
			protected ChargePlugin initialValue() {
				try {
					// The boolean options reach the plugin as the strings "true" or "false", under
					// the keys "implh" and "resonance".
					ChargePlugin plugin = new ChargePlugin();
					Properties params = new Properties();
					params.put("implh", String.valueOf(m_implicitH));
					params.put("resonance", String.valueOf(m_resonant));
					plugin.setParameters(params);
					// setpH is called only when the major microspecies option is on; otherwise the
					// plugin is given no pH.
					if (m_majormicro) {
						plugin.setpH(m_pH);
					}
					return plugin;
				} catch (final PluginException e) {
					// initialValue cannot throw checked exceptions, so the error surfaces from
					// pluginLocal.get() inside getCell. The catch-all there turns it into a
					// missing cell.
					throw new RuntimeException(e.getMessage());
				}
			}
		};
		// e.g. "Molecule (Total charge)", or "Molecule (Pi charge) at pH=7.4"
		String columnName = "Molecule (" + m_type + " charge)" + (m_majormicro ? " at pH=" + m_pH : "");
		// The name is made unique against the input columns. The column holds raw Marvin adapter
		// cells.
		DataColumnSpecCreator appendSpec = new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName),
				MrvAdapterCell.RAW_TYPE);
		// The true argument allows concurrent rows; the ThreadLocal keeps each thread on its own
		// plugin instance.
		result.append(new SingleCellFactory(true, appendSpec.createSpec()) {
			@Override
			public DataCell getCell(final DataRow row) {
				final DataCell structureCell = row.getCell(index);
				if (structureCell.isMissing()) {
					return DataType.getMissingCell();
				}
				try {
					ChargePlugin plugin = pluginLocal.get();
					Molecule mol = MoleculeFactory.create(structureCell, 0);
					// An exception from checking or setting the molecule falls to the catches
					// below, and the row gets a missing cell unless the exception is a license
					// failure.
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					// A false result from run is not an exception: the plugin's own message is
					// logged and the row gets a missing cell.
					if (!plugin.run()) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
						return DataType.getMissingCell();
					}
					// The labels go on a clone, in the input's aromatic or Kekule form.
					Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
					if (!plugin.isInputMoleculeAromatized()) {
						calcMol.dearomatize();
					}
					// Atom index i of the clone is also the plugin's result index. The formatted
					// value becomes that atom's extra label.
					for (int i = 0; i < calcMol.getAtomCount(); i++) {
						Object charge = plugin.getResult(type, i);
						calcMol.getAtom(i).setExtraLabel(plugin.getResultAsString(type, i, charge));
					}
					return MrvCellFactory.createAdapterCell(calcMol);
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (final PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (final LicenseException e) {
					// License failures are rethrown, so they stop the run rather than leaving
					// missing cells.
					throw e;
				} catch (final Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					return DataType.getMissingCell();
				}
			}
		});
		return result;
	}

	@Override
	public StreamableFunction createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		return createColumnRearranger((DataTableSpec) inSpecs[IN_PORT]).createStreamableFunction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("type", m_type);
		settings.addBoolean("implicitH", m_implicitH);
		settings.addBoolean("resonant", m_resonant);
		settings.addBoolean("majormicro", m_majormicro);
		settings.addDouble("pH", m_pH);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// The getters without defaults throw on a missing key; validateSettings has already
		// checked these settings.
		m_type = settings.getString("type");
		m_implicitH = settings.getBoolean("implicitH");
		m_resonant = settings.getBoolean("resonant");
		m_majormicro = settings.getBoolean("majormicro");
		m_pH = settings.getDouble("pH");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		if (TYPE.get(settings.getString("type")) == null) {
			throw new InvalidSettingsException("Type is invalid");
		}
		// These values are read only so that a missing key fails validation.
		settings.getBoolean("implicitH");
		settings.getBoolean("resonant");
		double pH = settings.getDouble("pH");
		// The pH is range-checked only when the major microspecies is taken.
		if (settings.getBoolean("majormicro") && (pH > 14.0 || pH < 0.0)) {
			// For example, pH 15 with the major microspecies on is rejected. The same pH with it
			// off passes and is simply stored.
			throw new InvalidSettingsException("at pH:value out of range[0.0,14.0]:" + pH);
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
