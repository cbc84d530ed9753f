/*
 * Aligns each structure in the chosen column to the first structure that converts, using the
 * ChemAxon Alignment engine, and puts the aligned molecules in place of that column. configure
 * checks the license, guesses the structure column when none is set, and returns the spec built by
 * createColumnRearranger. execute then converts each row, adds it to the Alignment, runs the
 * alignment once and reuses the same rearranger to write the cells. Both phases share m_alignMols:
 * execute fills it by row key, the cell factory reads it, and reset empties it.
 */
package jp.co.selnevio.cheminfo.jchem.alignment;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.alignment.Alignment;
import chemaxon.marvin.alignment.AlignmentAccuracyMode;
import chemaxon.marvin.alignment.AlignmentProperties;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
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
import org.knime.core.data.RowKey;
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
 * {@link NodeModel} implementation for molecule alignment.
 */
final class AlignmentNodeModel extends NodeModel {

	/** The logger instance. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(AlignmentNodeModel.class);

	/** Input port for the structures. */
	static final int IN_PORT = 0;

	/**
	 * Helper method to be used by the dialog and the
	 * {@link NodeModel} to create equivalent models for this dialog.
	 * 
	 * @return Settings model for structure column selection.
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty default name means no column has been chosen yet, and configure takes an empty
		// value as a request to guess the column.
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * Maps from a single string to the corresponding alignment properties.
	 */
	private static final Map<String, AlignmentProperties> ALIGNMENT_PROPS = new LinkedHashMap<String, AlignmentProperties>();
	static {
		// These keys are the only values allowed for the alignmentProp setting, because
		// validateSettings rejects any other string before it is loaded.
		ALIGNMENT_PROPS.put("cxn", AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
		ALIGNMENT_PROPS.put("mcs", AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
	}

	/**
	 * Maps from a single string to the corresponding alignment accuracy mode.
	 */
	static final Map<String, AlignmentAccuracyMode> ACCURACY_MODES = new LinkedHashMap<String, AlignmentAccuracyMode>();
	static {
		// LinkedHashMap keeps insertion order, so the keys iterate as Fast, Normal, Accurate. A
		// stored accuracyMode must be one of these exact strings.
		ACCURACY_MODES.put("Fast", AlignmentAccuracyMode.FAST);
		ACCURACY_MODES.put("Normal", AlignmentAccuracyMode.NORMAL);
		ACCURACY_MODES.put("Accurate", AlignmentAccuracyMode.ACCURATE);
	}

	/** Alignment properties key. **/
	private String m_alignmentProp = "cxn";

	/** Initial conformer count. **/
	private int m_conformerCount = 2;

	/** Alignment accuracy mode. **/
	private String m_accuracyMode = "Normal";

	/** The structure column name. */
	private final SettingsModelString m_column = createStructureColumnModel();

	/** Map to hold the aligned structures for every row. */
	private final Map<RowKey, Molecule> m_alignMols = new LinkedHashMap<RowKey, Molecule>();

	/**
	 * Constructor for the node model.
	 */
	AlignmentNodeModel() {
		// The node has one input table and one output table.
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[0];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		// The index is resolved the same way createColumnRearranger resolves it, so the column
		// read here is the one replaced later.
		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		// The settings were validated before loading, so both map lookups hit a key and the
		// conformer count lies in [1,999].
		Alignment aa = new Alignment(ALIGNMENT_PROPS.get(m_alignmentProp));
		aa.setConformerCount(m_conformerCount);
		aa.setMode(ACCURACY_MODES.get(m_accuracyMode));
		// The flag stays true until a molecule has actually been added, so a leading missing cell
		// or failed conversion never becomes the reference.
		boolean isRef = true;
		for (DataRow row : dataTable) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					// Conversion, aromatization and cleaning with dimension 3 all happen before
					// the aligner sees the molecule. An exception at any of these steps skips the
					// row.
					Molecule mol = MoleculeFactory.create(cell, 2);
					mol.aromatize();
					Cleaner.clean(mol, 3, null);
					// The first valid molecule is the reference structure.
					if (isRef) {
						aa.addMolecule(mol, true, false);
						isRef = false;
					} else {
						aa.addMolecule(mol, true, true);
					}
					// The map holds the same instance that was given to the aligner, so the output
					// cell is built from that object after align(). A failed row gets no entry.
					m_alignMols.put(row.getKey(), mol);
				} catch (MolFormatException e) {
					LOGGER.warn(
							"Row " + row.getKey().getString() + " : "
									+ e.getMessage(), e);
				} catch (LicenseException x) {
					// License failures are rethrown and abort the whole execution, while format
					// and other errors are only logged per row.
					throw x;
				} catch (Exception x) {
					LOGGER.warn(
							"Row " + row.getKey().getString() + " : "
									+ x.getMessage(), x);
				}
			}
			// Cancellation is checked once per row, missing cells included, so it is noticed
			// during the conversion loop but not inside align().
			exec.checkCanceled();
		}

		// The alignment runs once over everything collected. Example: rows r1=A, r2 missing, r3=B
		// make A the reference and align B, and r2 gets a missing cell in the output.
		aa.addConstraintsFromUserMappedAtoms();
		aa.align();

		// The rearranger is rebuilt from the same settings as in configure, so the output matches
		// the spec promised there.
		ColumnRearranger rearranger = createColumnRearranger(inSpec);
		BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable,
				rearranger, exec);
		return new BufferedDataTable[] { outTable };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// execute only ever adds to this map, so clearing it here is what drops the molecules from
		// an earlier run.
		m_alignMols.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		final LicenseManager license = LicenseManager.getInstance();
		license.validate("Calculator Plugins Category");
		// Auto guess the structure column if an empty target is seen.
		if (m_column.getStringValue().length() == 0) {
			// Each structure-typed column overwrites the selection, so the last one wins. From the
			// second match on, the warning is reset to name the column just picked, so the final
			// warning names the chosen column, and a single structure column gives no warning.
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;// At a second hit we are sure to have
										// more than one structure column.
				}
			}
		}
		final ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
		return new DataTableSpec[] { rearranger.createSpec() };
	}

	/**
	 * Builds a rearranger that replaces the structure column at the same position with a
	 * Marvin-typed column. Its name is made unique if the input already has one called "Molecule
	 * (Alignment)".
	 */
	private ColumnRearranger createColumnRearranger(final DataTableSpec spec)
			throws InvalidSettingsException {
		final int index = StructureColumnUtil.findStructureColumnIndex(spec,
				m_column.getStringValue());
		final ColumnRearranger result = new ColumnRearranger(spec);
		final String columnName = "Molecule (Alignment)";
		DataColumnSpecCreator replaceSpec = new DataColumnSpecCreator(
				DataTableSpec.getUniqueColumnName(spec, columnName),
				MrvAdapterCell.RAW_TYPE);
		// The true flag lets KNIME compute cells concurrently, and getCell only reads m_alignMols.
		result.replace(new SingleCellFactory(true, replaceSpec.createSpec()) {
			@Override
			public DataCell getCell(final DataRow row) {
				DataCell structureCell = row.getCell(index);
				// A missing input stays missing, and so does a present input that has no map entry
				// because its conversion failed.
				if (structureCell.isMissing()) {
					return DataType.getMissingCell();
				} else {
					final Molecule mol = m_alignMols.get(row.getKey());
					if (mol == null) {
						return DataType.getMissingCell();
					}
					return MrvCellFactory.createAdapterCell(mol);
				}
			}
		}, new int[] { index });
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Nothing to do.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Nothing to do.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match the ones read in loadValidatedSettingsFrom and checked in
		// validateSettings.
		settings.addString("alignmentProp", m_alignmentProp);
		settings.addInt("conformerCount", m_conformerCount);
		settings.addString("accuracyMode", m_accuracyMode);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Values are read without defaults, so settings that lack any key throw, but
		// validateSettings has already required them.
		m_alignmentProp = settings.getString("alignmentProp");
		m_conformerCount = settings.getInt("conformerCount");
		m_accuracyMode = settings.getString("accuracyMode");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		final String alignmentProp = settings.getString("alignmentProp");
		// Unknown keys are rejected here so that the lookups in execute cannot return null.
		if (ALIGNMENT_PROPS.get(alignmentProp) == null) {
			throw new InvalidSettingsException("Alignment type is invalid");
		}
		final int conformerCount = settings.getInt("conformerCount");
		// Example: 0 or 1000 fails, while 1 and 999 pass.
		if (conformerCount < 1 || conformerCount > 999) {
			throw new InvalidSettingsException(
					"Initial conformation count:value out of range[1,999]:"
							+ conformerCount);
		}
		final String accuracyMode = settings.getString("accuracyMode");
		if (ACCURACY_MODES.get(accuracyMode) == null) {
			throw new InvalidSettingsException("Accuracy mode is invalid");
		}
		m_column.validateSettings(settings);
	}
}
