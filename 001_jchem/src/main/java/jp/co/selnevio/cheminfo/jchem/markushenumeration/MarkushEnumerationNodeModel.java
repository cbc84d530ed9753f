package jp.co.selnevio.cheminfo.jchem.markushenumeration;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.MarkushEnumerationPlugin;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.marvin.util.CleanUtil;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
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
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * This is the model implementation of MarkushEnumeration.
 * （日本語）Markushエニュメレーションを行うノードのモデル
 */
final class MarkushEnumerationNodeModel extends NodeModel {

	/** The logger instance. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MarkushEnumerationNodeModel.class);

	/** The inport index. */
	static final int IN_PORT = 0;

	/**
	 * Creates setting model for the structure column chooser.
	 * 
	 * @return the settings model
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty default makes configure guess the structure column.
		return new SettingsModelString("structure_column", "");
	}

	/** The Calculation Type (size or sequential or random). 
	 *  （日本語）空欄記載可（計算タイプ）*/
	private String m_calculationType = "sequential";

	/** The limited number of calculations (RANDOM case). 
	 *  （日本語）空欄記載可（数）*/
	private long m_randomSize = 10000L;

	/** The limited number of calculations (SEQUENTIAL case). 
	 *  （日本語）空欄記載可（数）*/
	private String m_calculationSize = "generateAll";

	/** The maximum number of calculations (SEQUENTIAL case). 
	 *  （日本語）空欄記載可（数）*/
	private long m_generateSize = 10000L;

	/**
	 * Enumerate also homologous R-groups.
	 * （日本語）空欄記載可（同族体）
	 */
	private boolean m_homology = false;

	/**
	 * Prune structures with hypervalent atoms. 
	 *  （日本語）空欄記載可（原子価フィルター）
	 */
	private boolean m_valenceFilter = false;

	/**
	 * Coordinate align Markush Scaffold（マルコツシュスカッフオルトを揃える）
	 */
	private boolean m_alignScaffold = true;

	/**
	 * Auto coloring of Markush Scaffold（骨格の色分け）
	 */
	private boolean m_coloringScaffold = false;

	/**
	 * Auto coloring of R-groups（R-基の色分け）
	 */
	private boolean m_coloringRGroups = false;

	/**
	 * Enable exporting Markush code to data field（Markush コード出力を有効にする）
	 */
	private boolean m_code = false;

	/**
	 * A code prefix for structures exported with Markush code （Markushコードをコードプレフィックス）
	 */
	private String m_codeType = "noId";

	/**
	 * A code prefix for structures exported with Markush code （Markushコードをコードプレフィックス（コード名）名称）
	 */
	private String m_codeName = null;
	
	/**
	 * Fused to be a mol object (MAX 100)（1つに融合する）
	 */
	private boolean m_fused = false;

	/**
	 * The column containing the structure. （Eneration input structure molecularFieldName）
	 */
	private final SettingsModelString m_column = createStructureColumnModel();

	/** Hilite handler (output). */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

	/** Hilite translator (input to output). */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	/**
	 * Constructor for the node model.
	 */
	MarkushEnumerationNodeModel() {
		// One input table and one output table.
		super(1, 1);
	}

	/**
	 * Enumerates the input table into a new Instance of the output table and
	 * pushes it.
	 * 
	 * @param inData
	 *            the input table
	 * @param outData
	 *            the output table
	 * @param exec
	 *            the execution context
	 * @throws Exception
	 *             if calculating the structures fails
	 */
	private void execute(final RowInput inData, final RowOutput outData,
			final ExecutionContext exec) throws Exception {

		// find the index of the structure column
		final DataTableSpec inSpec = inData.getDataTableSpec();
		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		// configure the calculator
		final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();

		// Sequential with any size other than "generateMax" sets no maximum, so the plugin's own
		// default count applies. Random mode always sets a maximum.
		if (m_calculationType.equals("sequential")) {
			// sequential enumeration（シーケンシャルのエニュメーション）
			if (m_calculationSize.equals("generateMax")) {
				// setting the maximum of structures to be generated
				plugin.setMaxStructureCount(m_generateSize);
			}
		} else if (m_calculationType.equals("random")) {
			// random enumeration（ランダムのエニュメーション）
			plugin.setRandomEnumeration();
			plugin.setMaxStructureCount(m_randomSize);
		}
		plugin.setEnumerateHomology(m_homology);
		if (m_valenceFilter) {
			plugin.setFilter(MarkushEnumerationPlugin.FILTER_VALENCE);
		} else {
			plugin.setFilter(null);
		}
		plugin.setAlignScaffold(m_alignScaffold);
		// coloring mode: 3 = scaffold and R-groups, 1 = scaffold, 2 = R-groups, 0 = none
		if (m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(3);
		} else if (m_coloringScaffold && !m_coloringRGroups) {
			plugin.setColoring(1);
		} else if (!m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(2);
		} else {
			plugin.setColoring(0);
		}
		if (m_code) {
			plugin.setEnumCodeNeeded(true);

			// Any code type other than "noId" passes m_codeName, which may be null.
			if (m_codeType.equals("noId")) {
				// "No ID", i.e. skipping the export of structure references.
				plugin.setStructureID(null);
			} else {
				plugin.setStructureID(m_codeName);
			}
		}

		DataRow row;
		// poll returns null at the end of the input, which ends the loop.
		while ((row = inData.poll()) != null) {

			// get the cell at the structure column
			final DataCell cell = row.getCell(index);

			// ignore missing values
			if (cell.isMissing()) {
				// Rows with a missing structure produce no output rows at all.
				continue;
			}

			try {

				// create new molecule object from the cell
				final Molecule mol = MoleculeFactory.create(cell, 0);

				// check for pseudo atoms or other atoms than carbon or hetero
				// atoms
				plugin.checkMolecule(mol);

				// set the molecule
				plugin.setMolecule(mol, true, false);

				// calculate the Markush library
				if (plugin.run()) {

					// push each structure to the output table
					Molecule enumerated = plugin.getNextStructure();
					for (int i = 0; enumerated != null; enumerated = plugin
							.getNextStructure(), ++i) {
						// Output is capped at the plugin's limited count even if getNextStructure
						// keeps returning structures, so each input row yields at most that many
						// rows.
						if (i >= plugin.getLimitedStructureCount()) {
							break;
						}
						List<DataCell> cells = new ArrayList<DataCell>();
						// handling Markush code if code option is valid
						if (m_code) {
							String property = MPropHandler.convertToString(
									enumerated.properties(), "Markush code");
							if (property == null) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new StringCell(property));
							}
						}
						// create a new RowKey (adding index if more than
						// one
						// compound, add RowKey)
						final RowKey rowId = i > 0 ? new RowKey(
								row.getKey().getString() + "_" + i)
								: row.getKey();
						// The first structure keeps the input row key and later ones get "_" plus
						// their index. For example, input "Row3" yields "Row3", "Row3_1",
						// "Row3_2".
						DataRow molRow = new DefaultRow(rowId,
								MrvCellFactory
										.createAdapterCell(enumerated));
						// The code column is added only when m_code is set, matching
						// createOutSpec, so joined rows have the spec's width.
						DataRow fldRow = new DefaultRow(rowId, cells);
						final DataRow allRow = new JoinedRow(molRow,
								fldRow);
						outData.push(allRow);

						// Cancellation is checked after every structure, so a large library can be
						// stopped partway through one input row.
						exec.checkCanceled();

					}

				} else {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ plugin.getErrorMessage());
				}

			} catch (MolFormatException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : "
						+ e.getMessage(), e);
			} catch (PluginException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : "
						+ e.getMessage(), e);
			} catch (CanceledExecutionException e) {
				// Cancellation must be caught ahead of the catch-all so it aborts the node instead
				// of being logged as a row warning.
				throw e;
			} catch (LicenseException e) {
				// License failures also abort the whole run rather than skipping the row.
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : "
						+ e.getMessage(), e);
			}

		}

		// Closing both ports signals end of data to the streaming framework. This is reached only
		// when no exception escapes the loop.
		inData.close();
		outData.close();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// The node has a single input port.
		final BufferedDataTable dataTable = inData[0];

		// find the index of the structure column
		final DataTableSpec inSpec = dataTable.getDataTableSpec();

		// the table size option（カラム追加のタイプの処理とロジック）（Markush Library size カラム追加だけの処理）
		if (m_calculationType.equals("size")) {
			// Size mode only appends a count column, so the input rows pass through unchanged and
			// keep their keys.
			Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
			ColumnRearranger rearranger = createColumnRearranger1(inSpec,
					transMap);
			final BufferedDataTable outTable = exec
					.createColumnRearrangeTable(dataTable, rearranger, exec);
			m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
			return new BufferedDataTable[] { outTable };
		}
		
		// markush fused mol (max 100)
		if (m_fused) {
			Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
			ColumnRearranger rearranger = createColumnRearranger2(inSpec,
					transMap);
			final BufferedDataTable outTable = exec
					.createColumnRearrangeTable(dataTable, rearranger, exec);
			m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
			return new BufferedDataTable[] { outTable };
		}

		
		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		

		// create the output table
		final DataTableSpec outSpec = createOutSpec();
		final BufferedDataContainer container = exec.createDataContainer(outSpec);

		// configure the calculator
		final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();

		// setting the maximum of structures to be generated
		if (m_calculationType.equals("sequential")) {
			// sequential enumeration（シーケンシャルのエニュメーション）
			if (m_calculationSize.equals("generateMax")) {
				// setting the maximum of structures to be generated
				plugin.setMaxStructureCount(m_generateSize);
			}
		} else if (m_calculationType.equals("random")) {
			// random enumeration（ランダムのエニュメーション）
			plugin.setRandomEnumeration();
			plugin.setMaxStructureCount(m_randomSize);
		}
		plugin.setEnumerateHomology(m_homology);
		if (m_valenceFilter) {
			plugin.setFilter(MarkushEnumerationPlugin.FILTER_VALENCE);
		} else {
			plugin.setFilter(null);
		}
		plugin.setAlignScaffold(m_alignScaffold);
		// coloring mode: 3 = scaffold and R-groups, 1 = scaffold, 2 = R-groups, 0 = none
		if (m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(3);
		} else if (m_coloringScaffold && !m_coloringRGroups) {
			plugin.setColoring(1);
		} else if (!m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(2);
		} else {
			plugin.setColoring(0);
		}
		if (m_code) {
			plugin.setEnumCodeNeeded(true);

			if (m_codeType.equals("noId")) {
				// "No ID", i.e. skipping the export of structure references.
				plugin.setStructureID(null);
			} else {
				plugin.setStructureID(m_codeName);
			}
		}

		// prepare the translation map
		Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();

		// counter counts emitted structures across all rows, while recordCount counts input rows,
		// including skipped ones, for the progress fraction.
		int counter = 0;
		int recordCount = 0;
		for (DataRow row : dataTable) {

			// get the cell at the structure column
			final DataCell cell = row.getCell(index);

			// ignore missing values
			if (!cell.isMissing()) {

				try {

					// create new molecule object from the cell
					final Molecule mol = MoleculeFactory.create(cell, 0);

					// check for pseudo atoms or other atoms than carbon or
					// hetero
					// atoms
					plugin.checkMolecule(mol);

					// set the molecule
					plugin.setMolecule(mol, true, false);

					// calculate the Markush library
					if (plugin.run()) {

						// push each structure to the output table
						Molecule enumerated = plugin.getNextStructure();
						for (int i = 0; enumerated != null; enumerated = plugin
								.getNextStructure(), ++i) {
							if (i >= plugin.getLimitedStructureCount()) {
								break;
							}
							List<DataCell> cells = new ArrayList<DataCell>();
							// handling Markush code if code option is valid
							if (m_code) {
								String property = MPropHandler
										.convertToString(
												enumerated.properties(),
												"Markush code");
								if (property == null) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new StringCell(property));
								}
							}
							// create a new RowKey (adding index if more
							// than
							// one
							// compound, add RowKey)
							final RowKey rowId = i > 0 ? new RowKey(
									row.getKey().getString() + "_" + i)
									: row.getKey();
							DataRow molRow = new DefaultRow(rowId,
									MrvCellFactory.createAdapterCell(
											enumerated));
							DataRow fldRow = new DefaultRow(rowId, cells);
							DataRow allRow = new JoinedRow(molRow, fldRow);
							container.addRowToTable(allRow);
							// This collects every output key produced from one input key. An input
							// row with a missing structure or a failed run gets no entry, so
							// hiliting it highlights nothing downstream.
							if (transMap.containsKey(row.getKey())) {
								transMap.get(row.getKey()).add(
										allRow.getKey());
							} else {
								Set<RowKey> set = new LinkedHashSet<RowKey>();
								set.add(allRow.getKey());
								transMap.put(row.getKey(), set);
							}

							// Progress is (finished input rows + share of the current row's
							// structures) / total rows. For example, with input row index 2 of 10
							// and structure 50 of a limit of 100, that gives (2 + 0.5) / 10 =
							// 0.25. The message counter counts emitted structures, not input rows.
							exec.setProgress(
									(recordCount + (double) i
											/ plugin.getLimitedStructureCount())
											/ dataTable.getRowCount(),
									"Processing row nr. " + ++counter);

							exec.checkCanceled();

						}

					} else {
						LOGGER.warn("Row " + row.getKey().getString()
								+ " : " + plugin.getErrorMessage());
					}

				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				} catch (CanceledExecutionException e) {
					throw e;
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				}

			}

			// inrease the record counter afterwards
			++recordCount;
		}

		// close the container
		container.close();

		// flush the container and proper definition of hilite translation
		BufferedDataTable outTable = container.getTable();
		// The mapper is installed only after all rows are written, so it covers the complete key
		// mapping.
		m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
		return new BufferedDataTable[] { outTable };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// check the license
		final LicenseManager license = LicenseManager.getInstance();
		// The license is checked before any spec is built, so an unlicensed node fails at
		// configure time.
		license.validate("Calculator Plugins Category");

		// select a default structure column
		if (m_column.getStringValue().length() == 0) {
			// With no column chosen, the last structure-typed column wins. The warning appears
			// only when more than one candidate was found.
			boolean isAmbiguous = false;
			for (final DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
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

		// the table size option（カラム追加のタイプの処理とロジック）（Markush Library size カラム追加だけの処理）
		if (m_calculationType.equals("size")) {
			// configure only needs the output spec, so no hilite map is filled here.
			final ColumnRearranger rearranger = createColumnRearranger1(
					inSpecs[IN_PORT], null);
			return new DataTableSpec[] { rearranger.createSpec() };
		}
		// markush fused mol (max 100)
		if (m_fused) {
			final ColumnRearranger rearranger = createColumnRearranger2(
					inSpecs[IN_PORT], null);
			return new DataTableSpec[] { rearranger.createSpec() };
		}
		
		// determine if the chosen structure column really exists
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT],
				m_column.getStringValue());

		// return the output specification
		final DataTableSpec outSpec = createOutSpec();
		return new DataTableSpec[] { outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// Each input row is handled independently, so the input may be split across partitions.
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Creates the output table specification.
	 * 
	 * @return the output table specification
	 * @throws InvalidSettingsException
	 *             if the column name specified by the user is invalid
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {

		// prepare the column specification
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
		final String columnName1 = "Molecule (Markush enumerated)";
		final String columnName2 = "Markush code";

		outColSpecs.add(new DataColumnSpecCreator(columnName1,
				MrvAdapterCell.RAW_TYPE).createSpec());
		// The Markush code column exists only when code export is enabled. Both enumeration paths
		// add a cell for it under the same condition.
		if (m_code) {
			outColSpecs.add(new DataColumnSpecCreator(columnName2,
					StringCell.TYPE).createSpec());
		}

		// create the output table specification
		final DataTableSpec outSpec = new DataTableSpec(
				outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));

		return outSpec;
	}

	/**
	 * Creates the column rearranger.
	 * 
	 * @param spec
	 *            the data table specification
	 * @param transMap
	 *            the hilite translation map to fill, or null
	 * @return the column rearranger
	 * @throws InvalidSettingsException
	 *             if the column name specified by the user is invalid
	 */
	private ColumnRearranger createColumnRearranger1(final DataTableSpec spec,
					final Map<RowKey, Set<RowKey>> transMap) throws InvalidSettingsException {

		// find the index of the input column
		final int index = StructureColumnUtil.findStructureColumnIndex(spec,
				m_column.getStringValue());

		// create the column rearranger
		final ColumnRearranger result = new ColumnRearranger(spec);

		// configure the calculator
		final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
		// Only the homology option affects the size count. Limits, filters, coloring and codes are
		// not applied in this mode.
		plugin.setEnumerateHomology(m_homology);

		// add the new column
		final String columnName = "Markush library size";
		// A unique name keeps the appended column from clashing with an existing input column of
		// the same name.
		final DataColumnSpecCreator appendSpec = new DataColumnSpecCreator(
				DataTableSpec.getUniqueColumnName(spec, columnName),
				LongCell.TYPE);
		result.append(new SingleCellFactory(appendSpec.createSpec()) {

			@Override
			public DataCell getCell(final DataRow row) {

				// get the cell at the structure column
				final DataCell structureCell = row.getCell(index);

				// prepare the translation map
				if (transMap != null) {
					// Rows are neither added nor renamed here, so each input key maps only to
					// itself for hiliting.
					if (transMap.containsKey(row.getKey())) {
						transMap.get(row.getKey()).add(row.getKey());
					} else {
						Set<RowKey> set = new LinkedHashSet<RowKey>();
						set.add(row.getKey());
						transMap.put(row.getKey(), set);
					}
				}

				// ignore missing values
				if (structureCell.isMissing()) {
					return DataType.getMissingCell();
				}

				try {

					// create new molecule object from the cell
					final Molecule mol = MoleculeFactory.create(structureCell,
							0);

					// check for pseudo atoms or other atoms than carbon or
					// hetero
					// atoms
					plugin.checkMolecule(mol);

					// set the molecule
					plugin.setMolecule(mol, true, false);

					// calculate the Markush library
					if (plugin.run()) {
						return new LongCell(plugin.countEnumerations()
								.longValue());
					} else {
						LOGGER.warn("Row " + row.getKey().getString()
								+ " : " + plugin.getErrorMessage());
						return DataType.getMissingCell();
					}

				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (LicenseException e) {
					// As in execute, license failures propagate while every other failure only
					// turns the cell into a missing value.
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				}

			}

		});

		return result;
	}
	
	/**
	 * Creates the column rearranger that appends up to 100 enumerated
	 * structures fused into one molecule.
	 * 
	 * @param spec
	 *            the data table specification
	 * @param transMap
	 *            the hilite translation map to fill, or null
	 * @return the column rearranger
	 * @throws InvalidSettingsException
	 *             if the column name specified by the user is invalid
	 */
	private ColumnRearranger createColumnRearranger2(final DataTableSpec spec,
					final Map<RowKey, Set<RowKey>> transMap) throws InvalidSettingsException {

		// find the index of the input column
		final int index = StructureColumnUtil.findStructureColumnIndex(spec,
				m_column.getStringValue());

		// create the column rearranger
		final ColumnRearranger result = new ColumnRearranger(spec);

		// configure the calculator
		final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();

		// setting the maximum of structures to be generated
		if (m_calculationType.equals("sequential")) {
			// sequential enumeration（シーケンシャルのエニュメーション）
			if (m_calculationSize.equals("generateMax")) {
				// setting the maximum of structures to be generated
				plugin.setMaxStructureCount(m_generateSize);
			}
		} else if (m_calculationType.equals("random")) {
			// random enumeration（ランダムのエニュメーション）
			plugin.setRandomEnumeration();
			plugin.setMaxStructureCount(m_randomSize);
		}
		plugin.setEnumerateHomology(m_homology);

		if (m_valenceFilter) {
			plugin.setFilter(MarkushEnumerationPlugin.FILTER_VALENCE);
		} else {
			plugin.setFilter(null);
		}
		plugin.setAlignScaffold(m_alignScaffold);
		// coloring mode: 3 = scaffold and R-groups, 1 = scaffold, 2 = R-groups, 0 = none
		if (m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(3);
		} else if (m_coloringScaffold && !m_coloringRGroups) {
			plugin.setColoring(1);
		} else if (!m_coloringScaffold && m_coloringRGroups) {
			plugin.setColoring(2);
		} else {
			plugin.setColoring(0);
		}

		// add the new column
		final String columnName = "Molecule (Markush enumerated 100 fused)";
		final DataColumnSpecCreator appendSpec = new DataColumnSpecCreator(
				DataTableSpec.getUniqueColumnName(spec, columnName),
				MrvAdapterCell.RAW_TYPE);
		result.append(new SingleCellFactory(appendSpec.createSpec()) {

			@Override
			public DataCell getCell(final DataRow row) {

				// get the cell at the structure column
				final DataCell structureCell = row.getCell(index);
			
				// prepare the translation map
				if (transMap != null) {
					if (transMap.containsKey(row.getKey())) {
						transMap.get(row.getKey()).add(row.getKey());
					} else {
						Set<RowKey> set = new LinkedHashSet<RowKey>();
						set.add(row.getKey());
						transMap.put(row.getKey(), set);
					}
				}

				// ignore missing values
				if (structureCell.isMissing()) {
					return DataType.getMissingCell();
				}

				try {

					// create new molecule object from the cell
					final Molecule mol = MoleculeFactory.create(structureCell,
							0);

					// check for pseudo atoms or other atoms than carbon or
					// hetero
					// atoms
					plugin.checkMolecule(mol);

					// set the molecule
					plugin.setMolecule(mol, true, false);

					// calculate the Markush library
					if (plugin.run()) {
						// collect the structures to be fused
						Molecule enumerated = plugin.getNextStructure();
						int i = 0;
						List<Molecule> molList = new ArrayList<Molecule>();
						while (enumerated != null) {
							// The 100 cap is checked before the limited count, so the warning is
							// logged only when the limit allows more than 100 structures. The
							// warning reports the limited count, not how many were actually
							// available.
							if (i >= 100) {
								LOGGER.warn("The number of structures ("
										+ plugin.getLimitedStructureCount()
										+ ") exceeds 100.");
								break;
							}
							if (i >= plugin.getLimitedStructureCount()) {
								break;
							}
							molList.add(enumerated);
							enumerated = plugin.getNextStructure();
							i++;
						}
						Molecule[] mols = molList.toArray(new Molecule[molList.size()]);
						// (int) Math.round(1.54) evaluates to 2.
						CleanUtil.arrangeMolecules(mols, (int) Math.round(1.54), -1);
						// Structures are fused into one fresh molecule. If the plugin yields no
						// structures, the cell holds an empty molecule rather than a missing
						// value.
						Molecule bufMol = new Molecule();
						for (int j = 0; j < mols.length; j++) {
							bufMol.fuse(mols[j], false);
						}
						
						return MrvCellFactory.createAdapterCell(bufMol);
					} else {
						LOGGER.warn("Row " + row.getKey().getString()
								+ " : " + plugin.getErrorMessage());
						return DataType.getMissingCell();
					}

				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (PluginException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
					return DataType.getMissingCell();
				}

			}

		});

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setInHiLiteHandler(final int inIndex,
			final HiLiteHandler hiLiteHdl) {
		// The old translator is detached and its mapper cleared before being replaced, so stale
		// key mappings do not leak into the new handler.
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.removeAllToHiliteHandlers();
			m_hiLiteTrans.setMapper(null);
			if (hiLiteHdl == null) {
				m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
			}
		}
		// If the handler is null, the old translator is kept, with no mapper and only the output
		// handler attached.
		if (hiLiteHdl != null) {
			m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
			m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		return m_outHiLiteHdl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamableOperator createStreamableOperator(
			PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		final DataTableSpec in = (DataTableSpec) inSpecs[0];
		// ライブラリサイズ計算の場合のストリームファンクション
		if (m_calculationType.equals("size")) {
			// Size and fused modes keep one output row per input row, so they stream through the
			// column rearranger.
			return createColumnRearranger1(in, null).createStreamableFunction();
		}
		// 融合する場合のストリームファンクション
		if (m_fused) {
			return createColumnRearranger2(in, null).createStreamableFunction();
		}
		
		
		// エニュメレーション（シーケンシャル・ランダム）の場合のストリームファンクション
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				// No state is carried between partitions; runFinal does the whole enumeration in
				// one pass.
				return null;
			}

			@Override
			public void runFinal(PortInput[] inputs, PortOutput[] outputs,
					ExecutionContext exec) throws Exception {
				RowInput in = (RowInput) inputs[0];
				RowOutput out = (RowOutput) outputs[0];
				execute(in, out, exec);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match those read in loadValidatedSettingsFrom and validateSettings.
		settings.addString("calculationType", m_calculationType);
		settings.addLong("randomSize", m_randomSize);
		settings.addString("calculationSize", m_calculationSize);
		settings.addLong("generateSize", m_generateSize);
		settings.addBoolean("homology", m_homology);
		settings.addBoolean("valenceFilter", m_valenceFilter);
		settings.addBoolean("alignScaffold", m_alignScaffold);
		settings.addBoolean("coloringScaffold", m_coloringScaffold);
		settings.addBoolean("coloringRGroups", m_coloringRGroups);
		settings.addBoolean("code", m_code);
		settings.addString("codeType", m_codeType);
		settings.addString("codeName", m_codeName);
		settings.addBoolean("fused", m_fused);
		
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_calculationType = settings.getString("calculationType");
		m_randomSize = settings.getLong("randomSize");
		m_calculationSize = settings.getString("calculationSize");
		m_generateSize = settings.getLong("generateSize");
		m_homology = settings.getBoolean("homology");
		m_valenceFilter = settings.getBoolean("valenceFilter");
		m_alignScaffold = settings.getBoolean("alignScaffold");
		m_coloringScaffold = settings.getBoolean("coloringScaffold");
		m_coloringRGroups = settings.getBoolean("coloringRGroups");
		m_code = settings.getBoolean("code");
		m_codeType = settings.getString("codeType");
		m_codeName = settings.getString("codeName");
		m_fused = settings.getBoolean("fused");
		
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Each key is read so that a missing key throws here, before loadValidatedSettingsFrom
		// runs.
		settings.getString("calculationType");
		long randomSize = settings.getLong("randomSize");
		// Both sizes must lie in [1, 100000]. For example, 0 and 100001 are rejected.
		if ((randomSize < 1) || (randomSize > 100000)) {
			throw new InvalidSettingsException(
					":value out of range[1,100000]:" + randomSize);
		}
		settings.getString("calculationSize");
		long generateSize = settings.getLong("generateSize");
		if ((generateSize < 1) || (generateSize > 100000)) {
			throw new InvalidSettingsException(
					":value out of range[1,100000]:" + generateSize);
		}
		settings.getBoolean("homology");
		settings.getBoolean("valenceFilter");
		settings.getBoolean("alignScaffold");
		settings.getBoolean("coloringScaffold");
		settings.getBoolean("coloringRGroups");
		settings.getBoolean("code");
		settings.getString("codeType");
		settings.getString("codeName");
		settings.getBoolean("fused");
		
		m_column.validateSettings(settings);
	}

	/** The file name used to save the set. */
	private static final String FILE_NAME = "markushEnumerationHiLiteInternals.xml";

	/** The configuration key used to save the set. */
	private static final String CFGKEY_HILITE = "markushEnumerationHiLite";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);
		try {
			// Invalid mapper settings are rethrown as IOException to satisfy this method's
			// signature.
			m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (InvalidSettingsException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		Config config = new NodeSettings(CFGKEY_HILITE);
		DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans
				.getMapper();
		// Without a mapper, an empty config is still written, so loadInternals always finds the
		// file.
		if (mapper != null) {
			mapper.save(config);
		}
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

}
