/*
 * Appends to each input row the molecular surface area of its structure, computed by MSAPlugin,
 * and optionally a copy of the structure with each atom's area increment as its label. configure
 * picks a structure column when none is set. It then derives the output spec from the same
 * ColumnRearranger that execute and the streaming operator build, so all three yield the same
 * columns. The option fields are read when the rearranger is built and when each thread first asks
 * for its plugin; they change only through loadValidatedSettingsFrom, after validateSettings has
 * checked them. Rows whose structure is missing or fails get missing cells rather than stopping
 * the node, except on license errors.
 */
package jp.co.selnevio.cheminfo.jchem.molecularsurfacearea;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.MSAPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Node model that appends the molecular surface area calculated by MSAPlugin and, if asked for,
 * the structure with the surface area of each atom as the atom's label.
 */
final class MolecularSurfaceAreaNodeModel extends NodeModel implements StreamableFunctionProducer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(MolecularSurfaceAreaNodeModel.class);

	/**
	 * Index of the single input port, used for the spec in configure and the streaming operator
	 * and for the table in execute.
	 */
	static final int IN_PORT = 0;

	/**
	 * Each call returns a fresh model under the key "structure_column" with an empty default; an
	 * empty value makes configure pick a column itself.
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/** "vdw" (van der Waals) or "solvent" (solvent accessible). */
	private String m_surfaceAreaType = "vdw";
	/**
	 * Probe radius handed to the plugin; validateSettings requires it above zero only when the
	 * type is "solvent".
	 */
	private double m_solventRadius = 1.4;
	/**
	 * When true, a second appended column holds the structure labelled with the area increment of
	 * each atom.
	 */
	private boolean m_increments = false;
	/**
	 * When true, the plugin gets m_pH and both column names get an " at pH=" suffix.
	 */
	private boolean m_majormicro = false;
	private double m_pH = 7.4;

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Constructor for the node model.
	 */
	MolecularSurfaceAreaNodeModel() {
		// One input table and one output table.
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		// The rearranger keeps every input column and appends the computed ones, so the output has
		// the input's rows in the same order.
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
		// The license check runs ahead of column guessing and spec creation.
		LicenseManager.getInstance().validate("Calculator Plugins Category");
		// With no column chosen the last structure column is taken, with a warning if there are
		// several.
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
		// The spec comes from the same rearranger that execute uses, so the advertised columns
		// match the computed ones.
		return new DataTableSpec[] { createColumnRearranger(inSpecs[IN_PORT]).createSpec() };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// Each output row depends only on its own input row, so rows can be streamed and split
		// across partitions.
		return new InputPortRole[] { InputPortRole.DISTRIBUTED_STREAMABLE };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		return new OutputPortRole[] { OutputPortRole.DISTRIBUTED };
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
		// Resolved once for each rearranger; getCells reads the structure at this index in every
		// row.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
		// One plugin for each thread, set up from the settings in force when the thread first
		// asks for it.
		final ThreadLocal<MSAPlugin> pluginLocal = new ThreadLocal<MSAPlugin>() {
			@Override
			protected MSAPlugin initialValue() {
				MSAPlugin plugin = new MSAPlugin();
				plugin.setSurfaceAreaType(m_surfaceAreaType);
				plugin.setSolventRadius(m_solventRadius);
				if (m_majormicro) {
					plugin.setpH(m_pH);
				}
				return plugin;
			}
		};
		// With m_majormicro true and pH 7.4, the first column is named "Molecular surface area at
		// pH=7.4", made unique against the input column names.
		String suffix = m_majormicro ? " at pH=" + m_pH : "";
		List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, "Molecular surface area"
				+ suffix), DoubleCell.TYPE).createSpec());
		if (m_increments) {
			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec,
					"Molecule (Surface area increments)" + suffix), MrvAdapterCell.RAW_TYPE).createSpec());
		}
		// The true argument lets rows be computed concurrently, which is why pluginLocal gives
		// each thread its own plugin.
		result.append(new AbstractCellFactory(true, appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()])) {
			@Override
			public DataCell[] getCells(final DataRow row) {
				// Sized like appendSpecs, so one cell or two with increments; all start missing,
				// so every early return yields missing values.
				DataCell[] cells = new DataCell[m_increments ? 2 : 1];
				Arrays.fill(cells, DataType.getMissingCell());
				final DataCell structureCell = row.getCell(index);
				if (structureCell.isMissing()) {
					return cells;
				}
				try {
					MSAPlugin plugin = pluginLocal.get();
					Molecule mol = MoleculeFactory.create(structureCell, 0);
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					// A false result from run is logged, and the row keeps its missing cells.
					if (!plugin.run()) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
						return cells;
					}
					cells[0] = new DoubleCell(plugin.getSurfaceArea());
					if (m_increments) {
						// The labels go on a clone, in the input's aromatic or Kekule form.
						Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
						if (!plugin.isInputMoleculeAromatized()) {
							calcMol.dearomatize();
						}
						// Atom i is labelled with the plugin's "increments" result for index i,
						// formatted to text by the plugin.
						for (int i = 0; i < calcMol.getAtomCount(); i++) {
							Object area = plugin.getResult("increments", i);
							calcMol.getAtom(i).setExtraLabel(plugin.getResultAsString("increments", i, area));
						}
						cells[1] = MrvCellFactory.createAdapterCell(calcMol);
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (final PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (final LicenseException e) {
					throw e;
				} catch (final Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					// Any other error resets both cells, so a partly built row comes back all
					// missing.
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
		// Streaming uses the rearranger built from the spec alone, the same one configure uses.
		return createColumnRearranger((DataTableSpec) inSpecs[IN_PORT]).createStreamableFunction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match the ones read in loadValidatedSettingsFrom and validateSettings.
		settings.addString("surfaceAreaType", m_surfaceAreaType);
		settings.addDouble("solventRadius", m_solventRadius);
		settings.addBoolean("increments", m_increments);
		settings.addBoolean("majormicro", m_majormicro);
		settings.addDouble("pH", m_pH);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_surfaceAreaType = settings.getString("surfaceAreaType");
		m_solventRadius = settings.getDouble("solventRadius");
		m_increments = settings.getBoolean("increments");
		m_majormicro = settings.getBoolean("majormicro");
		m_pH = settings.getDouble("pH");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		String type = settings.getString("surfaceAreaType");
		// Only "vdw" and "solvent" pass; the chosen string is handed to setSurfaceAreaType as is.
		if (!type.equals("vdw") && !type.equals("solvent")) {
			throw new InvalidSettingsException("Surface area type is invalid");
		}
		double solventRadius = settings.getDouble("solventRadius");
		// The solvent radius is checked only where it is used.
		if (type.equals("solvent") && solventRadius <= 0) {
			// For example, radius 0 is rejected with type "solvent" but accepted with "vdw".
			throw new InvalidSettingsException("Solvent radius:value out of range(0.0,]:" + solventRadius);
		}
		// The value is read only so that a missing or wrongly typed key fails validation.
		settings.getBoolean("increments");
		double pH = settings.getDouble("pH");
		// The pH is range-checked only when the major microspecies is taken.
		if (settings.getBoolean("majormicro") && (pH > 14.0 || pH < 0.0)) {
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
