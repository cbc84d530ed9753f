/*
 * Builds reaction structures by joining the rows of two tables. The selected structure cells of
 * the first input become reactants and those of the second become products of one reaction, and
 * the result is written, with optionally kept columns of each side, into a single output table.
 * configure fills empty column selections and derives the output spec through createOutSpec.
 * Execution chooses sequential pairing or a combinatorial cross product from the stored
 * combination label, and the table-based and streaming paths repeat the same row-building steps.
 * The table-based path also records which output rows each input row produced and hands these maps
 * to two hilite translators feeding one shared output handler, whose mappings are saved to and
 * loaded from an XML file in the internal directory.
 */
package jp.co.selnevio.cheminfo.jchem.joinreaction;

import chemaxon.marvin.util.CleanUtil;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.node.BufferedDataContainer;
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
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortObjectInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * This is the model implementation of JoinReaction.
 */
final class JoinReactionNodeModel extends NodeModel {
	/** logger */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(JoinReactionNodeModel.class);

	/** constants to define input ports. */
	static final int IN_PORT_0 = 0;
	static final int IN_PORT_1 = 1;

	/**
	 * Initializes the columns model. This model contains the provided columns.
	 *
	 * @return a settings model for options
	 */
	static final SettingsModelFilterString createReactantStructureColumnsModel() {
		// The config key names the stored include list; the field m_reactantColumns is built by
		// this factory, so saving, loading and validation all read and write the same key.
		return new SettingsModelFilterString("reactant_structure_columns");
	}

	/**
	 * Initializes the columns model. This model contains the provided columns.
	 *
	 * @return a settings model for options
	 */
	static final SettingsModelFilterString createProductStructureColumnsModel() {
		// Same as the reactant factory but with its own key, so the two include lists are stored
		// separately in the node settings.
		return new SettingsModelFilterString("product_structure_columns");
	}

	/** type of combination list */
	static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();
	static {
		// Keys are the labels held in m_combType and saved under combType; values are the codes
		// that the execute methods compare with "seq". The LinkedHashMap iterates its entries in
		// the order they are put here.
		COMB_TYPES.put("Sequential", "seq");
		COMB_TYPES.put("Combinatorial", "comb");
	}
	/** type of combination (default=sequential). */
	private String m_combType = "Sequential";
	/** keep properties of reactants if this is true. */
	private boolean m_keepProperties1 = false;
	/** keep properties of products if this is true. */
	private boolean m_keepProperties2 = false;

	/** the reactant structure column. */
	private final SettingsModelFilterString m_reactantColumns = createReactantStructureColumnsModel();
	/** the product structure column. */
	private final SettingsModelFilterString m_productColumns = createProductStructureColumnsModel();

	/**
	 * A single handler serves as the target of both translators and is returned for the one output
	 * port, so hilite events from either input reach the same output rows.
	 */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
	/** translator from this node's in port to out port. */
	private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
	/** translator from this node's in port to out port. */
	private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

	/** File name to keep HiLite information. */
	private final static String FILE_NAME = "joinReactionHiLiteInternals.xml";
	/** Key from which config to read HiLiteMapper (default="joinReactionHiLite"). */
	private static final String CFGKEY_HILITE = "joinReactionHiLite";
	/** Key from which config to read HiLiteMapper (default="joinReactionHiLite0"). */
	private static final String CFGKEY_HILITE_0 = "joinReactionHiLite0";
	/** Key from which config to read HiLiteMapper (default="joinReactionHiLite1"). */
	private static final String CFGKEY_HILITE_1 = "joinReactionHiLite1";

	/**
	 * Constructor for the node model.
	 */
	JoinReactionNodeModel() {
		// Two input ports, the reactant table at index 0 and the product table at index 1, and one
		// output port holding the joined reactions.
		super(2, 1);
	}

	/**
	 * Execute the job
	 *
	 * @param inData a table stream of input data
	 * @param outData a table stream of output data
	 * @param exec an execution context for progress report monitoring
	 * @throws Exception
	 */
	private void execute(final PortObjectInput[] inData, final RowOutput outData, final ExecutionContext exec) throws Exception {
		// The cast to BufferedDataTable works because getInputPortRoles declares both inputs
		// non-streamable, so each arrives as a complete port object rather than a row stream; the
		// combinatorial join relies on this to scan the product table once per reactant row.
		BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
		DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
		BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();
		DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

		// indexes[0] holds the positions of the selected reactant columns in the first table and
		// indexes[1] those of the product columns in the second; the join methods look positions
		// up with Arrays.binarySearch, which gives correct answers only for arrays in ascending
		// order.
		int[][] indexes = new int[][] {
			StructureColumnUtil.findStructureColumnIndexes(inSpec1, m_reactantColumns.getIncludeList()),
			StructureColumnUtil.findStructureColumnIndexes(inSpec2, m_productColumns.getIncludeList()),
		};

		// m_combType must be a key of COMB_TYPES; the label that maps to "seq" runs the sequential
		// join, and any other known label falls through to the combinatorial join.
		if (COMB_TYPES.get(m_combType).equals("seq")) {
			// sequential
			executeSeqJoin(inData, exec, outData, indexes);
		} else {
			// combinatorial
			executeCombJoin(inData, exec, outData, indexes);
		}

		// Closing the output tells the streaming framework no more rows follow; it is reached only
		// when the join returns without an exception.
		outData.close();
	}

	/*************************************************
	 * The followings are only for NodeModel
	 *************************************************/

	/**
	 * {@inheritDoc}
	 * @throws Exception
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		// Table-based execution: unlike the streaming path it precomputes a progress total and
		// fills the hilite maps that the translators receive at the end.
		BufferedDataTable dataTable1 = inData[0];
		DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
		BufferedDataTable dataTable2 = inData[1];
		DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

		int[][] indexes = new int[][] {
			StructureColumnUtil.findStructureColumnIndexes(inSpec1, m_reactantColumns.getIncludeList()),
			StructureColumnUtil.findStructureColumnIndexes(inSpec2, m_productColumns.getIncludeList()),
		};

		// The same spec that configure reported is rebuilt from the current settings, so the
		// container columns match the cells each join loop emits.
		DataTableSpec outSpec = createOutSpec(inSpec1, inSpec2);
		BufferedDataContainer container = exec.createDataContainer(outSpec);

		// HiLite変換用のマップ
		Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
		// Each map goes from an input row key of one port to the keys of every output row that
		// input row took part in, kept in the order the output rows are written.
		Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();

		// 各テーブルから選択されたストラクチャカラムにNot Missingが存在する行数を取得
		int[] rowCounts = new int[indexes.length];
		// rowCounts[i] counts rows of input i in which at least one selected structure cell is
		// present; the break stops at the first present cell so each row counts once. Example:
		// rows with cells (missing, A), (missing, missing) and (B, C) give a count of 2.
		for (int i = 0; i < indexes.length; i++) {
			for (DataRow row : inData[i]) {
				for (int j = 0; j < indexes[i].length; j++) {
					DataCell cell = row.getCell(indexes[i][j]);
					if (!cell.isMissing()) {
						rowCounts[i]++;
						break;
					}
				}
			}
		}

		if (COMB_TYPES.get(m_combType).equals("seq")) {
			// sequential

			// 指定されたセルの何れもMissingでない行数を取得
			int rowCount = rowCounts[0];
			// The sequential total is the smaller count: 5 usable reactant rows and 3 usable
			// product rows give 3. It only serves as the progress denominator and does not limit
			// how many rows are written.
			for (int i = 1; i < rowCounts.length; i++) {
				rowCount = Math.min(rowCount, rowCounts[i]);
			}

			executeSeqJoin(inData, exec, container, rowCount, indexes, transMap0, transMap1);
		} else {
			// combinatorial

			// 指定されたセルの何れもMissingでない行数を取得
			int rowCount = rowCounts[0];
			// The combinatorial total is the product of the counts, which equals the number of
			// pairs the cross join writes: 4 usable reactant rows and 3 usable product rows give
			// 12.
			for (int i = 1; i < rowCounts.length; i++) {
				rowCount *= rowCounts[i];
			}

			executeCombJoin(inData, exec, container, rowCount, indexes, transMap0, transMap1);
		}

		// The container has to be closed before getTable can return the finished table.
		container.close();

		// The translators receive their mappings only after every row is written, so a cancelled
		// run leaves the previous mappers in place; reset clears them and saveInternals persists
		// them.
		m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
		m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));

		return new BufferedDataTable[] { container.getTable() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Without a mapper, hilite events on an input are no longer translated to output rows
		// until execute or loadInternals sets a new one.
		if (m_hiLiteTrans0 != null) {
			m_hiLiteTrans0.setMapper(null);
		}
		if (m_hiLiteTrans1 != null) {
			m_hiLiteTrans1.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws InvalidSettingsException
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// license check
		LicenseManager license = LicenseManager.getInstance();
		// If validate throws, configuration stops here before either column selection is changed.
		license.validate("Marvin Category");

		// An empty reactant selection is replaced with every column of the first input whose type
		// StructureColumnUtil accepts as a structure, in column order; a non-empty selection is
		// kept as it is, even when the input spec has changed.
		if (m_reactantColumns.getIncludeList().size() == 0) {
			Set<String> newValue = new LinkedHashSet<String>();

			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					newValue.add(columnSpec.getName());
				}
			}

			m_reactantColumns.setIncludeList(newValue);
		}
		// The same default applies to the product selection, taken from the second input.
		if (m_productColumns.getIncludeList().size() == 0) {
			Set<String> newValue = new LinkedHashSet<String>();

			for (DataColumnSpec columnSpec : inSpecs[1]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					newValue.add(columnSpec.getName());
				}
			}

			m_productColumns.setIncludeList(newValue);
		}

		// The returned indexes are discarded; these calls run only for whatever checks
		// findStructureColumnIndexes performs of the selections against the current specs.
		StructureColumnUtil.findStructureColumnIndexes(inSpecs[0], m_reactantColumns.getIncludeList());
		StructureColumnUtil.findStructureColumnIndexes(inSpecs[1], m_productColumns.getIncludeList());

		// configure reports the same spec that execute later builds, so downstream nodes see the
		// final column layout before execution.
		DataTableSpec outSpec = createOutSpec(inSpecs[0], inSpecs[1]);

		return new DataTableSpec[] { outSpec, };
	}

	/**
	 * Declares the input port roles for streaming execution.
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// Both inputs are non-distributed and non-streamable, so runFinal receives each table
		// complete as a PortObjectInput rather than row by row.
		InputPortRole in1 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		InputPortRole in2 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		return new InputPortRole[] { in1, in2 };
	}
	/**
	 * Declares the output port roles for streaming execution.
	 */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// A non-distributed output means one operator instance fills the whole output instead of
		// parallel partitions.
		OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Creates the output table spec.
	 *
	 * @param spec0 the table spec 0
	 * @param spec1 the table spec 1
	 * @return resultant table spec
	 * @throws InvalidSettingsException if at least one column selected is not existed in the input data table
	 */
	private DataTableSpec createOutSpec(final DataTableSpec spec0, final DataTableSpec spec1)
			throws InvalidSettingsException {
		// Output columns come in three groups: first-table columns, second-table columns, then one
		// Reaction column. With m_keepProperties1 true every first-table column is taken,
		// otherwise only those whose names are in the reactant include list; the second table
		// follows the same rule with m_keepProperties2 and m_productColumns.
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();

		List<String> columnNames = new ArrayList<String>();
		List<DataType> columnTypes = new ArrayList<DataType>();

		for (DataColumnSpec cspec : spec0) {
			String fieldName = cspec.getName();

			// プロパティを保持するなら
			if (m_keepProperties1 == true) {
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			} else {
				// ストラクチャカラムである場合のみ
				if (m_reactantColumns.getIncludeList().contains(fieldName)) {
					columnNames.add(getUniqueColumnName(columnNames, fieldName));
					columnTypes.add(cspec.getType());
				}
			}
		}
		// The name and type lists grow in step, so index i in both describes the same output
		// column.
		assert (columnNames.size() == columnTypes.size());

		for (DataColumnSpec cspec : spec1) {
			String fieldName = cspec.getName();

			// プロパティを保持するなら
			if (m_keepProperties2 == true) {
				// Names are made unique against every name collected so far, including the first
				// table's, so a product column named "Mol" after a kept reactant column "Mol"
				// becomes "Mol (#1)".
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			} else {
				// ストラクチャカラムである場合のみ
				if (m_productColumns.getIncludeList().contains(fieldName)) {
					columnNames.add(getUniqueColumnName(columnNames, fieldName));
					columnTypes.add(cspec.getType());
				}
			}
		}
		assert (columnNames.size() == columnTypes.size());

		for (int i = 0; i < columnNames.size(); i++) {
			outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i), columnTypes.get(i)).createSpec());
		}

		String columnName = "Reaction";
		// The reaction column is named Reaction unless that name is already taken, in which case
		// it gets the same numbered suffix; its type is MrvAdapterCell.RAW_TYPE, and the join
		// methods fill it with the cell from MrvCellFactory.createAdapterCell.
		outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName), MrvAdapterCell.RAW_TYPE).createSpec());

		DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));

		return outSpec;
	}
	/**
	 * Creates and returns a unique column name for a column to be appended to a DataRow.
	 *
	 * @param columnNames The current column names.
	 * @param columnName The column name.
	 *
	 * @return the modified columnName
	 */
	private String getUniqueColumnName(final List<String> columnNames, final String columnName) {
		// A null name is rejected up front; otherwise contains would just report no match and the
		// null name would pass through.
		if (columnName == null) {
			throw new NullPointerException("Column name must not be null.");
		}
		// Suffixes count up until a free name is found. Example: with "Mol" and "Mol (#1)" taken,
		// "Mol" is taken, then "Mol (#1)" is taken, and "Mol (#2)" is returned.
		int uniquifier = 1;
		String result = columnName;
		while (columnNames.contains(result)) {
			result = columnName + " (#" + uniquifier + ")";
			uniquifier++;
		}
		return result;
	}

	/**
	 * Joins the properties, adds them to the newly created result table.
	 *
	 * @param inData
	 *            the input data
	 * @param exec
	 *            for {@link ExecutionContext}
	 * @param container
	 *            for {@link BufferedDataContainer}
	 * @param rowCount
	 *            for ExecutionMonitor info
	 * @param indexes
	 *            the indexes of structure columns
	 * @param transMap0
	 *            this node's {@link HiLiteTranslator} mapping for row key
	 * @param transMap1
	 *            this node's {@link HiLiteTranslator} mapping for row key
	 * @throws Exception if canceled
	 */
	private void executeSeqJoin(final BufferedDataTable[] inData, final ExecutionContext exec, final BufferedDataContainer container, final int rowCount, final int[][] indexes,
			final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1) throws Exception {
		// index 0: 行数
		// index 1: ExecutionMonitor情報取得用
		int[] counters = new int[2];

		BufferedDataTable dataTable1 = inData[0];
		BufferedDataTable dataTable2 = inData[1];

		// Both iterators are opened explicitly so the finally block can close them even when
		// cancellation or a conversion error ends the loop early.
		final CloseableRowIterator iterator = dataTable1.iterator();
		final CloseableRowIterator iterator1 = dataTable2.iterator();
		try {
		// Rows are paired by position, the nth reactant row with the nth product row, and the loop
		// ends when either table runs out; with 5 reactant rows and 3 product rows at most 3 rows
		// are written.
		while (iterator.hasNext() && iterator1.hasNext()) {
			DataRow[] row = new DataRow[] { iterator.next(), iterator1.next() };

			DataCell[][] structureCells = new DataCell[indexes.length][];
			// Despite the name, isMissingCells[i] becomes true when at least one selected cell of
			// side i is present; a pair is joined only if both sides have one, and otherwise both
			// rows are dropped and the next pair is read.
			boolean[] isMissingCells = new boolean[2];

			for (int i = 0; i < indexes.length; i++) {
				structureCells[i] = new DataCell[indexes[i].length];

				// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
				for (int j = 0; j < indexes[i].length; j++) {
					structureCells[i][j] = row[i].getCell(indexes[i][j]);
					if (!structureCells[i][j].isMissing()) {
						isMissingCells[i] = true;
					}
				}
			}

			if (isMissingCells[0] && isMissingCells[1]) {
				// 各テーブルの行を結合
				Molecule[][] mols = new Molecule[structureCells.length][];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = new Molecule[structureCells[i].length];
					for (int j = 0; j < structureCells[i].length; j++) {
						if (!structureCells[i][j].isMissing()) {
							// Only present cells are converted; missing ones stay null in mols and
							// are skipped when components are added, so a side with some missing
							// columns still contributes its other structures.
							mols[i][j] = MoleculeFactory.create(structureCells[i][j], 2);
						} else {
							mols[i][j]= null;
						}
					}
				}

				List<DataCell> cells = new ArrayList<DataCell>();
				// Present reactant molecules are added as component type 0 and present product
				// molecules as type 1, each side in the column order given by indexes.
				RxnMolecule rxn = new RxnMolecule();
				for (int i = 0; i < mols[0].length; i++) {
					if (mols[0][i] != null) {
						rxn.addComponent(mols[0][i], 0);
					}
				}
				for (int i = 0; i < mols[1].length; i++) {
					if (mols[1][i] != null) {
						rxn.addComponent(mols[1][i], 1);
					}
				}
				// The layout is arranged once, after all components of the reaction have been
				// added.
				CleanUtil.arrangeComponents(rxn);

				cells.add(MrvCellFactory.createAdapterCell(rxn));

				// The key comes from counters[0] before the progress call increments it, so output
				// keys are numbered from 0 in write order, independent of the input row keys.
				RowKey rowId = RowKey.createRowKey(counters[0]);

				// first 'tmpRow' is just a keeper of properties
				List<DataCell> tmpCells = new ArrayList<DataCell>();
				// With m_keepProperties1 true every cell of the reactant row is copied; otherwise
				// only cells at positions found in indexes[0], matching the columns createOutSpec
				// kept by name.
				for (int i = 0; i < row[0].getNumCells(); i++) {
					if (m_keepProperties1 == true) {
						// プロパティを保持
						tmpCells.add(row[0].getCell(i));
					} else {
						// リアクタントの場合
						if (Arrays.binarySearch(indexes[0], i) >= 0) {
							tmpCells.add(row[0].getCell(i));
						}
					}
				}
				// The product cells follow the reactant cells under the same rule with
				// m_keepProperties2 and indexes[1], so the cell order matches the spec built by
				// createOutSpec.
				for (int i = 0; i < row[1].getNumCells(); i++) {
					if (m_keepProperties2 == true) {
						// プロパティを保持
						tmpCells.add(row[1].getCell(i));
					} else {
						// プロダクトの場合
						if (Arrays.binarySearch(indexes[1], i) >= 0) {
							tmpCells.add(row[1].getCell(i));
						}
					}
				}
				DataRow tmpRow = new DefaultRow(rowId, tmpCells);

				DataRow rstRow = new DefaultRow(rowId, cells);
				// Both parts carry rowId, and JoinedRow puts the Reaction cell after the copied
				// cells, the same position createOutSpec gives the Reaction column.
				DataRow allRow = new JoinedRow(tmpRow, rstRow);

				container.addRowToTable(allRow);

				// Each output key is filed under the reactant row it came from; in sequential mode
				// every input row takes part in at most one pair, so each set holds one key.
				if (transMap0.containsKey(row[0].getKey())) {
					transMap0.get(row[0].getKey()).add(allRow.getKey());
				} else {
					Set<RowKey> set = new LinkedHashSet<RowKey>();
					set.add(allRow.getKey());
					transMap0.put(row[0].getKey(), set);
				}

				// The same record for the product side lets hiliting a product row reach its
				// output row through the second translator.
				if (transMap1.containsKey(row[1].getKey())) {
					transMap1.get(row[1].getKey()).add(allRow.getKey());
				} else {
					Set<RowKey> set = new LinkedHashSet<RowKey>();
					set.add(allRow.getKey());
					transMap1.put(row[1].getKey(), set);
				}

				// The fraction counts the rows written before this one, while the message counts
				// this one: the first written row reports 0/rowCount and "Processing row nr. 1".
				// rowCount is at least 1 whenever this runs, because the row just written came
				// from usable rows of both tables.
				exec.setProgress((double)counters[1] / rowCount, "Processing row nr. " + ++counters[0]);
				// Checking after each written row lets a cancel request stop the join between
				// rows, with the iterators closed in the finally block.
				exec.checkCanceled();

				counters[1]++;
			}
		}
		} finally {
			iterator.close();
			iterator1.close();
		}
	}

	/**
	 * Joins the properties, adds them to the newly created result table.
	 *
	 * @param inData
	 *            the input data
	 * @param exec
	 *            for {@link ExecutionContext}
	 * @param container
	 *            for {@link BufferedDataContainer}
	 * @param rowCount
	 *            for ExecutionMonitor info, *not* used if streaming execution.
	 * @param indexes
	 *            the indexes of structure columns
	 * @param transMap0
	 *            this node's {@link HiLiteTranslator} mapping for row key
	 * @param transMap1
	 *            this node's {@link HiLiteTranslator} mapping for row key
	 * @throws Exception if canceled
	 */
	private void executeCombJoin(final BufferedDataTable[] inData, final ExecutionContext exec, final BufferedDataContainer container, final int rowCount, final int[][] indexes,
			final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1) throws Exception {
		// index 0: 行数
		// index 1: ExecutionMonitor情報取得用
		int[] counters = new int[2];

		// The array is shared by both loops: slot 0 is filled once per reactant row and slot 1 is
		// refilled for each product row, so the molecule step always sees the current pair.
		DataCell[][] structureCells = new DataCell[2][];
		BufferedDataTable dataTable1 = inData[0];
		BufferedDataTable dataTable2 = inData[1];

		// Each usable reactant row is paired with every usable product row, in table order; a
		// reactant row without any present selected cell is skipped before the product table is
		// read.
		for (DataRow row0 : dataTable1) {
			structureCells[0] = new DataCell[indexes[0].length];
			boolean isMissingCells0 = false;
			for (int i = 0; i < indexes[0].length; i++) {
				// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
				structureCells[0][i] = row0.getCell(indexes[0][i]);
				if (!structureCells[0][i].isMissing()) {
					isMissingCells0 = true;
				}
			}
			if (!isMissingCells0) {
				continue;
			}

			// The product table is iterated from the start again for each usable reactant row, so
			// with 4 usable reactant rows it is scanned 4 times and its unusable rows are checked
			// and skipped each time.
			for (DataRow row1 : dataTable2) {
				structureCells[1] = new DataCell[indexes[1].length];
				boolean isMissingCells1 = false;
				for (int i = 0; i < indexes[1].length; i++) {
					// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
					structureCells[1][i] = row1.getCell(indexes[1][i]);
					if (!structureCells[1][i].isMissing()) {
						isMissingCells1 = true;
					}
				}
				if (!isMissingCells1) {
					continue;
				}

				// 各テーブルの行を結合
				Molecule[][] mols = new Molecule[structureCells.length][];
				for (int g = 0; g < structureCells.length; g++) {
					mols[g] = new Molecule[structureCells[g].length];
					for (int j = 0; j < structureCells[g].length; j++) {
						if (!structureCells[g][j].isMissing()) {
							// The molecules are rebuilt for every pair, including the reactant
							// side, which is converted again for each product row it meets.
							mols[g][j] = MoleculeFactory.create(structureCells[g][j], 2);
						} else {
							mols[g][j]= null;
						}
					}
				}

				List<DataCell> cells = new ArrayList<DataCell>();
				RxnMolecule rxn = new RxnMolecule();
				for (int g = 0; g < mols[0].length; g++) {
					if (mols[0][g] != null) {
						rxn.addComponent(mols[0][g], 0);
					}
				}
				for (int g = 0; g < mols[1].length; g++) {
					if (mols[1][g] != null) {
						rxn.addComponent(mols[1][g], 1);
					}
				}
				CleanUtil.arrangeComponents(rxn);

				cells.add(MrvCellFactory.createAdapterCell(rxn));

				// Keys are numbered from 0 across the whole cross product in the order
				// reactant-major, product-minor.
				RowKey rowId = RowKey.createRowKey(counters[0]);

				// first 'tmpRow' is just a keeper of properties
				List<DataCell> tmpCells = new ArrayList<DataCell>();
				for (int c = 0; c < row0.getNumCells(); c++) {
					if (m_keepProperties1 == true) {
						// プロパティを保持
						tmpCells.add(row0.getCell(c));
					} else {
						// リアクタントの場合
						if (Arrays.binarySearch(indexes[0], c) >= 0) {
							tmpCells.add(row0.getCell(c));
						}
					}
				}
				for (int c = 0; c < row1.getNumCells(); c++) {
					if (m_keepProperties2 == true) {
						// プロパティを保持
						tmpCells.add(row1.getCell(c));
					} else {
						if (Arrays.binarySearch(indexes[1], c) >= 0) {
							tmpCells.add(row1.getCell(c));
						}
					}
				}
				DataRow tmpRow = new DefaultRow(rowId, tmpCells);

				DataRow rstRow = new DefaultRow(rowId, cells);
				DataRow allRow = new JoinedRow(tmpRow, rstRow);

				container.addRowToTable(allRow);

				// One input key can collect several output keys here: a reactant row paired with 3
				// usable product rows maps to 3 output rows, and each product row maps to one
				// output row per usable reactant row.
				if (transMap0.containsKey(row0.getKey())) {
					transMap0.get(row0.getKey()).add(allRow.getKey());
				} else {
					Set<RowKey> set = new LinkedHashSet<RowKey>();
					set.add(allRow.getKey());
					transMap0.put(row0.getKey(), set);
				}

				if (transMap1.containsKey(row1.getKey())) {
					transMap1.get(row1.getKey()).add(allRow.getKey());
				} else {
					Set<RowKey> set = new LinkedHashSet<RowKey>();
					set.add(allRow.getKey());
					transMap1.put(row1.getKey(), set);
				}

				// As in the sequential join the fraction lags one row behind the message; with 12
				// pairs the last row reports 11/12 before the join returns.
				exec.setProgress((double)counters[1] / rowCount, "Processing row nr. " + ++counters[0]);
				exec.checkCanceled();

				counters[1]++;
			}
		}
	}


	/*************************************************
	 * The followings are only for StreamableOperator
	 *************************************************/

	/**
	 * Joins the properties, adds them to the newly created result table.
	 *
	 * @param inData
	 *            the input data
	 * @param outData
	 *            the output data
	 * @param exec
	 *            for {@link ExecutionContext}
	 * @param indexes
	 *            the indexes of structure columns
	 * @throws Exception if canceled
	 */
	private void executeSeqJoin(final PortObjectInput[] inData, final ExecutionContext exec, final RowOutput outData, final int[][] indexes) throws Exception {
		// 行キー用のカウンタ
		int counter = 0;

		// Same pairing, filtering and row building as the table-based sequential join, but rows
		// are pushed to outData and no hilite mapping or progress fraction is recorded.
		BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
		BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();

		// The iterators are closed in the finally block, so a cancellation after a push still
		// releases both tables.
		final CloseableRowIterator iterator = dataTable1.iterator();
		final CloseableRowIterator iterator1 = dataTable2.iterator();
		try {
		while (iterator.hasNext() && iterator1.hasNext()) {
			DataRow[] row = new DataRow[] { iterator.next(), iterator1.next() };

			DataCell[][] structureCells = new DataCell[indexes.length][];
			boolean[] isMissingCells = new boolean[2];

			for (int i = 0; i < indexes.length; i++) {
				structureCells[i] = new DataCell[indexes[i].length];

				// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
				for (int j = 0; j < indexes[i].length; j++) {
					structureCells[i][j] = row[i].getCell(indexes[i][j]);
					if (!structureCells[i][j].isMissing()) {
						isMissingCells[i] = true;
					}
				}
			}

			if (isMissingCells[0] && isMissingCells[1]) {
				// 各テーブルの行を結合
				Molecule[][] mols = new Molecule[structureCells.length][];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = new Molecule[structureCells[i].length];
					for (int j = 0; j < structureCells[i].length; j++) {
						if (!structureCells[i][j].isMissing()) {
							mols[i][j] = MoleculeFactory.create(structureCells[i][j], 2);
						} else {
							mols[i][j]= null;
						}
					}
				}

				List<DataCell> cells = new ArrayList<DataCell>();
				RxnMolecule rxn = new RxnMolecule();
				for (int i = 0; i < mols[0].length; i++) {
					if (mols[0][i] != null) {
						rxn.addComponent(mols[0][i], 0);
					}
				}
				for (int i = 0; i < mols[1].length; i++) {
					if (mols[1][i] != null) {
						rxn.addComponent(mols[1][i], 1);
					}
				}
				CleanUtil.arrangeComponents(rxn);

				cells.add(MrvCellFactory.createAdapterCell(rxn));

				// counter advances only when a row is pushed, so keys stay consecutive when pairs
				// are skipped.
				RowKey rowId = RowKey.createRowKey(counter);

				// first 'tmpRow' is just a keeper of properties
				List<DataCell> tmpCells = new ArrayList<DataCell>();
				for (int i = 0; i < row[0].getNumCells(); i++) {
					if (m_keepProperties1 == true) {
						// プロパティを保持
						tmpCells.add(row[0].getCell(i));
					} else {
						// リアクタントの場合
						if (Arrays.binarySearch(indexes[0], i) >= 0) {
							tmpCells.add(row[0].getCell(i));
						}
					}
				}
				for (int i = 0; i < row[1].getNumCells(); i++) {
					if (m_keepProperties2 == true) {
						// プロパティを保持
						tmpCells.add(row[1].getCell(i));
					} else {
						// プロダクトの場合
						if (Arrays.binarySearch(indexes[1], i) >= 0) {
							tmpCells.add(row[1].getCell(i));
						}
					}
				}
				DataRow tmpRow = new DefaultRow(rowId, tmpCells);

				DataRow rstRow = new DefaultRow(rowId, cells);
				DataRow allRow = new JoinedRow(tmpRow, rstRow);

				outData.push(allRow);

				counter++;

				// Cancellation is checked after each pushed row, letting a cancel request stop the
				// stream between rows.
				exec.checkCanceled();
			}
		}
		} finally {
			iterator.close();
			iterator1.close();
		}
	}
	/**
	 * Streaming counterpart of the combinatorial join: every usable reactant row with every usable
	 * product row, pushed in reactant-major order with keys counted from 0 and without hilite maps
	 * or progress.
	 */
	private void executeCombJoin(final PortObjectInput[] inData, final ExecutionContext exec, final RowOutput outData, final int[][] indexes) throws Exception {
		// 行キー用のカウンタ
		int counter = 0;

		DataCell[][] structureCells = new DataCell[2][];
		BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
		BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();

		for (DataRow row0 : dataTable1) {
			structureCells[0] = new DataCell[indexes[0].length];
			boolean isMissingCells0 = false;
			for (int i = 0; i < indexes[0].length; i++) {
				// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
				structureCells[0][i] = row0.getCell(indexes[0][i]);
				if (!structureCells[0][i].isMissing()) {
					isMissingCells0 = true;
				}
			}
			if (!isMissingCells0) {
				continue;
			}

			// As in the table-based version, the product table is read again for each usable
			// reactant row, which works because both inputs arrive as complete tables.
			for (DataRow row1 : dataTable2) {
				structureCells[1] = new DataCell[indexes[1].length];
				boolean isMissingCells1 = false;
				for (int i = 0; i < indexes[1].length; i++) {
					// まず一度すべてのストラクチャセルを取得（ここではアダプターセルなどに変換しない）
					structureCells[1][i] = row1.getCell(indexes[1][i]);
					if (!structureCells[1][i].isMissing()) {
						isMissingCells1 = true;
					}
				}
				if (!isMissingCells1) {
					continue;
				}

				// 各テーブルの行を結合
				Molecule[][] mols = new Molecule[structureCells.length][];
				for (int g = 0; g < structureCells.length; g++) {
					mols[g] = new Molecule[structureCells[g].length];
					for (int j = 0; j < structureCells[g].length; j++) {
						if (!structureCells[g][j].isMissing()) {
							mols[g][j] = MoleculeFactory.create(structureCells[g][j], 2);
						} else {
							mols[g][j]= null;
						}
					}
				}

				List<DataCell> cells = new ArrayList<DataCell>();
				RxnMolecule rxn = new RxnMolecule();
				for (int g = 0; g < mols[0].length; g++) {
					if (mols[0][g] != null) {
						rxn.addComponent(mols[0][g], 0);
					}
				}
				for (int g = 0; g < mols[1].length; g++) {
					if (mols[1][g] != null) {
						rxn.addComponent(mols[1][g], 1);
					}
				}
				CleanUtil.arrangeComponents(rxn);

				cells.add(MrvCellFactory.createAdapterCell(rxn));

				RowKey rowId = RowKey.createRowKey(counter);

				// first 'tmpRow' is just a keeper of properties
				List<DataCell> tmpCells = new ArrayList<DataCell>();
				for (int c = 0; c < row0.getNumCells(); c++) {
					if (m_keepProperties1 == true) {
						// プロパティを保持
						tmpCells.add(row0.getCell(c));
					} else {
						// リアクタントの場合
						if (Arrays.binarySearch(indexes[0], c) >= 0) {
							tmpCells.add(row0.getCell(c));
						}
					}
				}
				for (int c = 0; c < row1.getNumCells(); c++) {
					if (m_keepProperties2 == true) {
						// プロパティを保持
						tmpCells.add(row1.getCell(c));
					} else {
						if (Arrays.binarySearch(indexes[1], c) >= 0) {
							tmpCells.add(row1.getCell(c));
						}
					}
				}
				DataRow tmpRow = new DefaultRow(rowId, tmpCells);

				DataRow rstRow = new DefaultRow(rowId, cells);
				DataRow allRow = new JoinedRow(tmpRow, rstRow);
				outData.push(allRow);

				counter++;

				exec.checkCanceled();
			}
		}
	}


	/*************************************************
	 * The followings are ables the hilite.
	 *************************************************/

	@Override
	protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
		// Port 0 feeds m_hiLiteTrans0 and port 1 feeds m_hiLiteTrans1; any other index leaves both
		// unchanged.
		if (inIndex == 0) {
			// remove existing hilite handler
			if (m_hiLiteTrans0 != null) {
				// The old translator loses its targets and mapper and is reattached to the output
				// handler, so with a null new handler it stays connected but maps nothing until
				// execute or loadInternals sets a mapper.
				m_hiLiteTrans0.removeAllToHiliteHandlers();
				m_hiLiteTrans0.setMapper(null);
				// add out hilite handler
				m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl);
			}

			// With a non-null handler the old translator is disposed and replaced by one listening
			// to the new upstream handler and forwarding to the shared output handler; the new
			// translator has no mapper until execute or loadInternals sets one.
			if (hiLiteHdl != null) {
				if (m_hiLiteTrans0 != null) {
					m_hiLiteTrans0.dispose();
				}
				m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);

				// add out hilite handler
				m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl);
			}
		}
		if (inIndex == 1) {
			// remove existing hilite handler
			if (m_hiLiteTrans1 != null) {
				m_hiLiteTrans1.removeAllToHiliteHandlers();
				m_hiLiteTrans1.setMapper(null);
				// add out hilite handler
				m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl);
			}

			if (hiLiteHdl != null) {
				if (m_hiLiteTrans1 != null) {
					m_hiLiteTrans1.dispose();
				}
				m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);

				// add out hilite handler
				m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl);
			}
		}
	}

	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		// There is only one output port, so outIndex is ignored and the shared handler is
		// returned.
		return m_outHiLiteHdl;
	}


	/*************************************************
	 * The followings are only for Streamable Node
	 *************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		// The operator keeps no state between calls, so saveInternals returns null and runFinal
		// does all the work once both inputs are complete.
		return new StreamableOperator() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public StreamableOperatorInternals saveInternals() {
				// 内部オブジェクトの復旧を必要としないなら（単純に実行するだけ）、Javadoc通りこのメソッドは常にnull.
				// 必要であれば org.knime.core.node.streamable.StreamableOperatorInternals を参照すること.
				return null;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec) throws Exception {
				// input data tables
				PortObjectInput in1 = (PortObjectInput)inputs[0];
				// The casts rely on the non-streamable input roles, which deliver each input as a
				// PortObjectInput, and on the single row output.
				PortObjectInput in2 = (PortObjectInput)inputs[1];
				PortObjectInput[] in = new PortObjectInput[] { in1, in2 };

				// output data tables
				RowOutput out = (RowOutput)outputs[0];

				// execute closes the output row stream itself after the join finishes.
				execute(in, out, exec);
			}
		};
	}


	/*************************************************
	 * The followings are for model
	 *************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// The keys written here are the ones loadValidatedSettingsFrom and validateSettings read,
		// so renaming one means changing all three places.
		settings.addBoolean("keepProperties1", m_keepProperties1);
		settings.addBoolean("keepProperties2", m_keepProperties2);

		settings.addString("combType", m_combType);
		m_reactantColumns.saveSettingsTo(settings);
		m_productColumns.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Loading assumes validateSettings has passed for the same settings, so every key is
		// expected to be present.
		m_keepProperties1 = settings.getBoolean("keepProperties1");
		m_keepProperties2 = settings.getBoolean("keepProperties2");

		m_combType = settings.getString("combType");
		m_reactantColumns.loadSettingsFrom(settings);
		m_productColumns.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Each getter throws InvalidSettingsException when its key is absent, which is the only
		// check the two booleans and combType get; the combType value is not compared with the
		// keys of COMB_TYPES.
		settings.getBoolean("keepProperties1");
		settings.getBoolean("keepProperties2");

		settings.getString("combType");
		// The clone reads the stored include list without changing m_reactantColumns, so an empty
		// reactant selection is rejected before the model's own validation runs, even though
		// configure would fill an empty list.
		SettingsModelFilterString reactantColumns = (SettingsModelFilterString)m_reactantColumns.createCloneWithValidatedValue(settings);
		if (reactantColumns.getIncludeList().size() == 0) {
			throw new InvalidSettingsException("No reactant specified.");
		} else {
			m_reactantColumns.validateSettings(settings);
		}
		// The product selection gets the same treatment, so settings saved with either list empty
		// never reach loadValidatedSettingsFrom.
		SettingsModelFilterString productColumns = (SettingsModelFilterString)m_productColumns.createCloneWithValidatedValue(settings);
		if (productColumns.getIncludeList().size() == 0) {
			throw new InvalidSettingsException("No product specified.");
		} else {
			m_productColumns.validateSettings(settings);
		}
	}

	/**
	 * This method is inherited to load the saved HiLite information.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Reads the file written by saveInternals and gives each translator the mapper stored
		// under its own sub-config key; a settings error while reading a sub-config is rethrown as
		// IOException with the same message.
		File file = new File(internDir, FILE_NAME);
		final FileInputStream fis = new FileInputStream(file);
		final Config config = (Config)NodeSettings.loadFromXML(fis);

		try {
			Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
			m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));

			Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
			m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
		} catch (InvalidSettingsException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * This method is inherited to save the HiLite information.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// The root config holds one sub-config per input port; a port whose translator has no
		// mapper, as after reset, still gets its sub-config, left empty.
		Config config = new NodeSettings(CFGKEY_HILITE);

		Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
		DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper)m_hiLiteTrans0.getMapper();
		if (mapper0 != null) {
			mapper0.save(hiLiteConfig0);
		}

		Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
		DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper)m_hiLiteTrans1.getMapper();
		if (mapper1 != null) {
			mapper1.save(hiLiteConfig1);
		}

		// The file name matches the one loadInternals opens, so both methods must keep using
		// FILE_NAME in the same internal directory.
		File file = new File(internDir, FILE_NAME);
		final FileOutputStream fos = new FileOutputStream(file);

		config.saveToXML(fos);
	}
}
