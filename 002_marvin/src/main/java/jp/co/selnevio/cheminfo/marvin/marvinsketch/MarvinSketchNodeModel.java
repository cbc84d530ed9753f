/*
 * A KNIME node model with no input ports and one output port that parses a molecule string kept in
 * its settings with MolImporter and emits it as a table. Both configure and execute rebuild the
 * molecule array, as either the whole molecule or its fragments depending on m_multipleType, and
 * pass it to createOutSpec. createOutSpec infers one column per molecule property behind a leading
 * structure column. execute then fills one row per molecule, joining a structure cell with
 * property cells converted to the inferred types. configure also rewrites m_structureType through
 * TYPE_NAMES, and execute and saveSettingsTo use whatever value configure left there.
 */
package jp.co.selnevio.cheminfo.marvin.marvinsketch;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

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
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of MarvinSketch. Imports molecule and
 * outputs it to a data table.
 */
public final class MarvinSketchNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(MarvinSketchNodeModel.class);

	/**
	 * Looked up only in configure; keys absent from this map leave m_structureType unchanged.
	 */
	private static final Map<String, String> TYPE_NAMES = new LinkedHashMap<String, String>();

	/*
	 * Mapping type names between the ones stored in Preferences and
	 * the ones assigned by StructureDataType.
	 */
	static {
		TYPE_NAMES.put("Molfile", MolCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("SDF", SdfCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("Mol2", Mol2CellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("Smiles", SmilesCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("CML", CMLCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("Inchi", InchiCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("PDB", PdbCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("Rxn", RxnCellFactory.TYPE.getCellClass()
				.getSimpleName());

		TYPE_NAMES.put("Smarts", SmartsCellFactory.TYPE.getCellClass()
				.getSimpleName());
	}

	/**
	 * Null or empty makes configure and execute fall back to an empty Molecule instead of parsing.
	 */
	private String m_molecule = "";
	/**
	 * When false, the structure column is always named "Molecule" and typed from
	 * DEFAULT_STRUCTURE_TYPE, so m_structureName and m_structureType only take effect when it is
	 * true.
	 */
	private boolean m_changeStructureOutput = false;
	private String m_structureName = "Molecule";
	private String m_structureType = DEFAULT_STRUCTURE_TYPE;
	/**
	 * The exact value "oneRow" keeps the parsed molecule whole; any other value splits it into
	 * fragments, one output row each.
	 */
	private String m_multipleType = "oneRow";
	public static String DEFAULT_STRUCTURE_TYPE = OutputOptionsPanel.DEFAULT_TYPE;

	/**
	 * Constructor for the node model.
	 */
	MarvinSketchNodeModel() {

		// Zero input ports and one output port.
		super(0, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		Molecule mol = null;
		Molecule[] mols = null;
		// A parse failure is logged and replaced by an empty Molecule, so execution still produces
		// a table instead of failing.
		if (m_molecule != null && m_molecule.length() > 0) {
			try {
				mol = MolImporter.importMol(m_molecule);
			} catch (final MolFormatException e) {
				LOGGER.warn(e.getMessage(), e);
				mol = new Molecule();
			}
		} else {
			mol = new Molecule();
		}
		if (m_multipleType.equals("oneRow")) {
			mols = new Molecule[1];
			mols[0] = mol;
		} else {
			// Each disconnected fragment becomes its own row, with its own properties read below.
			mols = mol.convertToFrags();
		}

		// The spec is rebuilt from these same molecules, so the column types match the values
		// being parsed in this loop.
		final DataTableSpec outSpec = createOutSpec(mols);
		final BufferedDataContainer container = exec.createDataContainer(
				outSpec);

		DataCell[] cells;
		int counter = 0;
		for (int i = 0; i < mols.length; i++) {
			final List<DataCell> cells2 = new ArrayList<DataCell>();
			for (final DataColumnSpec cspec : outSpec) {
				// The structure column is skipped here because its cell is built separately and
				// joined in front of these property cells.
				if (StructureColumnUtil.isStructureType(cspec.getType())) {
					continue;
				}
				final String propertyKey = cspec.getName();
				final String property = MPropHandler.convertToString(
						mols[i].properties(),
						propertyKey);
				// A property present on another molecule but absent from this one gives a missing
				// cell.
				if (property == null) {
					cells2.add(DataType.getMissingCell());
					continue;
				}
				try {
					final DataType type = cspec.getType();
					// Parsing follows the type createOutSpec inferred. A value that still fails to
					// parse is logged and stored as a missing cell rather than aborting the row.
					if (type.isCompatible(IntValue.class)) {
						cells2.add(new IntCell(Integer.parseInt(property)));
					} else if (type.isCompatible(DoubleValue.class)) {
						cells2.add(new DoubleCell(Double.parseDouble(property)));
					} else {
						cells2.add(new StringCell(property));
					}
				} catch (final NumberFormatException e) {
					LOGGER.warn(e.getMessage(), e);
					cells2.add(DataType.getMissingCell());
				}
			}
			cells = cells2.toArray(new DataCell[cells2.size()]);

			// Keys come from counter, which starts at 0 and is incremented only in the progress
			// message after the row is added, so keys run 0, 1, 2 in row order.
			final RowKey rowId = RowKey.createRowKey(counter);
			DataRow molRow = null;
			try {
				// This repeats the type choice made in createOutSpec, so the cell type matches the
				// structure column's declared type.
				if (m_changeStructureOutput) {
					molRow = new DefaultRow(rowId,
							new DataCell[] {StructureCellFactory.create(mols[i],
									StructureDataType.getType(m_structureType))});
				} else {
					molRow = new DefaultRow(rowId,
							new DataCell[] {StructureCellFactory.create(mols[i],
									StructureDataType.getType(DEFAULT_STRUCTURE_TYPE))});
				}
			} catch (final IOException e) {
				// A structure that cannot be encoded still yields a row, with a missing structure
				// cell and its property cells intact.
				LOGGER.warn(e.getMessage(), e);
				molRow = new DefaultRow(rowId, new DataCell[] {
						DataType.getMissingCell() });
			}
			final DataRow fldRow = new DefaultRow(rowId, cells);
			// The structure cell comes first, matching createOutSpec, which puts the structure
			// column before the property columns.
			final DataRow allRow = new JoinedRow(molRow, fldRow);
			container.addRowToTable(allRow);

			// report progress and check if the execution monitor was canceled
			exec.setProgress(i / (double) mols.length, "Processing row nr. "
					+ ++counter);
			// Throws CanceledExecutionException if the user cancelled, which ends the loop before
			// the container is closed.
			exec.checkCanceled();
		}
		container.close();

		// once we are done, we close the container and return its table
		final BufferedDataTable out = container.getTable();
		return new BufferedDataTable[] { out };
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
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException
			{

		Molecule mol = null;
		Molecule[] mols = null;
		if (m_molecule != null && m_molecule.length() > 0) {
			try {
				mol = MolImporter.importMol(m_molecule);
			} catch (final MolFormatException e) {
				LOGGER.warn(e.getMessage(), e);
				mol = new Molecule();
			}
		} else {
			mol = new Molecule();
		}
		if (m_multipleType.equals("oneRow")) {
			mols = new Molecule[1];
			mols[0] = mol;
		} else {
			mols = mol.convertToFrags();
		}

		// Converts a preference label to the cell class simple name that StructureDataType
		// expects. For example, "SDF" becomes the simple name of SdfCellFactory's cell class. An
		// already converted or unknown value is kept, so repeated configure calls are harmless.
		m_structureType = TYPE_NAMES.containsKey(m_structureType)
				? TYPE_NAMES.get(m_structureType)
						: m_structureType;
				final DataTableSpec outSpec = createOutSpec(mols);

				return new DataTableSpec[] {outSpec};
			}

	/**
	 * Creates {@link DataTableSpec} according to properties found in the
	 * molecules.
	 * 
	 * @param mols
	 *            molecules found in imported source
	 * @return {@link DataTableSpec}
	 * @throws InvalidSettingsException
	 *             declared for callers in configure()
	 */
	private DataTableSpec createOutSpec(final Molecule[] mols) throws InvalidSettingsException {

		// Insertion order keeps property columns in the order keys are first seen across the
		// molecules.
		final Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
		for (int i = 0; i < mols.length; i++) {
			for (int j = 0; j < mols[i].getPropertyCount(); j++) {
				final String propertyKey = mols[i].getPropertyKey(j);
				final String property = MPropHandler.convertToString(
						mols[i].properties(),
						propertyKey);
				// A key's type only widens, from Int to Double to String, never narrowing. For
				// example, values "5", then "5.5", then "abc" across three fragments end as Int,
				// then Double, then String. A later "7" on a Double key stays Double.
				final DataType type = propertyMap.get(propertyKey);
				if (type == null) {
					try {
						Integer.parseInt(property);
						propertyMap.put(propertyKey, IntCell.TYPE);
					} catch (final NumberFormatException e1) {
						try {
							Double.parseDouble(property);
							propertyMap.put(propertyKey, DoubleCell.TYPE);
						} catch (final NumberFormatException e2) {
							propertyMap.put(propertyKey, StringCell.TYPE);
						}
					}
				} else if (type.isCompatible(IntValue.class)) {
					try {
						Integer.parseInt(property);
						propertyMap.put(propertyKey, IntCell.TYPE);
					} catch (final NumberFormatException e1) {
						try {
							Double.parseDouble(property);
							propertyMap.put(propertyKey, DoubleCell.TYPE);
						} catch (final NumberFormatException e2) {
							propertyMap.put(propertyKey, StringCell.TYPE);
						}
					}
				} else if (type.isCompatible(DoubleValue.class)) {
					try {
						Double.parseDouble(property);
						propertyMap.put(propertyKey, DoubleCell.TYPE);
					} catch (final NumberFormatException e1) {
						propertyMap.put(propertyKey, StringCell.TYPE);
					}
				} else if (type.isCompatible(StringValue.class)) {
					propertyMap.put(propertyKey, StringCell.TYPE);
				} else {
					propertyMap.put(propertyKey, StringCell.TYPE);
				}
			}
		}
		// Naming here must agree with the cell creation in execute, which picks the same type
		// under the same flag.
		DataColumnSpec molColSpec = null;
		if (m_changeStructureOutput) {
			molColSpec = new DataColumnSpecCreator(m_structureName,
					StructureDataType.getType(m_structureType)).createSpec();
		} else {
			molColSpec = new DataColumnSpecCreator("Molecule",
					StructureDataType.getType(DEFAULT_STRUCTURE_TYPE)).createSpec();
		}
		final DataTableSpec molTableSpec = new DataTableSpec(molColSpec);

		final List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
		for (final Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
			final String propertyKey = pair.getKey();
			final DataType propertyType = pair.getValue();
			fieldColSpecs.add(
					new DataColumnSpecCreator(propertyKey,
							propertyType).createSpec());
		}
		// The array is sized from the list, so a molecule with no properties gives an empty field
		// spec and a single-column output.
		final DataTableSpec fieldTableSpec = new DataTableSpec(fieldColSpecs.toArray(
				new DataColumnSpec[fieldColSpecs .size()]));

		// Concatenates the two specs with the structure column first.
		final DataTableSpec outSpec = new DataTableSpec(
				molTableSpec,
				fieldTableSpec);

		return outSpec;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// These keys must match the ones read in validateSettings and loadValidatedSettingsFrom.
		// m_structureType is saved as configure last mapped it, which may be the cell class name
		// rather than the label.
		settings.addString("molecule", m_molecule);
		settings.addBoolean("changeStructureOutput",
				m_changeStructureOutput);
		settings.addString("structureName", m_structureName);
		settings.addString("structureType", m_structureType);
		settings.addString("multipleType", m_multipleType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_molecule = settings.getString("molecule");
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");
		// The "oneRow" default lets settings saved without this key still load.
		m_multipleType = settings.getString("multipleType", "oneRow");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The value is discarded. The read only checks that the key exists, since a missing key
		// throws InvalidSettingsException.
		settings.getString("molecule");
		final boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
		final String structureName = settings.getString("structureName");
		// An empty name is rejected only when the custom structure output is enabled, because
		// otherwise the name is never used.
		if (changeStructureOutput && structureName != null && structureName.length() == 0) {
			throw new InvalidSettingsException("Structure column name is invalid.");
		}
		settings.getString("structureType");
		settings.getString("multipleType", "oneRow");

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
