/*
 * Compares each query molecule from the first input table with every target molecule of the
 * second, using 3D shape alignment or 3D similarity from the ChemAxon alignment API, and adds the
 * results as columns to the target table. configure only picks and checks the structure columns.
 * execute reads every query row, builds one prepared comparison and a column triple per usable
 * query, then a cell factory scores each target row against all of them. Screening options live in
 * plain fields that the settings methods save, check and load, and the comparison factory reads
 * them for each query.
 */
package jp.co.selnevio.cheminfo.jchem.screen3d;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.alignment.AlignmentAccuracyMode;
import chemaxon.marvin.alignment.AlignmentException;
import chemaxon.marvin.alignment.AlignmentProperties;
import chemaxon.marvin.alignment.PairwiseAlignment;
import chemaxon.marvin.alignment.PairwiseComparison;
import chemaxon.marvin.alignment.PairwiseSimilarity3D;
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

/**
 * This is the model implementation of Screen3D.
 */
final class Screen3DNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(Screen3DNodeModel.class);
	/**
	 * Port indexes: port 0 holds the query structures and port 1 the targets, whose table is the
	 * one extended.
	 */
	static final int IN_PORT_0 = 0;
	static final int IN_PORT_1 = 1;

	/**
	 * Settings model for the query structure column; an empty string means no column is chosen
	 * yet, which configure treats as a request to guess one.
	 */
	static final SettingsModelString createQueryStructureColumnModel() {
		return new SettingsModelString("query_structure_column", "");
	}

	static final SettingsModelString createTargetStructureColumnModel() {
		return new SettingsModelString("target_structure_column", "");
	}

	/**
	 * Maps the stored alignmentProp key to a library alignment preset. validateSettings rejects
	 * any key not found here, so only cxn, phr and mcs reach createPairwiseComparison, and mcs is
	 * the only one that also uses m_minimumCommonSize.
	 */
	private static final Map<String, AlignmentProperties> ALIGNMENT_PROPS;

	static {
		ALIGNMENT_PROPS = new LinkedHashMap<String, AlignmentProperties>();
		ALIGNMENT_PROPS.put("cxn", AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
		ALIGNMENT_PROPS.put("phr", AlignmentProperties.GAUSS_FAST_PHARMACOPHORE);
		ALIGNMENT_PROPS.put("mcs", AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
	}

	/**
	 * Accuracy names as stored in settings; the LinkedHashMap keeps the Fast, Normal, Accurate
	 * order for any code iterating it, and an unknown name fails validation.
	 */
	static final Map<String, AlignmentAccuracyMode> ACCURACY_MODES;

	static {
		ACCURACY_MODES = new LinkedHashMap<String, AlignmentAccuracyMode>();
		ACCURACY_MODES.put("Fast", AlignmentAccuracyMode.FAST);
		ACCURACY_MODES.put("Normal", AlignmentAccuracyMode.NORMAL);
		ACCURACY_MODES.put("Accurate", AlignmentAccuracyMode.ACCURATE);
	}

	/**
	 * Screening options with their defaults. They are not SettingsModels, so the settings methods
	 * below write and read them by key. m_screenMethod selects shape alignment or 3D similarity.
	 */
	private String m_screenMethod = "shape";
	private String m_alignmentProp = "cxn";
	private boolean m_forceQueryRigid = false;
	private boolean m_forceTargetRigid = false;
	private int m_conformerCount = 2;
	private int m_minimumCommonSize = 7;
	private String m_accuracyMode = "Normal";

	private final SettingsModelString m_queryColumn = createQueryStructureColumnModel();
	private final SettingsModelString m_targetColumn = createTargetStructureColumnModel();

	private static final String MOL_ALIGNMENT = "Molecule (Alignment)";
	private static final String SIMILARITY = "Similarity";
	private static final String SHAPE_TANIMOTO = "ShapeTanimoto";

	/**
	 * Constructor for the node model.
	 */
	Screen3DNodeModel() {
		// Two input ports (queries, targets) and one output port.
		super(2, 1);
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		// Only the target table is rearranged; the query table is read inside
		// createColumnRearranger.
		BufferedDataTable dataTable = inData[1];

		// the output table is the target table with the comparison columns added
		ColumnRearranger rearranger = createColumnRearranger(inData);
		BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);
		return new BufferedDataTable[] { outTable };
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void reset() {
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// The license check runs first, so an unlicensed node fails configuration before any
		// column logic runs.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Screen Category");

		// When no query column is set, every structure-typed column is assigned in turn, so the
		// last one wins, and the warning appears only once a second candidate exists. Example:
		// structure columns A and B give query column B and a warning naming B.
		if (m_queryColumn.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_queryColumn.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						this
								.setWarningMessage("Guessed query structure column name '"
										+ m_queryColumn.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}

		// Same guessing for the target column on port 1.
		if (m_targetColumn.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[1]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_targetColumn.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						this.setWarningMessage("Guessed target structure column name '"
								+ m_targetColumn.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}

		// Called only for the checks they make; the returned indexes are discarded here and looked
		// up again at execution.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_queryColumn.getStringValue());
		StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_targetColumn.getStringValue());

		// The single output spec is left null, since the new columns depend on the query rows,
		// which are known only at execution.
		return new DataTableSpec[1];
	}

	/**
	 * Builds a fresh comparison from the current fields. For shape it sets the preset, the
	 * conformer count and the accuracy mode, plus the minimum common size only for mcs. For match
	 * it uses a PairwiseSimilarity3D with library defaults, and any other method value yields
	 * null.
	 */
	private PairwiseComparison createPairwiseComparison() throws InvalidSettingsException {
		PairwiseComparison comparison = null;
		if (m_screenMethod.equals("shape")) {
			comparison = new PairwiseAlignment(ALIGNMENT_PROPS.get(m_alignmentProp));
			((PairwiseComparison) comparison).setCount(m_conformerCount);
			if (m_alignmentProp.equals("mcs")) {
				((PairwiseAlignment) comparison).setMinimumCommonSize(m_minimumCommonSize);
			}
			((PairwiseAlignment) comparison).setMode(ACCURACY_MODES.get(m_accuracyMode));

		} else if (m_screenMethod.equals("match")) {
			comparison = new PairwiseSimilarity3D();
		}
		return comparison;
	}

	/**
	 * Prepares every query once and declares three output columns per query, then returns a
	 * rearranger whose factory scores each target row against the whole list. Each comparison is
	 * added just before its three specs, so the i-th comparison owns columns 3i to 3i+2 of the new
	 * block.
	 */
	private ColumnRearranger createColumnRearranger(BufferedDataTable[] inData) throws InvalidSettingsException {

		// check structure column.
		BufferedDataTable table = inData[0];
		DataTableSpec inSpec = table.getDataTableSpec();
		BufferedDataTable targetTable = inData[1];
		DataTableSpec targetSpec = targetTable.getDataTableSpec();
		final int colRef = StructureColumnUtil.findStructureColumnIndex(inSpec, m_queryColumn.getStringValue());
		final int targetColRef = StructureColumnUtil.findStructureColumnIndex(targetSpec, m_targetColumn
				.getStringValue());

		ColumnRearranger result = new ColumnRearranger(targetSpec);

		List<PairwiseComparison> pairs = new ArrayList<PairwiseComparison>();
		List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
		for (DataRow queryRow : table) {
			// check missing cell
			DataCell queryCell = queryRow.getCell(colRef);
			// Missing query cells get neither a comparison nor columns.
			if (queryCell.isMissing()) {
				continue;
			}

			try {
				// prepare one comparison per query molecule
				Molecule query = MoleculeFactory.create(queryCell, 2);
				// The query is aromatized and, unless it is already 3D, cleaned to 3D coordinates
				// before it is handed to the comparison; targets get the same treatment in
				// getCells.
				query.aromatize();
				if (query.getDim() != 3) {
					Cleaner.clean(query, 3, null);
				}
				PairwiseComparison pair = createPairwiseComparison();
				pair.setQueryRigidForced(m_forceQueryRigid);
				pair.setTargetRigidForced(m_forceTargetRigid);
				pair.setQuery(query);
				pairs.add(pair);

				// create data column spec
				String rowId = queryRow.getKey().getString();
				// Names carry the query row key, e.g. key Row3 gives 'Similarity (query molecule
				// Row3)'. getUniqueColumnName checks only against the target spec and alters a
				// name that the target table already uses.
				String columnName1 = MOL_ALIGNMENT + " (query molecule " + rowId + ")";
				String columnName2 = SIMILARITY + " (query molecule " + rowId + ")";
				String columnName3 = SHAPE_TANIMOTO + " (query molecule " + rowId + ")";

				insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(targetSpec, columnName1),
						MrvAdapterCell.RAW_TYPE).createSpec());
				insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(targetSpec, columnName2),
						DoubleCell.TYPE).createSpec());
				insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(targetSpec, columnName3),
						DoubleCell.TYPE).createSpec());

			} catch (MolFormatException e) {
				// A query that fails to parse, to align or in any other way is logged and skipped,
				// so it contributes no columns; a license failure instead aborts the whole run.
				LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
			} catch (AlignmentException e) {
				LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
			} catch (LicenseException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
			}
		}
		DataColumnSpec[] newColSpecs = insertSpecs.toArray(new DataColumnSpec[insertSpecs.size()]);
		// The factory shares pairs and targetColRef with the code above, and the same comparison
		// objects are reused for every target row.
		AbstractCellFactory fact = new AbstractCellFactory(newColSpecs) {

			@Override
			public DataCell[] getCells(final DataRow row) {
				List<DataCell> cells = new ArrayList<DataCell>();
				DataCell structureCell = row.getCell(targetColRef);
				// A missing target gets one missing cell per declared column, which keeps the row
				// width equal to the spec count.
				if (structureCell.isMissing()) {
					// missing cell
					for (int i = 0; i < getColumnSpecs().length; i++) {
						cells.add(DataType.getMissingCell());
					}

				} else {
					try {
						Molecule target = MoleculeFactory.create(structureCell, 2);
						target.aromatize();
						if (target.getDim() != 3) {
							Cleaner.clean(target, 3, null);
						}
						// compare the target with every query
						for (PairwiseComparison pair : pairs) {
							// The aligned fragments and the shape Tanimoto are read right after
							// similarity for the same query, giving three cells in the order the
							// specs were declared: molecule, similarity, shape Tanimoto.
							double similarity = pair.similarity(target);
							Molecule mol = pair.getAlignedMoleculesAsFragments();
							double shapeTanimoto = pair.getShapeTanimoto();
							// set cells
							cells.add(MrvCellFactory.createAdapterCell(mol));
							// NaN scores become missing cells rather than DoubleCells.
							if (Double.isNaN(similarity)) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new DoubleCell(similarity));
							}
							if (Double.isNaN(shapeTanimoto)) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new DoubleCell(shapeTanimoto));
							}
						}

					} catch (MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						// Cells already added for earlier queries are dropped, so the row is all
						// missing rather than partly filled. For example, with four queries a
						// failure on the third still yields twelve missing cells.
						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {// missing cell
							cells.add(DataType.getMissingCell());
						}
					} catch (AlignmentException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {// missing cell
							cells.add(DataType.getMissingCell());
						}
					} catch (LicenseException e) {
						// License failures propagate and stop execution instead of blanking the
						// row.
						throw e;
					} catch (Exception e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {// missing cell
							cells.add(DataType.getMissingCell());
						}
					}
				}

				return cells.toArray(new DataCell[cells.size()]);
			}
		};

		// insert right after the target structure column
		result.insertAt(targetColRef + 1, fact);
		return result;
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// The keys written here must match those read in loadValidatedSettingsFrom and checked in
		// validateSettings.
		m_queryColumn.saveSettingsTo(settings);
		m_targetColumn.saveSettingsTo(settings);
		settings.addString("screenMethod", m_screenMethod);
		settings.addString("alignmentProp", m_alignmentProp);
		settings.addBoolean("forceQueryRigid", m_forceQueryRigid);
		settings.addBoolean("forceTargetRigid", m_forceTargetRigid);
		settings.addInt("conformerCount", m_conformerCount);
		settings.addInt("minimumCommonSize", m_minimumCommonSize);
		settings.addString("accuracyMode", m_accuracyMode);
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// This runs only after validateSettings has accepted the same settings, so the map lookups
		// in createPairwiseComparison find their keys.
		m_queryColumn.loadSettingsFrom(settings);
		m_targetColumn.loadSettingsFrom(settings);
		m_screenMethod = settings.getString("screenMethod");
		m_alignmentProp = settings.getString("alignmentProp");
		m_forceQueryRigid = settings.getBoolean("forceQueryRigid");
		m_forceTargetRigid = settings.getBoolean("forceTargetRigid");
		m_conformerCount = settings.getInt("conformerCount");
		m_minimumCommonSize = settings.getInt("minimumCommonSize");
		m_accuracyMode = settings.getString("accuracyMode");
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		m_queryColumn.validateSettings(settings);
		m_targetColumn.validateSettings(settings);
		// Only the presence of screenMethod is checked; its value is not compared to shape or
		// match.
		settings.getString("screenMethod");

		String alignmentProp = settings.getString("alignmentProp");
		if (ALIGNMENT_PROPS.get(alignmentProp) == null) {
			throw new InvalidSettingsException("Alignment type is invalid");
		}

		settings.getBoolean("forceQueryRigid");
		settings.getBoolean("forceTargetRigid");

		int conformerCount = settings.getInt("conformerCount");
		// Example: 0 or 1000 conformers are rejected, while 1 and 999 pass.
		if (conformerCount < 1 || conformerCount > 999) {
			throw new InvalidSettingsException("Initial conformation count:value out of range[1,999]:"
					+ conformerCount);
		}
		int minimumCommonSize = settings.getInt("minimumCommonSize");
		// The common size is range-checked only when the mcs preset is chosen, since only that
		// preset uses it.
		if (alignmentProp.equals("mcs") && (minimumCommonSize < 2 || minimumCommonSize > 999)) {
			throw new InvalidSettingsException("Common scaffold minimum size:value out of range[2,999]:"
					+ minimumCommonSize);
		}

		String accuracyMode = settings.getString("accuracyMode");
		if (ACCURACY_MODES.get(accuracyMode) == null) {
			throw new InvalidSettingsException("Accuracy mode is invalid");
		}
	}

}
