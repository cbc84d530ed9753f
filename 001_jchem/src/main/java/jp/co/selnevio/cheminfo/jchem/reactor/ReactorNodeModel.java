/*
 * Applies one reaction, read from a structure file, to the structure columns of a single input
 * table and writes two tables: port 0 gets the input structures joined with each product set the
 * Reactor returns, and port 1 gets the input structures of reactant sets that gave no product.
 * Every pass over the reaction file (configure, each execute and createOutSpec) reopens it and
 * takes the record at index m_reactions. Each pass checks that the reaction's reactant count
 * (product count when reversed) equals the number of selected columns. Sequential mode reacts the
 * cells of one row together, while combinatorial mode recurses over the columns to react every
 * cross-row combination. Batch execution also records which input rows produced which output rows,
 * for both ports, in two hilite translators that are saved and reloaded as node internals; the
 * streaming path pushes rows without hilite maps.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseException;
import chemaxon.reaction.ReactionException;
import chemaxon.reaction.Reactor;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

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
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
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
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * Node model with one input table and two outputs; port 0 holds reacted rows and port 1 holds
 * reactant sets with no product.
 */
final class ReactorNodeModel extends NodeModel {
	private static final NodeLogger LOGGER = NodeLogger.getLogger(ReactorNodeModel.class);

	private static final String HISTORY_ID = "ReactorHistory";

	/**
	 * Static, so one history under HISTORY_ID is shared by every instance; each settings load adds
	 * the chosen file name to it.
	 */
	static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

	static final int IN_PORT = 0;

	static final int OUT_PORT_0 = 0;

	static final int OUT_PORT_1 = 1;

	/**
	 * Each call returns a new model bound to the settings key "structure_columns"; its include
	 * list names the reactant columns.
	 */
	static final SettingsModelFilterString createStructureColumnsModel() {
		return new SettingsModelFilterString("structure_columns");
	}

	/**
	 * Maps the mode label stored in m_combType to a code; execute runs sequential mode when the
	 * code is "seq" and combinatorial mode for any other label, while the count checks compare
	 * m_combType against the label "Combinatorial" directly.
	 */
	static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();

	static {
		COMB_TYPES.put("Sequential", "seq");
		COMB_TYPES.put("Combinatorial", "comb");
	}

	/**
	 * Label in m_outputType to the value passed to Reactor.setResultType; createOutSpec adds one
	 * column per product for "Product" and a single "Reaction" column for any other label.
	 */
	static final Map<String, Integer> OUTPUT_TYPES;

	/**
	 * Label in m_mappingStyle to the value for setOutputReactionMappingStyle, which is applied
	 * only when the output type is "Reaction".
	 */
	static final Map<String, Integer> MAPPING_STYLES;

	static {
		OUTPUT_TYPES = new LinkedHashMap<String, Integer>();
		OUTPUT_TYPES.put("Product", 0);
		OUTPUT_TYPES.put("Reaction", 1);
		OUTPUT_TYPES.put("Fused reaction", 4);

		MAPPING_STYLES = new LinkedHashMap<String, Integer>();
		MAPPING_STYLES.put("none", 0);
		MAPPING_STYLES.put("Changing", 1);
		MAPPING_STYLES.put("Complete", 2);
		MAPPING_STYLES.put("Matching", 3);
	}

	private String m_fileName = "";
	/**
	 * Zero-based index of the record to use in the reaction file, so 2 skips two records and takes
	 * the third; -1 means unset and is rejected wherever a negative value is checked.
	 */
	private int m_reactions = -1;
	/**
	 * The four rule strings are optional; null or empty leaves the reaction's own property alone,
	 * otherwise the string is set on the reaction molecule before it is handed to the Reactor.
	 */
	private String m_reactivity = null;
	private String m_selectivity = null;
	private String m_tolerance = null;
	private String m_exclude = null;
	/**
	 * When true, the reaction's products serve as the inputs, so its product count must match the
	 * selected columns and its reactant count sets how many product columns are made.
	 */
	private boolean m_reverse = false;
	private String m_combType = "Sequential";
	private String m_outputType = "Product";
	private String m_mappingStyle = "none";
	private boolean m_reactionCenterMark = false;
	private boolean m_showUnsuccessfulReactions = false;
	private boolean m_single = false;
	/**
	 * The three ignore flags are ORed into one mask (reactivity 1, selectivity 2, tolerance 4), so
	 * ignoring reactivity and tolerance gives 5.
	 */
	private boolean m_ignoreReactivity = false;
	private boolean m_ignoreSelectivity = false;
	private boolean m_ignoreTolerance = false;
	private final SettingsModelFilterString m_columns = createStructureColumnsModel();

	/**
	 * The outgoing handlers stay fixed for the node's life; the translators are rebuilt around
	 * them whenever the input handler changes.
	 */
	private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();

	private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();

	/**
	 * Holds the input-row to port-0-row mapper after a batch run; the second translator does the
	 * same for port 1.
	 */
	private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();

	private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

	/**
	 * File under the internals directory that stores both hilite mappers, one sub-config per
	 * output port.
	 */
	private static final String FILE_NAME = "reactorHiLiteInternals.xml";

	private static final String CFGKEY_HILITE = "reactorHiLite";

	private static final String CFGKEY_HILITE_0 = "reactorHiLite0";

	private static final String CFGKEY_HILITE_1 = "reactorHiLite1";

	ReactorNodeModel() {
		// One input port, two output ports.
		super(1, 2);
	}

	/**
	 * Streaming counterpart of the batch execute: it runs the same checks and Reactor setup but
	 * pushes rows straight to the two outputs and builds no hilite maps or progress counts.
	 */
	private void execute(final PortObjectInput inData, final RowOutput outData1, final RowOutput outData2,
			final ExecutionContext exec) throws Exception {
		// The input role is non-streamable, so the whole table is available here as a
		// BufferedDataTable and can be iterated more than once.
		BufferedDataTable dataTable = (BufferedDataTable) inData.getPortObject();
		DataTableSpec inSpec = dataTable.getDataTableSpec();

		CheckUtils.checkStructureSourceFile(m_fileName);

		if (m_reactions < 0) {
			throw new InvalidSettingsException("Please set a reaction.");
		}

		// get reaction
		MolImporter importer = null;
		try {
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			// Each pass reads the file with the same query-mode setting, so validation and
			// execution see the reaction in the same form.
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			// Counts records up to m_reactions; with m_reactions = 1 the first record is skipped
			// (count becomes 1) and the second is converted. If the file ends first, read returns
			// null and rxmol stays null.
			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			// check reactant count
			if (m_columns.getIncludeList().size() == 0) {
				throw new InvalidSettingsException("No reactant specified.");
			}

			// Example: a two-reactant reaction with three selected columns fails here; in reverse
			// mode the reaction's product count is compared instead.
			int reactantCount = (m_reverse) ? rxmol.getProductCount() : rxmol.getReactantCount();
			if (reactantCount != m_columns.getIncludeList().size()) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and in list does not match.");
			}
			// Combinatorial mode needs at least two reactant columns to combine.
			if (reactantCount == 1 && m_combType.equals("Combinatorial")) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and reactant combination type does not match.");
			}
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// A failure on close is ignored so it cannot replace the result or the exception of
			// the block above.
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
			}
		}

		// indexes[i] is the column whose cell becomes the i-th reactant, in every mode.
		int[] indexes = StructureColumnUtil.findStructureColumnIndexes(inSpec, m_columns.getIncludeList());

		// reaction
		try {
			// The file is read again because the first importer was closed after validation.
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			Reactor reactor = new Reactor();
			reactor.setReverse(m_reverse);
			// Reactor options come straight from the fields; the result type chooses between
			// product sets and reaction output.
			reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
			// Mapping style and reaction-center marking are set only for "Reaction" output; other
			// output types keep the Reactor's defaults.
			if (m_outputType.equals("Reaction")) {
				reactor.setOutputReactionMappingStyle(MAPPING_STYLES.get(m_mappingStyle));
				reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
			}
			reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
			reactor.setSingle(m_single);
			int norules = 0;
			if (m_ignoreReactivity) {
				norules |= 1;
			}
			if (m_ignoreSelectivity) {
				norules |= 2;
			}
			if (m_ignoreTolerance) {
				norules |= 4;
			}
			reactor.setIgnoreRules(norules);
			// A rule property is set only when non-empty, so an empty string in settings keeps
			// whatever the reaction record already defines.
			if (m_reactivity != null && m_reactivity.length() > 0) {
				rxmol.setProperty("REACTIVITY", m_reactivity);
			}
			if (m_selectivity != null && m_selectivity.length() > 0) {
				rxmol.setProperty("SELECTIVITY", m_selectivity);
			}
			if (m_tolerance != null && m_tolerance.length() > 0) {
				rxmol.setProperty("TOLERANCE", m_tolerance);
			}
			if (m_exclude != null && m_exclude.length() > 0) {
				rxmol.setProperty("EXCLUDE", m_exclude);
			}
			// The reaction is handed over only after its properties are set.
			reactor.setReaction(rxmol);

			// counters[0] numbers port-0 rows, counters[1] numbers port-1 rows, and counters[2]
			// counts processed reactant sets (used only by batch progress).
			int[] counters = new int[3];
			if (COMB_TYPES.get(m_combType).equals("seq")) {
				executeSeqReact(inData, exec, outData1, outData2, reactor, counters, indexes);
			} else {
				// Empty prefixes start the combinatorial recursion at the first reactant column.
				RowKey[] structureRowIds = new RowKey[0];
				DataCell[] structureCells = new DataCell[0];

				executeCombReact(inData, exec, outData1, outData2, reactor, counters, structureRowIds, structureCells,
						indexes);
			}

			// Closing both outputs ends the two row streams; if an exception is thrown earlier,
			// they are not closed here.
			outData1.close();
			outData2.close();
		} catch (ReactionException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		// Batch entry point: it repeats the checks from configure, builds both output tables, and
		// installs the hilite mappers once the tables are complete.
		BufferedDataTable dataTable = inData[0];
		DataTableSpec inSpec = dataTable.getDataTableSpec();

		CheckUtils.checkStructureSourceFile(m_fileName);

		if (m_reactions < 0) {
			throw new InvalidSettingsException("Please set a reaction.");
		}

		// get reaction
		MolImporter importer = null;
		try {
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			// check reactant count
			if (m_columns.getIncludeList().size() == 0) {
				throw new InvalidSettingsException("No reactant specified.");
			}

			int reactantCount = (m_reverse) ? rxmol.getProductCount() : rxmol.getReactantCount();
			if (reactantCount != m_columns.getIncludeList().size()) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and in list does not match.");
			}
			if (reactantCount == 1 && m_combType.equals("Combinatorial")) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and reactant combination type does not match.");
			}
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
			}
		}

		int[] indexes = StructureColumnUtil.findStructureColumnIndexes(inSpec, m_columns.getIncludeList());

		// create out spec
		DataTableSpec outSpec1 = createOutSpec(inSpec, true);
		BufferedDataContainer container1 = exec.createDataContainer(outSpec1);
		DataTableSpec outSpec2 = createOutSpec(inSpec, false);
		BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

		// reaction
		try {
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			Reactor reactor = new Reactor();
			reactor.setReverse(m_reverse);
			reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
			if (m_outputType.equals("Reaction")) {
				reactor.setOutputReactionMappingStyle(MAPPING_STYLES.get(m_mappingStyle));
				reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
			}
			reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
			reactor.setSingle(m_single);
			int norules = 0;
			if (m_ignoreReactivity) {
				norules |= 1;
			}
			if (m_ignoreSelectivity) {
				norules |= 2;
			}
			if (m_ignoreTolerance) {
				norules |= 4;
			}
			reactor.setIgnoreRules(norules);
			if (m_reactivity != null && m_reactivity.length() > 0) {
				rxmol.setProperty("REACTIVITY", m_reactivity);
			}
			if (m_selectivity != null && m_selectivity.length() > 0) {
				rxmol.setProperty("SELECTIVITY", m_selectivity);
			}
			if (m_tolerance != null && m_tolerance.length() > 0) {
				rxmol.setProperty("TOLERANCE", m_tolerance);
			}
			if (m_exclude != null && m_exclude.length() > 0) {
				rxmol.setProperty("EXCLUDE", m_exclude);
			}
			reactor.setReaction(rxmol);

			// highlite
			Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
			Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();

			int[] counters = new int[3];
			// Counts non-missing cells per selected column, one full table pass per column; these
			// counts only size the progress bar.
			int[] rowCounts = new int[indexes.length];
			for (int i = 0; i < indexes.length; i++) {
				for (DataRow row : dataTable) {
					DataCell cell = row.getCell(indexes[i]);
					if (!cell.isMissing()) {
						rowCounts[i]++;
					}
				}
			}

			if (COMB_TYPES.get(m_combType).equals("seq")) {
				// Sequential mode can react at most as many rows as the sparsest column has cells;
				// counts of 10 and 8 give 8.
				int rowCount = rowCounts[0];
				for (int i = 1; i < rowCounts.length; i++) {
					rowCount = Math.min(rowCount, rowCounts[i]);
				}

				executeSeqReact(inData, exec, container1, container2, reactor, counters, rowCount, indexes, transMap0,
						transMap1);
			} else {
				// Combinatorial mode tries every combination, so counts of 10 and 8 give 80
				// reactant sets.
				int rowCount = rowCounts[0];
				for (int i = 1; i < rowCounts.length; i++) {
					rowCount *= rowCounts[i];
				}

				RowKey[] structureRowIds = new RowKey[0];
				DataCell[] structureCells = new DataCell[0];

				executeCombReact(inData, exec, container1, container2, reactor, counters, rowCount, structureRowIds,
						structureCells, indexes, transMap0, transMap1);
			}

			// Containers must be closed before getTable is called.
			container1.close();
			container2.close();

			// Mappers are installed only after both tables are complete, so a failed run does not
			// install a partial mapping.
			m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
			m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));

			return new BufferedDataTable[] { container1.getTable(), container2.getTable() };
		} catch (ReactionException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}

	@Override
	protected void reset() {
		if (m_hiLiteTrans0 != null) {
			m_hiLiteTrans0.setMapper(null);
		}
		if (m_hiLiteTrans1 != null) {
			m_hiLiteTrans1.setMapper(null);
		}
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		//check license
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Reactor Category");

		CheckUtils.checkStructureSourceFile(m_fileName);

		if (m_reactions < 0) {
			throw new InvalidSettingsException("Please set a reaction.");
		}

		// With nothing selected, every structure-typed input column is selected in table order,
		// and this choice is stored in the setting; the count check below can still reject it.
		if (m_columns.getIncludeList().size() == 0) {
			Set<String> newValue = new LinkedHashSet<String>();
			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					newValue.add(columnSpec.getName());
				}
			}

			m_columns.setIncludeList(newValue);
		}

		// get reaction
		MolImporter importer = null;
		try {
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			// check reactant count
			if (m_columns.getIncludeList().size() == 0) {
				throw new InvalidSettingsException("No reactant specified.");
			}

			int reactantCount = (m_reverse) ? rxmol.getProductCount() : rxmol.getReactantCount();
			if (reactantCount != m_columns.getIncludeList().size()) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and in list does not match.");
			}
			if (reactantCount == 1 && m_combType.equals("Combinatorial")) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction and reactant combination type does not match.");
			}
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
			}
		}

		StructureColumnUtil.findStructureColumnIndexes(inSpecs[0], m_columns.getIncludeList());

		DataTableSpec outSpec1 = createOutSpec(inSpecs[0], true);
		DataTableSpec outSpec2 = createOutSpec(inSpecs[0], false);
		return new DataTableSpec[] { outSpec1, outSpec2 };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		InputPortRole in = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		return new InputPortRole[] { in };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out1 = OutputPortRole.NONDISTRIBUTED;
		OutputPortRole out2 = OutputPortRole.NONDISTRIBUTED;
		return new OutputPortRole[] { out1, out2 };
	}

	/**
	 * Builds an output spec: the selected input columns, in input-table order and with unique
	 * names, followed for the reacted table by the result columns. Example: columns A and B with
	 * Product output and a one-product reaction give A, B, "Product molecule1".
	 */
	private DataTableSpec createOutSpec(DataTableSpec spec, boolean isReacted) throws InvalidSettingsException {

		// get reaction
		MolImporter importer = null;
		try {
			importer = new MolImporter(FileUtil.openInputStream(m_fileName));
			importer.setQueryMode(true);

			int reactionsCount = 0;
			Molecule mol = null;
			RxnMolecule rxmol = null;

			while ((mol = importer.read()) != null) {
				if (m_reactions == reactionsCount) {
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}
				reactionsCount++;
			}

			if (rxmol == null) {
				throw new InvalidSettingsException("No reaction specified.");
			}

			List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
			List<String> columnNames = new ArrayList<String>();
			List<DataType> columnTypes = new ArrayList<DataType>();

			for (DataColumnSpec cspec : spec) {
				String fieldName = cspec.getName();
				if (m_columns.getIncludeList().contains(fieldName)) {
					// Names are made unique only against the names already copied.
					columnNames.add(getUniqueColumnName(columnNames, fieldName));
					columnTypes.add(cspec.getType());
				}
			}

			assert (columnNames.size() == columnTypes.size());

			for (int i = 0; i < columnNames.size(); i++) {
				outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i), columnTypes.get(i)).createSpec());
			}

			if (isReacted) {
				if (m_outputType.equals("Product")) {
					// Reversing swaps the roles, so the reaction's reactants become the products.
					int productCount = (m_reverse) ? rxmol.getReactantCount() : rxmol.getProductCount();
					for (int i = 0; i < productCount; i++) {
						String columnName = "Product molecule" + (i + 1);
						// Product names are checked against the copied input names only; they
						// differ from each other by their number.
						outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName),
								MrvAdapterCell.RAW_TYPE).createSpec());
					}
				} else {
					String columnName = "Reaction";
					outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName),
							MrvAdapterCell.RAW_TYPE).createSpec());
				}
			}

			DataTableSpec outSpec = new DataTableSpec(
					outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
			return outSpec;
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Appends " (#n)" with n counting up from 1 until the name is free; with "A" and "A (#1)"
	 * taken, the result is "A (#2)".
	 */
	private String getUniqueColumnName(List<String> columnNames, String columnName) {
		if (columnName == null) {
			throw new NullPointerException("Column name must not be null.");
		}
		int uniquifier = 1;
		String result = columnName;
		while (columnNames.contains(result)) {
			result = columnName + " (#" + uniquifier + ")";
			uniquifier++;
		}
		return result;
	}

	/**
	 * Sequential batch mode: every row whose selected cells are all present becomes one reactant
	 * set, in the column order given by indexes.
	 */
	private void executeSeqReact(final BufferedDataTable[] inData, final ExecutionContext exec,
			BufferedDataContainer container1, BufferedDataContainer container2, Reactor reactor, final int[] counters,
			int rowCount, final int[] indexes, Map<RowKey, Set<RowKey>> transMap0,
			Map<RowKey, Set<RowKey>> transMap1) throws Exception {

		BufferedDataTable dataTable = inData[0];

		// Rows with a missing cell are skipped before counters[2] is incremented, so they do not
		// advance progress.
		for (DataRow row : dataTable) {
			DataCell[] structureCells = new DataCell[indexes.length];
			boolean isMissingCells = false;
			for (int i = 0; i < indexes.length; i++) {
				structureCells[i] = row.getCell(indexes[i]);
				if (structureCells[i].isMissing()) {
					isMissingCells = true;
					break;
				}
			}

			if (isMissingCells) {
				continue;
			}

			try {
				// set molecules
				Molecule[] mols = new Molecule[structureCells.length];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = MoleculeFactory.create(structureCells[i], 0);
				}
				reactor.setReactants(mols);

				// reaction
				Molecule[] products = null;

				boolean isReacted = false;
				// react is called until it returns null; each non-null result becomes one port-0
				// row, so one input row can yield several output rows.
				while ((products = reactor.react()) != null) {
					isReacted = true;

					List<DataCell> cells = new ArrayList<DataCell>();
					for (int i = 0; i < products.length; i++) {
						cells.add(MrvCellFactory.createAdapterCell(products[i]));
					}

					// Output keys are numbered per port from counters[0] upward; the counter is
					// incremented only after the row is added.
					RowKey rowId = RowKey.createRowKey(counters[0]);
					DataRow tmpRow = new DefaultRow(rowId, structureCells);
					DataRow rstRow = new DefaultRow(rowId, cells);
					// Both parts share the key, and the joined row puts the input structures
					// before the product cells, matching createOutSpec's layout.
					DataRow allRow = new JoinedRow(tmpRow, rstRow);
					container1.addRowToTable(allRow);

					// highlite
					if (transMap0.containsKey(row.getKey())) {
						transMap0.get(row.getKey()).add(allRow.getKey());
					} else {
						Set<RowKey> set = new LinkedHashSet<RowKey>();
						set.add(allRow.getKey());
						transMap0.put(row.getKey(), set);
					}

					exec.setMessage("Processing row nr. " + (++counters[0]));
				}

				// Reactant sets with no product go to port 1 with their structure cells only.
				if (!isReacted) {
					RowKey rowId = RowKey.createRowKey(counters[1]);
					DataRow allRow = new DefaultRow(rowId, structureCells);
					container2.addRowToTable(allRow);

					// highlite
					if (transMap1.containsKey(row.getKey())) {
						transMap1.get(row.getKey()).add(allRow.getKey());
					} else {
						Set<RowKey> set = new LinkedHashSet<RowKey>();
						set.add(allRow.getKey());
						transMap1.put(row.getKey(), set);
					}

					exec.setMessage("Processing row nr. " + (++counters[1]));
				}
				exec.setProgress((double) counters[2] / (double) rowCount);
				exec.checkCanceled();
			} catch (MolFormatException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (ReactionException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (CanceledExecutionException e) {
				throw e;
			} catch (LicenseException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			}
			// Runs for reacted, unreacted and failed rows alike.
			counters[2]++;
		}
	}

	/**
	 * Combinatorial batch mode: dataCells.length is the depth, meaning how many columns are
	 * already fixed. Each call loops over every row for column indexes[depth], and either recurses
	 * or reacts once all columns are filled. Two columns with 3 and 2 present cells give 6
	 * reactant sets.
	 */
	private void executeCombReact(final BufferedDataTable[] inData, final ExecutionContext exec,
			BufferedDataContainer container1, BufferedDataContainer container2, Reactor reactor, int[] counters,
			int rowCount, RowKey[] dataRowIds, DataCell[] dataCells, final int[] indexes,
			Map<RowKey, Set<RowKey>> transMap0, Map<RowKey, Set<RowKey>> transMap1) throws Exception {
		// Each call copies the prefix into fresh arrays one slot longer, so the last slot can be
		// rewritten per row without changing the caller's arrays.
		RowKey[] structureRowIds = new RowKey[dataRowIds.length + 1];
		System.arraycopy(dataRowIds, 0, structureRowIds, 0, dataRowIds.length);
		DataCell[] structureCells = new DataCell[dataCells.length + 1];
		System.arraycopy(dataCells, 0, structureCells, 0, dataCells.length);

		BufferedDataTable dataTable = inData[0];

		for (DataRow row : dataTable) {
			RowKey structureRowId = row.getKey();
			// Only the cell for the current depth is read; rows with that cell missing contribute
			// nothing at this depth.
			DataCell structureCell = row.getCell(indexes[dataCells.length]);
			if (structureCell.isMissing()) {
				continue;
			}
			// The row key is kept beside its cell so every contributing row can be hilited.
			structureRowIds[dataRowIds.length] = structureRowId;
			structureCells[dataCells.length] = structureCell;

			// Arrays shorter than the number of reactant columns mean more columns remain to fix,
			// so recursion continues.
			if ((structureRowIds.length != indexes.length) || (structureCells.length != indexes.length)) {
				executeCombReact(inData, exec, container1, container2, reactor, counters, rowCount, structureRowIds,
						structureCells, indexes, transMap0, transMap1);
				// continue skips counters[2]++ here, so only complete reactant sets are counted,
				// matching the product of counts used for rowCount.
				continue;
			}

			try {
				// set molecules
				Molecule[] mols = new Molecule[structureCells.length];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = MoleculeFactory.create(structureCells[i], 0);
				}
				reactor.setReactants(mols);

				// reaction
				Molecule[] products = null;

				boolean isReacted = false;
				while ((products = reactor.react()) != null) {
					isReacted = true;

					List<DataCell> cells = new ArrayList<DataCell>();
					for (int i = 0; i < products.length; i++) {
						cells.add(MrvCellFactory.createAdapterCell(products[i]));
					}

					RowKey rowId = RowKey.createRowKey(counters[0]);
					DataRow tmpRow = new DefaultRow(rowId, structureCells);
					DataRow rstRow = new DefaultRow(rowId, cells);
					DataRow allRow = new JoinedRow(tmpRow, rstRow);
					container1.addRowToTable(allRow);

					// highlite
					for (int i = 0; i < structureRowIds.length; i++) {
						if (transMap0.containsKey(structureRowIds[i])) {
							transMap0.get(structureRowIds[i]).add(allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap0.put(structureRowIds[i], set);
						}
					}

					exec.setMessage("Processing row nr. " + (++counters[0]));
				}

				if (!isReacted) {
					RowKey rowId = RowKey.createRowKey(counters[1]);
					DataRow allRow = new DefaultRow(rowId, structureCells);
					container2.addRowToTable(allRow);

					// highlite
					for (int i = 0; i < structureRowIds.length; i++) {
						if (transMap1.containsKey(structureRowIds[i])) {
							transMap1.get(structureRowIds[i]).add(allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap1.put(structureRowIds[i], set);
						}
					}

					exec.setMessage("Processing row nr. " + (++counters[1]));
				}
				exec.setProgress((double) counters[2] / (double) rowCount);
				exec.checkCanceled();
			} catch (MolFormatException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (ReactionException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (CanceledExecutionException e) {
				throw e;
			} catch (LicenseException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			}
			counters[2]++;
		}
	}

	/**
	 * Same row selection and output layout as sequential batch mode, but rows are pushed to the
	 * outputs and neither progress nor hilite is tracked.
	 */
	private void executeSeqReact(final PortObjectInput inData, final ExecutionContext exec, final RowOutput outData1,
			final RowOutput outData2, Reactor reactor, final int[] counters, final int[] indexes) throws Exception {
		BufferedDataTable dataTable = (BufferedDataTable) inData.getPortObject();
		for (DataRow row : dataTable) {
			DataCell[] structureCells = new DataCell[indexes.length];
			boolean isMissingCells = false;
			for (int i = 0; i < indexes.length; i++) {
				structureCells[i] = row.getCell(indexes[i]);
				if (structureCells[i].isMissing()) {
					isMissingCells = true;
					break;
				}
			}

			if (isMissingCells) {
				continue;
			}

			try {
				// set molecules
				Molecule[] mols = new Molecule[structureCells.length];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = MoleculeFactory.create(structureCells[i], 0);
				}
				reactor.setReactants(mols);

				// reaction
				Molecule[] products = null;

				boolean isReacted = false;
				while ((products = reactor.react()) != null) {
					isReacted = true;

					List<DataCell> cells = new ArrayList<DataCell>();
					for (int i = 0; i < products.length; i++) {
						cells.add(MrvCellFactory.createAdapterCell(products[i]));
					}

					RowKey rowId = RowKey.createRowKey(counters[0]);
					DataRow tmpRow = new DefaultRow(rowId, structureCells);
					DataRow rstRow = new DefaultRow(rowId, cells);
					DataRow allRow = new JoinedRow(tmpRow, rstRow);
					outData1.push(allRow);
					counters[0]++;
				}

				if (!isReacted) {
					RowKey rowId = RowKey.createRowKey(counters[1]);
					DataRow allRow = new DefaultRow(rowId, structureCells);
					outData2.push(allRow);
					counters[1]++;
				}
				exec.checkCanceled();
			} catch (MolFormatException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (ReactionException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (CanceledExecutionException e) {
				throw e;
			} catch (LicenseException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Same recursion as combinatorial batch mode, but output rows are pushed to the row outputs;
	 * no progress or hilite mapping is kept.
	 */
	private void executeCombReact(final PortObjectInput inData, final ExecutionContext exec,
			final RowOutput outData1, final RowOutput outData2, Reactor reactor, int[] counters,
			RowKey[] dataRowIds, DataCell[] dataCells, final int[] indexes) throws Exception {
		RowKey[] structureRowIds = new RowKey[dataRowIds.length + 1];
		System.arraycopy(dataRowIds, 0, structureRowIds, 0, dataRowIds.length);
		DataCell[] structureCells = new DataCell[dataCells.length + 1];
		System.arraycopy(dataCells, 0, structureCells, 0, dataCells.length);

		BufferedDataTable dataTable = (BufferedDataTable) inData.getPortObject();
		for (DataRow row : dataTable) {
			RowKey structureRowId = row.getKey();
			DataCell structureCell = row.getCell(indexes[dataCells.length]);
			if (structureCell.isMissing()) {
				continue;
			}
			structureRowIds[dataRowIds.length] = structureRowId;
			structureCells[dataCells.length] = structureCell;

			// Fewer cells than reactant columns means recursion continues to the next column.
			if ((structureRowIds.length != indexes.length) || (structureCells.length != indexes.length)) {
				executeCombReact(inData, exec, outData1, outData2, reactor, counters, structureRowIds,
						structureCells, indexes);
				continue;
			}

			try {
				// set molecules
				Molecule[] mols = new Molecule[structureCells.length];
				for (int i = 0; i < structureCells.length; i++) {
					mols[i] = MoleculeFactory.create(structureCells[i], 0);
				}
				reactor.setReactants(mols);

				// reaction
				Molecule[] products = null;

				boolean isReacted = false;
				while ((products = reactor.react()) != null) {
					isReacted = true;

					List<DataCell> cells = new ArrayList<DataCell>();
					for (int i = 0; i < products.length; i++) {
						cells.add(MrvCellFactory.createAdapterCell(products[i]));
					}

					RowKey rowId = RowKey.createRowKey(counters[0]);
					DataRow tmpRow = new DefaultRow(rowId, structureCells);
					DataRow rstRow = new DefaultRow(rowId, cells);
					DataRow allRow = new JoinedRow(tmpRow, rstRow);
					outData1.push(allRow);
					counters[0]++;
				}

				if (!isReacted) {
					RowKey rowId = RowKey.createRowKey(counters[1]);
					DataRow allRow = new DefaultRow(rowId, structureCells);
					outData2.push(allRow);
					counters[1]++;
				}
				exec.checkCanceled();
			} catch (MolFormatException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (ReactionException e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			} catch (CanceledExecutionException e) {
				throw e;
			} catch (LicenseException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
			}
		}
	}

	@Override
	protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
		if (m_hiLiteTrans0 != null) {
			m_hiLiteTrans0.removeAllToHiliteHandlers();
			m_hiLiteTrans0.setMapper(null);
		}

		if (m_hiLiteTrans1 != null) {
			m_hiLiteTrans1.removeAllToHiliteHandlers();
			m_hiLiteTrans1.setMapper(null);
		}

		if (hiLiteHdl != null) {
			m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
			m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);

			m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
			m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl1);
		}
	}

	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		if (outIndex == 0) {
			return m_outHiLiteHdl0;
		} else if (outIndex == 1) {
			return m_outHiLiteHdl1;
		}

		return super.getOutHiLiteHandler(outIndex);
	}

	@Override
	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo,
			final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

		return new StreamableOperator() {

			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
				PortObjectInput in = (PortObjectInput) inputs[0];
				RowOutput out1 = (RowOutput) outputs[0];
				RowOutput out2 = (RowOutput) outputs[1];

				ReactorNodeModel.this.execute(in, out1, out2, exec);
			}

			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}
		};
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("file_name", m_fileName);
		settings.addInt("reactions", m_reactions);
		settings.addString("reactivity", m_reactivity);
		settings.addString("selectivity", m_selectivity);
		settings.addString("tolerance", m_tolerance);
		settings.addString("exclude", m_exclude);
		settings.addBoolean("reverse", m_reverse);
		settings.addString("combType", m_combType);
		settings.addString("outputType", m_outputType);
		settings.addString("mappingStyle", m_mappingStyle);
		settings.addBoolean("reactionCenterMark", m_reactionCenterMark);
		settings.addBoolean("showUnsuccessfulReactions", m_showUnsuccessfulReactions);
		settings.addBoolean("single", m_single);
		settings.addBoolean("ignoreReactivity", m_ignoreReactivity);
		settings.addBoolean("ignoreSelectivity", m_ignoreSelectivity);
		settings.addBoolean("ignoreTolerance", m_ignoreTolerance);
		m_columns.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_fileName = settings.getString("file_name");
		m_reactions = settings.getInt("reactions");
		m_reactivity = settings.getString("reactivity", null);
		m_selectivity = settings.getString("selectivity", null);
		m_tolerance = settings.getString("tolerance", null);
		m_exclude = settings.getString("exclude", null);
		m_reverse = settings.getBoolean("reverse");
		m_combType = settings.getString("combType");
		m_outputType = settings.getString("outputType");
		m_mappingStyle = settings.getString("mappingStyle");
		m_reactionCenterMark = settings.getBoolean("reactionCenterMark", false);
		m_showUnsuccessfulReactions = settings.getBoolean("showUnsuccessfulReactions");
		m_single = settings.getBoolean("single");
		m_ignoreReactivity = settings.getBoolean("ignoreReactivity");
		m_ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
		m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
		m_columns.loadSettingsFrom(settings);

		FILE_HISTORY.add(m_fileName);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		String fileName = settings.getString("file_name");
		CheckUtils.checkStructureFileFormat(fileName);

		int reactions = settings.getInt("reactions");
		if (reactions < 0) {
			throw new InvalidSettingsException("No reaction specified.");
		}

		settings.getString("reactivity", null);
		settings.getString("selectivity", null);
		settings.getString("tolerance", null);
		settings.getString("exclude", null);
		settings.getBoolean("reverse");
		settings.getString("combType");
		settings.getString("outputType");
		settings.getString("mappingStyle");
		settings.getBoolean("reactionCenterMark", false);
		settings.getBoolean("showUnsuccessfulReactions");
		settings.getBoolean("single");
		settings.getBoolean("ignoreReactivity");
		settings.getBoolean("ignoreSelectivity");
		settings.getBoolean("ignoreTolerance");
		m_columns.validateSettings(settings);
	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);

		try {
			Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
			m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
			Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
			m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
		} catch (InvalidSettingsException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		Config config = new NodeSettings(CFGKEY_HILITE);

		Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
		DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();
		if (mapper0 != null) {
			mapper0.save(hiLiteConfig0);
		}

		Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
		DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();
		if (mapper1 != null) {
			mapper1.save(hiLiteConfig1);
		}

		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}
}
