/*
 * Collects the structures of one input column so a MarvinSpace view can display them, and produces
 * no output table. execute walks the rows and turns each non-missing cell into one of two kinds of
 * entry, both stored in one shared list. A PDB cell becomes its raw PDB text, and any other cell
 * becomes a Molecule carrying the row's other columns as properties. The view reads that list and
 * the multicell flag through getMolecules and isMulticell. saveInternals and loadInternals persist
 * the list to an XML file in the internal directory, tagging each entry as mrv or pdb so it can be
 * rebuilt, and reset empties the list.
 */
package jp.co.selnevio.cheminfo.marvin.marvinspace;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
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
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation for the MarvinSpace node.
 * 
 */
final class MarvinSpaceNodeModel extends NodeModel {

	/** the logger instance. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MarvinSpaceNodeModel.class);

	/** number of in port . */
	static final int IN_PORT = 0;

	/** settings key of the multicell option. */
	static final String MULTICELL_CFGKEY = "multicell";

	/** default value of the multicell option. */
	static final boolean MULTICELL_DFTKEY = false;

	/**
	 * return the structure column model.
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty default column name tells configure to pick a structure column itself.
		return new SettingsModelString("structure_column", "");
	}

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Changed only by loadValidatedSettingsFrom and read by the view when it opens; it is not
	 * written to the internals file.
	 */
	private boolean m_multicell = false;

	/**
	 * Raw list mixing Molecule objects and PDB strings. The view and saveInternals tell them apart
	 * with instanceof and treat every non-Molecule as a String, so only these two types may be
	 * added.
	 */
	private final List m_mols = new ArrayList();

	private static final String FILE_NAME = "marvinSpaceInternals.xml";

	private static final String INTERNAL_MODEL = "internalModel";

	private static final String CFGKEY_MOL_MODEL = "marvinSpaceMolModel";

	private static final String CFGKEY_MOL_MODELS = "marvinSpaceMolModels";

	private static final String CFGKEY_TYPES = "marvinSpaceTypes";

	private static final String CFGKEY_MOLS = "marvinSpaceMols";

	MarvinSpaceNodeModel() {
		// One input port and no output ports, hence the empty arrays returned by execute and
		// configure.
		super(1, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		final BufferedDataTable bdt = inData[IN_PORT];
		final DataTableSpec inSpec = bdt.getDataTableSpec();
		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		int counter = 0;
		int rowCount = bdt.getRowCount();
		// Cleared first so that re-executing replaces the entries the view shows rather than
		// appending to them.
		m_mols.clear();
		for (DataRow row : bdt) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				// PDB cells skip molecule parsing and are kept as plain text; every other
				// non-missing cell is parsed as a molecule.
				if (!cell.getType().isCompatible(PdbValue.class)) {
					Molecule mol;
					try {
						mol = MoleculeFactory.create(cell, 2);
					} catch (final MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ e.getMessage(), e);
						// A cell that fails to parse is logged and skipped; continue also skips
						// the progress update and cancel check below for that row.
						++counter;
						continue;
					}

					for (DataColumnSpec cspec : inSpec) {
						String fieldName = cspec.getName();
						// The index is looked up by name so that the structure column itself can
						// be left out of the properties.
						int fieldIndex = inSpec.findColumnIndex(fieldName);
						if (index != fieldIndex) {
							cell = row.getCell(fieldIndex);
							// add property if it is not missing
							if (!cell.isMissing()) {
								// A structure-typed column becomes a string property via
								// convertToSmilingFormat, using the first element of its result. A
								// parse or export failure drops only that one property, and the
								// molecule is still added.
								if (StructureColumnUtil.isStructureType(cell
										.getType())) {
									try {
										mol.setProperty(
												fieldName,
												MFileFormatUtil
														.convertToSmilingFormat(MoleculeFactory
																.create(cell,
																		0))[0]);
									} catch (final MolFormatException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : " + e.getMessage(),
												e);
									} catch (final MolExportException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : " + e.getMessage(),
												e);
									}
								} else {
									// Columns of any other type are stored as their toString text,
									// keyed by column name.
									mol.setProperty(fieldName, cell.toString());
								}
							}
						}
					}

					m_mols.add(mol);
				} else {
					PdbCell pdbCell = (PdbCell) cell;
					String pdb = pdbCell.getPdbValue();
					m_mols.add(pdb);
				}
			}

			// Progress is counter divided by row count; for example, row 25 of 100 reports 0.25.
			// Rows with a missing cell still advance it.
			counter++;
			exec.setProgress(counter / (double) rowCount,
					"Processing row nr. " + counter);
			exec.checkCanceled();
		}

		return new BufferedDataTable[] {};
	}

	/**
	 * Returns the molecules to be shown in the view.
	 * 
	 * @return the molecules and PDB strings
	 */
	List getMolecules() {
		return m_mols;
	}

	/**
	 * Returns the multicell state.
	 * 
	 * @return the multicell state
	 */
	boolean isMulticell() {
		return m_multicell;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		m_mols.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// An empty column name triggers a guess over the input spec. Each structure-typed column
		// overwrites the name, and from the second such column onward a warning reports the guess.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					// take the structure column; the last one found wins
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						// set warning if we have more than one possible
						// choice
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		// The returned index is discarded here; execute looks it up again from the same name.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT],
				m_column.getStringValue());
		return new DataTableSpec[] {};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_column.saveSettingsTo(settings);
		settings.addBoolean(MULTICELL_CFGKEY, m_multicell);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.loadSettingsFrom(settings);
		// Unlike the dialog, this gives no default, so the key must exist; validateSettings checks
		// it first.
		m_multicell = settings.getBoolean(MULTICELL_CFGKEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.validateSettings(settings);
		settings.getBoolean(MULTICELL_CFGKEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = NodeSettings.loadFromXML(fis);

		try {
			Config molConfig = config.getConfig(CFGKEY_MOL_MODEL);
			String types;
			m_mols.clear();
			// Children are read by the numbered keys marvinSpaceMolModels0, 1, ... up to the child
			// count, in the order saveInternals wrote them. Only the type mrv is imported as a
			// Molecule; any other type keeps its text as a PDB string.
			for (int i = 0; i < molConfig.getChildCount(); i++) {
				Config subConfig = molConfig.getConfig(CFGKEY_MOL_MODELS + i);
				types = subConfig.getString(CFGKEY_TYPES);
				if (types.equals("mrv")) {
					Molecule mol = MolImporter.importMol(subConfig
							.getString(CFGKEY_MOLS), types);
					m_mols.add(mol);
				} else {
					String pdb = subConfig.getString(CFGKEY_MOLS);
					m_mols.add(pdb);
				}
			}
		} catch (final InvalidSettingsException e) {
			// Settings errors are rethrown as IOException to fit this method's signature; the
			// message is kept but the cause is not.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		Config config = new NodeSettings(INTERNAL_MODEL);
		Config molConfig = config.addConfig(CFGKEY_MOL_MODEL);

		int counter = 0;
		for (Object mol : m_mols) {
			// counter++ numbers the children from 0 in list order, giving keys such as
			// marvinSpaceMolModels0, which loadInternals relies on.
			Config subConfig = molConfig.addConfig(CFGKEY_MOL_MODELS
					+ counter++);
			if (mol instanceof Molecule) {
				subConfig.addString(CFGKEY_TYPES, "mrv");
				subConfig.addString(CFGKEY_MOLS, MolExporter.exportToFormat(
						(Molecule) mol, "mrv"));
			} else {
				subConfig.addString(CFGKEY_TYPES, "pdb");
				subConfig.addString(CFGKEY_MOLS, (String) mol);
			}
		}
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

}
