/*
 * Converts the structures of one input column into a chosen output format, row by row, through a
 * ColumnRearranger. Both configure and execute build the rearranger with the same method, so the
 * output spec matches the table produced. For each cell, the node reads a Molecule and can keep
 * only its largest fragment. It can then clean the molecule in 2D, in 3D, or partially around
 * fixed atoms. The result is written as a cell of the type that matches the format. Settings pass
 * through validateSettings, then loadValidatedSettingsFrom, under the same keys that
 * saveSettingsTo writes.
 */
package jp.co.selnevio.cheminfo.marvin.molconverter;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureFormat;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.data.xml.SvgCellFactory;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.CMLCellFactory;
import org.knime.chem.types.InchiCellFactory;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.RxnCellFactory;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.blob.BinaryObjectDataCell;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;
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
 * <code>NodeModel</code> for the "MolConverter" node.
 * Converts the structures of one column to another format.
 */
final class MolConverterNodeModel extends NodeModel {

	/**
	 * Receives one warning per row whose conversion failed.
	 */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(MolConverterNodeModel.class);

	/**
	 * Index of the single input table in the arrays passed to configure and execute.
	 */
	static final int IN_PORT = 0;

	/**
	 * The output formats offered by the dialog.
	 */
	static final List<String> FILTERED_FORMATS = new ArrayList<String>(StructureFormat.getFormats());

	/**
	 * The default output format.
	 */
	static final String DEFAULT_FORMAT = MFileFormat.MRV.getName();

	/**
	 * Creates the settings model for the structure column.
	 *
	 * @return the settings model for the structure column
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty name makes configure pick a structure column itself.
		return new SettingsModelString("structure_column", "");
	}

	private final SettingsModelString m_column = createStructureColumnModel();
	/**
	 * Format name checked against FILTERED_FORMATS in validateSettings; the options are kept apart
	 * in m_outoption.
	 */
	private String m_outformat = DEFAULT_FORMAT;
	/**
	 * When set, only the fragment with the most atoms is kept.
	 */
	private boolean m_fragments = false;
	private boolean m_cleaning = false;
	/**
	 * Only "dim2" or "dim3" pass validation; "dim3" also makes the fixed atom map unused.
	 */
	private String m_dimensions = "dim2";
	private String m_cleanOpts = "";
	/**
	 * Fixed atoms as 1-based numbers, parsed by parseAtomMap each time a rearranger is built.
	 */
	private String m_atomMap = "";
	private String m_outoption = "";
	/**
	 * Chooses between appending a new column and replacing the structure column in place.
	 */
	private boolean m_append = false;
	/**
	 * Used only when appending, and validated as non-empty in that case.
	 */
	private String m_appendColumnName = "";

	/**
	 * Constructor for the node model.
	 */
	MolConverterNodeModel() {
		// One input port and one output port.
		super(1, 1);
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// The rearranger is rebuilt from the current spec and settings, so execute uses exactly
		// what configure checked.
		ColumnRearranger rearranger = createColumnRearranger(inData[IN_PORT].getDataTableSpec());
		return new BufferedDataTable[] {
				exec.createColumnRearrangeTable(inData[IN_PORT], rearranger, exec)};
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// A column is guessed only while none is set, and the guess stays in m_column, so it is
		// saved with the settings.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			// Every structure column overwrites the choice, so the last one wins. For example,
			// with structure columns A and B, the node picks B and warns, because isAmbiguous is
			// only true from the second match on.
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		// Building the rearranger here makes an unknown column or a bad atom map fail at configure
		// time, before any row is read.
		return new DataTableSpec[] {createColumnRearranger(inSpecs[IN_PORT]).createSpec()};
	}

	private ColumnRearranger createColumnRearranger(final DataTableSpec spec)
			throws InvalidSettingsException {
		// Index, fixedAtoms and formatAndOptions are computed once and captured by the cell
		// factory below.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		// the export options are joined to the format as the exporter expects: "smiles:u" plus "a" gives "smiles:u,a"
		final String formatAndOptions = m_outoption.length() == 0 ? m_outformat
				: m_outformat + (m_outformat.indexOf(':') > 0 ? "," : ":") + m_outoption;
		final int[] fixedAtoms = parseAtomMap(m_atomMap);
		// An appended name is made unique against the input columns; replacing keeps the original
		// column name.
		final String name = m_append ? DataTableSpec.getUniqueColumnName(spec, m_appendColumnName)
				: spec.getColumnSpec(index).getName();
		// The cell type comes from the format alone, without the options, and has to match the
		// cell that StructureCellFactory returns.
		final DataColumnSpec outSpec = new DataColumnSpecCreator(name, getOutputType(m_outformat)).createSpec();
		final ColumnRearranger result = new ColumnRearranger(spec);
		// The factory reads m_fragments, m_cleaning, m_dimensions and m_cleanOpts from the fields
		// on every call, while the other values are fixed when the rearranger is built.
		SingleCellFactory factory = new SingleCellFactory(outSpec) {
			@Override
			public DataCell getCell(final DataRow row) {
				DataCell cell = row.getCell(index);
				// A missing input gives a missing output without a warning.
				if (cell.isMissing()) {
					return DataType.getMissingCell();
				}
				try {
					// For an MRV cell, the argument 2 yields a molecule other than the one the
					// cell holds, which the tests check. Fragment picking and cleaning below
					// therefore work on that separate object.
					Molecule mol = MoleculeFactory.create(cell, 2);
					if (m_fragments) {
						Molecule[] frags = mol.convertToFrags();
						mol = frags[0];
						for (int i = 1; i < frags.length; i++) {
							// The strict comparison keeps the earliest of equally large fragments:
							// for sizes 3, 5, 5, the second fragment is kept.
							if (frags[i].getAtomCount() > mol.getAtomCount()) {
								mol = frags[i];
							}
						}
					}
					if (m_cleaning) {
						// 3D cleaning takes precedence, so fixed atoms only take part in a 2D
						// partial clean.
						if (m_dimensions.equals("dim3")) {
							Cleaner.clean(mol, 3, m_cleanOpts);
						} else if (fixedAtoms.length > 0) {
							Cleaner.partialClean(mol, 2, fixedAtoms, m_cleanOpts);
						} else {
							Cleaner.clean(mol, 2, m_cleanOpts);
						}
					}
					return StructureCellFactory.create(mol, formatAndOptions);
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
					return DataType.getMissingCell();
				}
			}
		};
		// Appending adds the column at the end; replacing puts it at the structure column's
		// position.
		if (m_append) {
			result.append(factory);
		} else {
			result.replace(factory, index);
		}
		return result;
	}

	/**
	 * Returns the type of the cells that StructureCellFactory creates for the format.
	 */
	private static DataType getOutputType(final String formatAndOptions) {
		// The part after the first colon is dropped, so "smiles:u" is looked up as "smiles"; a
		// colon at position 0 is not treated as a separator.
		int colon = formatAndOptions.indexOf(':');
		MFileFormat format = MFileFormatUtil.getFormat(colon > 0 ? formatAndOptions.substring(0, colon) : formatAndOptions);
		// An unrecognised format name falls back to plain string cells.
		if (format == null) {
			return StringCell.TYPE;
		} else if (format.equals(MFileFormat.MRV)) {
			return MrvCellFactory.TYPE;
		} else if (format.equals(MFileFormat.MOL)) {
			return MolCellFactory.TYPE;
		} else if (format.equals(MFileFormat.SDF)) {
			return SdfCellFactory.TYPE;
		} else if (format.equals(MFileFormat.MOL2)) {
			return Mol2CellFactory.TYPE;
		} else if (format.equals(MFileFormat.SMILES)) {
			return SmilesCellFactory.TYPE;
		} else if (format.equals(MFileFormat.CML)) {
			return CMLCellFactory.TYPE;
		} else if (format.equals(MFileFormat.INCHI)) {
			return InchiCellFactory.TYPE;
		} else if (format.equals(MFileFormat.PDB)) {
			return PdbCellFactory.TYPE;
		} else if (format.equals(MFileFormat.RXN)) {
			return RxnCellFactory.TYPE;
		} else if (format.equals(MFileFormat.SMARTS)) {
			return SmartsCellFactory.TYPE;
		} else if (format.equals(MFileFormat.PNG)) {
			return PNGImageCellFactory.TYPE;
		} else if (format.equals(MFileFormat.SVG)) {
			return SvgCellFactory.TYPE;
		} else if (format.equals(MFileFormat.CDX) || format.equals(MFileFormat.SKC)
				|| format.equals(MFileFormat.PDF) || format.equals(MFileFormat.JPEG)
				|| format.equals(MFileFormat.EPS) || format.equals(MFileFormat.TIFF)
				|| format.equals(MFileFormat.MSBMP) || format.equals(MFileFormat.EMF)) {
			return BinaryObjectDataCell.TYPE;
		}
		// A recognised format not listed above is carried as text.
		return StringCell.TYPE;
	}

	/**
	 * Parses the fixed atom indexes: 1-based atom numbers separated by commas or spaces.
	 */
	private static int[] parseAtomMap(final String atomMap) throws InvalidSettingsException {
		// Blank text means no fixed atoms, which selects the full 2D clean.
		String text = atomMap.trim();
		if (text.length() == 0) {
			return new int[0];
		}
		// Runs of commas and whitespace separate tokens, so "1, 3 4" becomes indexes 0, 2 and 3. A
		// leading comma yields an empty first token, which fails to parse.
		String[] tokens = text.split("[,\\s]+");
		int[] indexes = new int[tokens.length];
		try {
			for (int i = 0; i < tokens.length; i++) {
				indexes[i] = Integer.parseInt(tokens[i]) - 1;
				// "0" or a negative number gives an index below zero and is rejected like a
				// non-number.
				if (indexes[i] < 0) {
					throw new NumberFormatException(tokens[i]);
				}
			}
		} catch (NumberFormatException e) {
			// The message quotes the text as entered, not the trimmed form.
			throw new InvalidSettingsException("The fixed atom indexes are invalid: " + atomMap);
		}
		return indexes;
	}

	/**
	 * No state is kept between runs, so there is nothing to clear.
	 */
	@Override
	protected void reset() {
		// Nothing to do.
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// The keys written here must be the same ones read in loadValidatedSettingsFrom and
		// checked in validateSettings.
		m_column.saveSettingsTo(settings);
		settings.addString("outformat", m_outformat);
		settings.addBoolean("fragments", m_fragments);
		settings.addBoolean("cleaning", m_cleaning);
		settings.addString("dimensions", m_dimensions);
		settings.addString("cleanOpts", m_cleanOpts);
		settings.addString("atomMap", m_atomMap);
		settings.addString("outoption", m_outoption);
		settings.addBoolean("append", m_append);
		settings.addString("appendColumnName", m_appendColumnName);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// No defaults are applied here; it relies on validateSettings having confirmed that every
		// key exists.
		m_column.loadSettingsFrom(settings);
		m_outformat = settings.getString("outformat");
		m_fragments = settings.getBoolean("fragments");
		m_cleaning = settings.getBoolean("cleaning");
		m_dimensions = settings.getString("dimensions");
		m_cleanOpts = settings.getString("cleanOpts");
		m_atomMap = settings.getString("atomMap");
		m_outoption = settings.getString("outoption");
		m_append = settings.getBoolean("append");
		m_appendColumnName = settings.getString("appendColumnName");
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Get calls whose result is discarded still check that the key exists with the right type.
		m_column.validateSettings(settings);
		if (!FILTERED_FORMATS.contains(settings.getString("outformat"))) {
			throw new InvalidSettingsException("Unknown output format: " + settings.getString("outformat"));
		}
		settings.getBoolean("fragments");
		settings.getBoolean("cleaning");
		String dimensions = settings.getString("dimensions");
		if (!"dim2".equals(dimensions) && !"dim3".equals(dimensions)) {
			throw new InvalidSettingsException("The cleaning dimension is invalid: " + dimensions);
		}
		settings.getString("cleanOpts");
		// Parsing here rejects a bad atom map at validation time.
		parseAtomMap(settings.getString("atomMap"));
		settings.getString("outoption");
		// An empty appended name is accepted while append is off.
		if (settings.getBoolean("append") && settings.getString("appendColumnName").length() == 0) {
			throw new InvalidSettingsException("The appended column name is empty.");
		}
	}

	/**
	 * The node keeps no internal data, so loading and saving internals do nothing.
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Nothing to do.
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Nothing to do.
	}
}
