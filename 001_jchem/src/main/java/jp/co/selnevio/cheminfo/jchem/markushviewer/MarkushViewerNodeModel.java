/*
 * Reads structures from one chosen input column and turns each into a molecule that carries the
 * row's other columns as properties. The molecules stay in memory for the view instead of going to
 * an output table. configure fills in a missing column name, execute rebuilds the list, and reset
 * empties it. The list is written to an XML file in the internal directory as one MRV string per
 * molecule, so the view can show it again after a reload.
 */
package jp.co.selnevio.cheminfo.jchem.markushviewer;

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

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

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
 * This is the model implementation of MarkushViewer.
 * 
 * 
 */
final class MarkushViewerNodeModel extends NodeModel {

	/** NodeLogger. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MarkushViewerNodeModel.class);

	/** Index of the input port. */
	static final int IN_PORT = 0;

	/**
	 * Create a settings model for the structure column name.
	 * 
	 * @return Structure column settings model.
	 */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default is what makes configure look for a structure column itself.
		return new SettingsModelString("structure_column", "");
	}

	/** Structure column name. */
	private final SettingsModelString m_column = createStructureColumnModel();
	/** Molecules. */
	private final List<Molecule> m_mols = new ArrayList<Molecule>();

	/** Internal file name. */
	private static final String FILE_NAME = "markushViewerInternals.xml";
	/** Internal model name. */
	private static final String INTERNAL_MODEL = "internalModel";
	/** Molecule model. */
	private static final String CFGKEY_MOL_MODEL = "markushViewerMolModel";
	/** Molecules model... */
	private static final String CFGKEY_MOL_MODELS = "markushViewerMolModels";
	/** Molecules. */
	private static final String CFGKEY_MOLS = "markushViewerMols";

	/**
	 * Create a <code>MarkushViewerNodeModel</code> having one input and no
	 * outputs.
	 */
	MarkushViewerNodeModel() {
		super(1, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		final BufferedDataTable dataTable = inData[IN_PORT];
		final DataTableSpec inSpec = dataTable.getDataTableSpec();
		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());
		DataCell cell = null;
		Molecule mol = null;
		int counter = 0;
		final int rowCount = dataTable.getRowCount();
		// Cleared first so a repeated run does not append to an earlier run's molecules.
		m_mols.clear();
		for (final DataRow row : dataTable) {
			cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					mol = MoleculeFactory.create(cell, 2);
				} catch (final MolFormatException e) {
					LOGGER.warn(new StringBuilder("Row ").append(
							row.getKey().getString()).append(" : ").append(
							e.getMessage()).toString(), e);
					// An unparseable row is logged and skipped. The continue also skips its
					// progress update and cancel check, but counter still advances, so later
					// fractions stay right.
					counter++;
					continue;
				}
				// Every other column becomes a property named after that column. The structure
				// column itself is left out by comparing indices.
				for (DataColumnSpec cspec : inSpec) {
					final String fieldName = cspec.getName();
					final int fieldIndex = inSpec.findColumnIndex(fieldName);
					if (index != fieldIndex) {
						cell = row.getCell(fieldIndex);
						if (!cell.isMissing()) {
							if (StructureColumnUtil.isStructureType(cell
									.getType())) {
								try {
									// Other structure cells are stored as the first string from
									// convertToSmilingFormat. If parsing or export fails, only
									// that property is dropped and the molecule is still kept.
									mol.setProperty(fieldName,
											MFileFormatUtil
													.convertToSmilingFormat(MoleculeFactory.create(cell,
																	0))[0]);
								} catch (MolFormatException e) {
									LOGGER.warn(
											new StringBuilder("Row ").append(
													row.getKey().getString())
													.append(" : ").append(
															e.getMessage())
													.toString(), e);
								} catch (MolExportException e) {
									LOGGER.warn(
											new StringBuilder("Row ").append(
													row.getKey().getString())
													.append(" : ").append(
															e.getMessage())
													.toString(), e);
								}
							} else {
								mol.setProperty(fieldName, cell.toString());
							}
						}
					}
				}
				m_mols.add(mol);
			}

			counter++;
			// Progress is the share of rows handled; for example, the 3rd of 10 rows gives 0.3. An
			// empty table never enters the loop, so a rowCount of zero is never divided by.
			exec.setProgress(counter * 1.0 / rowCount,
					new StringBuilder("Processing row nr. ").append(counter)
							.toString());
			exec.checkCanceled();
		}
		return new BufferedDataTable[0];
	}

	/**
	 * @return Molecules.
	 */
	List<Molecule> getMolecules() {
		return m_mols;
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
		final LicenseManager license = LicenseManager.getInstance();
		license.validate("JChem Base Category");
		// The guess runs only for an empty name; a name already set, such as one from the dialog,
		// is kept.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (final DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					// Each structure column overwrites the name, so the last one wins, and the
					// warning is set from the second match on. For example, with structure columns
					// A and B, B is chosen and the warning names B.
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage(new StringBuilder("Guessed structure column name '").append(
								m_column.getStringValue()).append("'.").toString());
					}
					isAmbiguous = true;
				}
			}
		}
		// find column index. The method checks the value if it is compatible
		// with the currently set column index and type.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], m_column
				.getStringValue());
		return new DataTableSpec[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.loadSettingsFrom(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		final File file = new File(internDir, FILE_NAME);
		final FileInputStream fis = new FileInputStream(file);
		final Config config = (Config) NodeSettings.loadFromXML(fis);
		
		try {
			final Config molConfig = config.getConfig(CFGKEY_MOL_MODEL);
			Config subConfig = null;
			m_mols.clear();
			// Children are read by the numbered keys saveInternals gives them
			// ("markushViewerMolModels0", "markushViewerMolModels1" and so on). The child count
			// sets how many indices are read, and the saved order is kept.
			for (int i = 0; i < molConfig.getChildCount(); i++) {
				subConfig = molConfig.getConfig(CFGKEY_MOL_MODELS + i);
				final Molecule mol = MolImporter.importMol(subConfig.getString(CFGKEY_MOLS),
								"mrv");
				m_mols.add(mol);
			}
		} catch (InvalidSettingsException e) {
			// A missing key is rethrown as an IOException, which this method is allowed to throw.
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
		final Config config = new NodeSettings(INTERNAL_MODEL);
		final Config molConfig = config.addConfig(CFGKEY_MOL_MODEL);
		int counter = 0;
		Config subConfig = null;
		for (final Molecule mol : m_mols) {
			// counter++ numbers the children from 0 up, matching the keys loadInternals reads
			// back. Each molecule is stored as an MRV string, the format loadInternals imports.
			subConfig = molConfig.addConfig(CFGKEY_MOL_MODELS + counter++);
			subConfig.addString(CFGKEY_MOLS, MolExporter.exportToFormat(mol,
					"mrv"));
		}
		final File file = new File(internDir, FILE_NAME);
		final FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}
}
