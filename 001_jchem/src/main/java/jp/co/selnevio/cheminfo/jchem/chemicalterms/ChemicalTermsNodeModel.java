/*
 * Appends one column to a KNIME table whose cells come from evaluating a ChemAxon Chemical Terms
 * expression against the molecule in a chosen structure column. configure asks the license manager
 * to validate, picks a structure column if none is set, and derives the output spec from
 * createColumnRearranger. execute and createStreamableOperator build the same rearranger, so batch
 * and streaming runs share one per-row conversion routine. The settings fields are filled by
 * loadValidatedSettingsFrom and read by createColumnRearranger twice: once to choose the column's
 * DataType and again in every row to shape the evaluator's result into a matching cell. The static
 * maps supply preset expressions and their result types.
 */
package jp.co.selnevio.cheminfo.jchem.chemicalterms;

import chemaxon.formats.MolFormatException;
import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.license.LicenseException;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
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
 * Node model with one input and one output port; it also produces a streamable function, so rows
 * can be handled without materialising the whole table.
 */
final class ChemicalTermsNodeModel extends NodeModel implements
		StreamableFunctionProducer {

	/**
	 * Per-row conversion problems are logged here as warnings rather than failing the node.
	 */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(ChemicalTermsNodeModel.class);

	/**
	 * Index of the only input port; execute and createStreamableOperator use the literal 0, which
	 * is the same port.
	 */
	static final int IN_PORT = 0;

	/**
	 * Placeholder key shown first in the preset list; it maps to an empty expression, which
	 * createColumnRearranger and validateSettings both reject.
	 */
	static final String FIRST_ITEM = "< Insert Favourite Expression >";

	/**
	 * The default is an empty column name, which makes configure search the input spec for a
	 * structure column.
	 */
	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * The position of each name matters: indices 0 to 4 are compared throughout as Integer,
	 * String, Double, Boolean and Molecule, so reordering this list changes which branch every
	 * type takes. Any type text that matches none of indices 0, 2, 3 or 4 falls into the String
	 * branches.
	 */
	static final List<String> TYPES = new ArrayList<String>();

	/**
	 * Maps a display label to its expression text; the type names mapped to an empty string act as
	 * group headers between the presets.
	 */
	static final Map<String, String> EXPRESSIONS;

	/**
	 * Maps each preset label to its type name from TYPES; it has no entries for FIRST_ITEM or the
	 * group headers.
	 */
	static final Map<String, String> EXPRESSIONS_TYPE;
	static {
		TYPES.add("Integer");
		TYPES.add("String");
		TYPES.add("Double");
		TYPES.add("Boolean");
		TYPES.add("Molecule");

		// A LinkedHashMap keeps insertion order, so each group header stays directly before the
		// presets that belong to it.
		Map<String, String> expressionMap = new LinkedHashMap<String, String>();

		// Favourite Expression
		expressionMap.put(FIRST_ITEM, "");

		// Integer
		expressionMap.put(TYPES.get(0), "");
		// Each preset below is mapped to the same group in EXPRESSIONS_TYPE, which is what lets a
		// chosen preset set the declared output type.
		expressionMap.put("Asymmetric atoms", "asymmetricAtomCount()");
		expressionMap.put("Atom count", "atomCount()");
		expressionMap.put("Bond count", "bondCount()");
		expressionMap.put("Chiral atoms", "chiralCenterCount()");
		expressionMap.put("H bond acceptors", "acceptorCount()");
		expressionMap.put("H bond donors", "donorCount()");
		expressionMap.put("Ring count", "ringCount()");
		expressionMap.put("Rotatable bonds", "rotatableBondCount()");

		// String
		expressionMap.put(TYPES.get(1), "");
		// bmf is passed to molString together with the "smiles" format, so the result is text and
		// is listed under String.
		expressionMap.put("Bemis Murcko framework",
				"molString(bmf, \"smiles\")");
		expressionMap.put("Composition", "composition()");
		expressionMap.put("IUPAC Name", "name()");
		expressionMap.put("Smiles", "molFormat(\"smiles\")");
		expressionMap.put("Traditional Name", "traditionalName()");

		// Double
		expressionMap.put(TYPES.get(2), "");
		// logD takes its pH as a quoted string argument, here "7.4"; Lead-likeness reuses the same
		// call.
		expressionMap.put("LogD", "logD(\"7.4\")");
		expressionMap.put("LogP", "logP()");
		expressionMap.put("Molecular weight", "mass()");
		// The acidic and basic pKa presets differ only in their first argument; both pass "1" as
		// the second.
		expressionMap.put("Strongest acidic pKa", "pKa(\"acidic\", \"1\")");
		expressionMap.put("Strongest basic pKa", "pKa(\"basic\", \"1\")");
		expressionMap.put("TPSA", "PSA()");

		// Boolean
		expressionMap.put(TYPES.get(3), "");
		// Each comparison contributes 1 when true, so the sum counts how many of the seven
		// conditions hold, and the test passes when at least six do. Example: mass 520 with every
		// other condition met gives 0 + 6 = 6, which is still true; two failures give 5 and false.
		expressionMap.put(
				"Bioavailability",
				"((mass() <= 500) + \n(logP() <= 5) + \n(donorCount() <= 5) + \n(acceptorCount() <= 10) + \n(rotatableBondCount() <= 10) + \n(PSA() <= 200) + \n(fusedAromaticRingCount() <= 5)) >= 6 ");
		// Every bound here is inclusive and all eight comparisons must hold.
		expressionMap
				.put("Ghose filter",
						"((mass() >= 160) && (mass() <= 480) && \n(atomCount() >= 20) && (atomCount() <= 70) && \n(logP() >= -0.4) && (logP() <= 5.6) && \n(refractivity() >= 40) && (refractivity() <= 130)) ");
		expressionMap
				.put("Lead-likeness",
						"(mass() <= 450) && \n(logD(\"7.4\") >= -4) && (logD(\"7.4\") <= 4) && \n(ringCount() <= 4) && \n(rotatableBondCount() <= 10) && \n(donorCount() <= 5) && \n(acceptorCount() <= 8) ");
		expressionMap
				.put("Lipinski's rule of five",
						"(mass() <= 500) && \n(logP() <= 5) && \n(donorCount() <= 5) && \n(acceptorCount() <= 10) ");
		// The fourth line subtracts the atomCount("6") and atomCount("1") counts from the total
		// atom count and requires at least 2 atoms to remain.
		expressionMap
				.put("Muegge filter",
						"(mass() >= 200) && (mass() <= 600) && \n(ringCount() <= 7) && \n(atomCount(\"6\") >= 5) && ((atomCount() - atomCount(\"6\") - atomCount(\"1\")) >= 2) && \n(rotatableBondCount() <= 15) && \n(donorCount() <= 5) && \n(acceptorCount() <= 10) && \n(logP() >= -2) && (logP() <= 5) && \n(PSA() <= 150) ");
		// This preset calls topologicalPolarSurfaceArea() where the other presets use PSA().
		expressionMap
				.put("Rule of three",
						"(mass() <= 300) && \n(logP() <= 3) && \n(donorCount() <= 3) && \n(acceptorCount() <= 3) && \n(rotatableBondCount() <= 3) && \n(topologicalPolarSurfaceArea() <= 60) ");
		expressionMap.put("Veber filter",
				"(rotatableBondCount() <= 10) && \n(PSA() <= 140) ");

		// Published only after every entry is added, so readers of EXPRESSIONS see the complete
		// ordered list.
		EXPRESSIONS = expressionMap;

		// Built in the same order as EXPRESSIONS so the two maps line up label for label.
		Map<String, String> expressionTypeMap = new LinkedHashMap<String, String>();

		expressionTypeMap.put("Asymmetric atoms", TYPES.get(0));
		expressionTypeMap.put("Atom count", TYPES.get(0));
		expressionTypeMap.put("Bond count", TYPES.get(0));
		expressionTypeMap.put("Chiral atoms", TYPES.get(0));
		expressionTypeMap.put("H bond acceptors", TYPES.get(0));
		expressionTypeMap.put("H bond donors", TYPES.get(0));
		expressionTypeMap.put("Ring count", TYPES.get(0));
		expressionTypeMap.put("Rotatable bonds", TYPES.get(0));

		expressionTypeMap.put("Bemis Murcko framework", TYPES.get(1));
		expressionTypeMap.put("Composition", TYPES.get(1));
		expressionTypeMap.put("IUPAC Name", TYPES.get(1));
		expressionTypeMap.put("Smiles", TYPES.get(1));
		expressionTypeMap.put("Traditional Name", TYPES.get(1));

		expressionTypeMap.put("LogD", TYPES.get(2));
		expressionTypeMap.put("LogP", TYPES.get(2));
		expressionTypeMap.put("Molecular weight", TYPES.get(2));
		expressionTypeMap.put("Strongest acidic pKa", TYPES.get(2));
		expressionTypeMap.put("Strongest basic pKa", TYPES.get(2));
		expressionTypeMap.put("TPSA", TYPES.get(2));

		expressionTypeMap.put("Bioavailability", TYPES.get(3));
		expressionTypeMap.put("Ghose filter", TYPES.get(3));
		expressionTypeMap.put("Lead-likeness", TYPES.get(3));
		expressionTypeMap.put("Lipinski's rule of five", TYPES.get(3));
		expressionTypeMap.put("Muegge filter", TYPES.get(3));
		expressionTypeMap.put("Rule of three", TYPES.get(3));
		expressionTypeMap.put("Veber filter", TYPES.get(3));

		EXPRESSIONS_TYPE = expressionTypeMap;
	}

	/**
	 * Expression evaluated per row; it starts empty, so configure fails until settings supply one.
	 */
	private String m_chemTerms = "";

	private String m_appendColumnName = "New Chemical Terms";

	/**
	 * Declared result type as one of the TYPES names; it selects both the column DataType and the
	 * per-row conversion branch.
	 */
	private String m_appendColumnType = TYPES.get(0);

	/**
	 * When true, the output column holds list cells and the evaluator's result must be an array.
	 */
	private boolean m_is_array_return = false;

	/**
	 * Only the exact text "oneDArray" gives a flat list; any other value produces a list of lists.
	 */
	private String m_array_dim = "oneDArray";

	/**
	 * Name of the structure column whose cells are evaluated.
	 */
	private final SettingsModelString m_column = createStructureColumnModel();

	ChemicalTermsNodeModel() {
		// One input table and one output table.
		super(1, 1);
	}

	/**
	 * Rebuilds the rearranger from the actual input spec so the appended column matches what
	 * configure reported, then lets KNIME apply it to every row.
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		BufferedDataTable dataTable = inData[0];

		DataTableSpec inSpec = dataTable.getDataTableSpec();

		ColumnRearranger rearranger = createColumnRearranger(inSpec);

		BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable,
				rearranger, exec);

		return new BufferedDataTable[] { outTable };
	}

	/**
	 * Nothing to clear, since no results are cached between runs.
	 */
	@Override
	protected void reset() {

		// No internal state to reset.
	}

	/**
	 * Fails early through the license check before any spec work. When no column is set, the loop
	 * stores each structure column in turn, so the last one wins; the warning appears only from
	 * the second match onward. Example: structure columns A then B gives A stored, flag set, then
	 * B stored with a warning naming B. Because the guess is written into the setting, later
	 * configure calls skip the search.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Calculator Plugins Category");
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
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

		// Building the rearranger here also runs the empty-expression and empty-name checks, so
		// bad settings surface at configure time.
		ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
		return new DataTableSpec[] { rearranger.createSpec() };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// Rows are independent, so the input can be split across partitions and streamed.
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Shared by configure, execute and streaming: resolves the structure column index, rejects an
	 * empty expression or column name, chooses the output DataType and appends a cell factory that
	 * evaluates the expression per row. Only an empty string is rejected by the two checks below.
	 */
	private ColumnRearranger createColumnRearranger(DataTableSpec spec)
			throws InvalidSettingsException {

		final int index = StructureColumnUtil.findStructureColumnIndex(spec,
				m_column.getStringValue());

		if (m_chemTerms != null && m_chemTerms.length() == 0) {
			throw new InvalidSettingsException(
					"Chemical terms expression is invalid.");
		}

		if (m_appendColumnName != null && m_appendColumnName.length() == 0) {
			throw new InvalidSettingsException(
					"Append column name is invalid.");
		}

		ColumnRearranger result = new ColumnRearranger(spec);

		// Chosen from the declared type and the array settings. Example: Double with
		// m_is_array_return true and m_array_dim "twoDArray" gives a list of lists of DoubleCell.
		DataType type;

		if (m_appendColumnType.equals(TYPES.get(0))) {
			if (m_is_array_return) {
				if (m_array_dim.equals("oneDArray")) {
					type = ListCell.getCollectionType(IntCell.TYPE);
				} else {
					type = ListCell.getCollectionType(ListCell
							.getCollectionType(IntCell.TYPE));
				}
			} else {
				type = IntCell.TYPE;
			}
		} else if (m_appendColumnType.equals(TYPES.get(2))) {
			if (m_is_array_return) {
				if (m_array_dim.equals("oneDArray")) {
					type = ListCell.getCollectionType(DoubleCell.TYPE);
				} else {
					type = ListCell.getCollectionType(ListCell
							.getCollectionType(DoubleCell.TYPE));
				}
			} else {
				type = DoubleCell.TYPE;
			}
		} else if (m_appendColumnType.equals(TYPES.get(3))) {
			if (m_is_array_return) {
				if (m_array_dim.equals("oneDArray")) {
					type = ListCell.getCollectionType(BooleanCell.TYPE);
				} else {
					type = ListCell.getCollectionType(ListCell
							.getCollectionType(BooleanCell.TYPE));
				}
			} else {
				type = BooleanCell.TYPE;
			}
		} else if (m_appendColumnType.equals(TYPES.get(4))) {
			// Molecule output reuses the structure column's own type, so produced structures have
			// the same cell kind as the input.
			if (m_is_array_return) {
				if (m_array_dim.equals("oneDArray")) {
					type = ListCell
							.getCollectionType(StructureColumnUtil
									.getStructureType(spec.getColumnSpec(index)
											.getType()));
				} else {
					type = ListCell
							.getCollectionType(ListCell
									.getCollectionType(StructureColumnUtil
											.getStructureType(spec
													.getColumnSpec(index)
													.getType())));
				}
			} else {
				type = StructureColumnUtil.getStructureType(spec.getColumnSpec(
						index).getType());
			}
		} else {
			// Reached for String and for any type text not handled above.
			if (m_is_array_return) {
				if (m_array_dim.equals("oneDArray")) {
					type = ListCell.getCollectionType(StringCell.TYPE);
				} else {
					type = ListCell.getCollectionType(ListCell
							.getCollectionType(StringCell.TYPE));
				}
			} else {
				type = StringCell.TYPE;
			}
		}

		DataColumnSpecCreator appendSpec = new DataColumnSpecCreator(
				m_appendColumnName, type);

		// Each thread compiles its own ChemJEP and MolContext on first use, because the factory
		// below is concurrent and every evaluation writes the row's molecule into the context. If
		// compiling fails, initialValue throws, no value is stored, and the next get on that
		// thread tries again.
		final ThreadLocal<ChemJEPLocal> chemJEPLocal = new ThreadLocal<ChemJEPLocal>() {

			@Override
			protected ChemJEPLocal initialValue() {

				try {

					Evaluator evaluator = new Evaluator();
					ChemJEP chemJEP = evaluator.compile(m_chemTerms,
							MolContext.class);
					MolContext molContext = new MolContext();
					return new ChemJEPLocal(chemJEP, molContext);

				} catch (ParseException e) {

					// This exception passes out of chemJEPLocal.get() inside getCell, where the
					// generic catch turns it into a warning and a missing cell for that row.
					throw new RuntimeException(e.getMessage());
				}
			}
		};

		// The true argument lets KNIME call getCell from several threads at once, which is why the
		// evaluator is held per thread.
		result.append(new SingleCellFactory(true, appendSpec.createSpec()) {

			@Override
			public DataCell getCell(DataRow row) {

				DataCell structureCell = row.getCell(index);

				// A missing structure gives a missing result without evaluating anything.
				if (structureCell.isMissing()) {
					return DataType.getMissingCell();
				}

				try {

					// Both gets return the same holder for the current thread.
					ChemJEP chemJEP = chemJEPLocal.get().getChemJEP();
					MolContext molContext = chemJEPLocal.get().getMolContext();
					Molecule mol = MoleculeFactory.create(structureCell, 0);
					// The context is reused across rows; setting the molecule replaces the
					// previous row's.
					molContext.setMolecule(mol);
					Object result = chemJEP.evaluate(molContext);

					// The branches mirror the DataType choice above, so every returned cell fits
					// the declared column type; any mismatch produces a warning and a missing
					// cell.
					if (m_appendColumnType.equals(TYPES.get(0))) {
						if (m_is_array_return) {
							// Array mode requires an array result; the dimension check comes next
							// and the element type is tested per branch.
							if (result.getClass().isArray()) {
								if (m_array_dim.equals("oneDArray")) {
									if (result instanceof int[]) {
										int[] results = (int[]) result;
										List<DataCell> cells = new ArrayList<DataCell>();
										for (int i = 0; i < results.length; i++) {
											cells.add(new IntCell(results[i]));
										}
										return CollectionCellFactory
												.createListCell(cells);
									} else if (result instanceof double[]) {
										// Doubles are rounded half-up into ints, with NaN elements
										// becoming missing. Example: 2.5 gives 3, -2.5 gives -3
										// and 2.4 gives 2. An infinite element makes the
										// BigDecimal constructor throw, which the outer catch
										// turns into a missing cell for the whole row.
										double[] results = (double[]) result;
										List<DataCell> cells = new ArrayList<DataCell>();
										for (int i = 0; i < results.length; i++) {
											if (Double.isNaN(results[i])) {
												cells.add(DataType
														.getMissingCell());
											} else {
												cells.add(new IntCell(
														new BigDecimal(
																results[i])
																.setScale(
																		0,
																		BigDecimal.ROUND_HALF_UP)
																.intValue()));
											}
										}
										return CollectionCellFactory
												.createListCell(cells);
									} else {
										LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to int[].");
										return DataType.getMissingCell();
									}
								} else {
									if (result instanceof int[][]) {
										// Each inner array becomes its own inner list, so rows of
										// different lengths are kept as they are.
										int[][] results = (int[][]) result;
										List<DataCell> cells = new ArrayList<DataCell>();
										for (int i = 0; i < results.length; i++) {
											List<DataCell> elements = new ArrayList<DataCell>();
											for (int j = 0; j < results[i].length; j++) {
												elements.add(new IntCell(
														results[i][j]));
											}
											cells.add(CollectionCellFactory
													.createListCell(elements));
										}
										return CollectionCellFactory
												.createListCell(cells);
									} else if (result instanceof double[][]) {
										double[][] results = (double[][]) result;
										List<DataCell> cells = new ArrayList<DataCell>();
										for (int i = 0; i < results.length; i++) {
											List<DataCell> elements = new ArrayList<DataCell>();
											for (int j = 0; j < results[i].length; j++) {
												if (Double
														.isNaN(results[i][j])) {
													elements.add(DataType
															.getMissingCell());
												} else {
													elements.add(new IntCell(
															new BigDecimal(
																	results[i][j])
																	.setScale(
																			0,
																			BigDecimal.ROUND_HALF_UP)
																	.intValue()));
												}
											}
											cells.add(CollectionCellFactory
													.createListCell(elements));
										}
										return CollectionCellFactory
												.createListCell(cells);
									} else {
										LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to int[][].");
										return DataType.getMissingCell();
									}
								}
							} else {
								LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to int[]/int[][].");
								return DataType.getMissingCell();
							}
						} else {
							// A scalar Integer is stored directly; a Double is rounded half-up the
							// same way as arrays. Example: 3.5 gives IntCell 4, and NaN gives a
							// missing cell.
							if (result instanceof Integer) {
								Integer i = (Integer) result;
								return new IntCell(i);
							} else if (result instanceof Double) {
								Double d = (Double) result;
								if (d.isNaN()) {
									return DataType.getMissingCell();
								} else {
									return new IntCell(new BigDecimal(d)
											.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
								}
							} else {
								LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to int.");
								return DataType.getMissingCell();
							}
						}
					} else if (m_appendColumnType.equals(TYPES.get(2))) {
							// Only double arrays are accepted here; an int[] result goes to the
							// warning branch.
							if (m_is_array_return) {
								if (result.getClass().isArray()) {
									if (m_array_dim.equals("oneDArray")) {
										if (result instanceof double[]) {
											double[] results = (double[]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												if (Double.isNaN(results[i])) {
													cells.add(DataType.getMissingCell());
												} else {
													cells.add(new DoubleCell(
														results[i]));
												}
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to double[].");
											return DataType.getMissingCell();
										}
									} else {
										if (result instanceof double[][]) {
											double[][] results = (double[][]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												List<DataCell> elements = 
														new ArrayList<DataCell>();
												for (int j = 0; j < results[i].length; j++) {
													if (Double.isNaN(results[i][j])) {
														elements.add(DataType.getMissingCell());
													} else {
														elements.add(
																new DoubleCell(results[i][j]));
													}
												}
												cells.add(CollectionCellFactory.createListCell(elements));
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to double[][].");
											return DataType.getMissingCell();
										}
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to double[]/double[][].");
									return DataType.getMissingCell();
								}
							} else {
								// Only a Double result is accepted; an Integer result logs a
								// warning and yields a missing cell.
								if (result instanceof Double) {
									Double d = (Double) result;
									if (d.isNaN()) {
										return DataType.getMissingCell();
									} else {
										return new DoubleCell(d);
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to double.");
									return DataType.getMissingCell();
								}
							}
						} else if (m_appendColumnType.equals(TYPES.get(3))) {
							if (m_is_array_return) {
								if (result.getClass().isArray()) {
									if (m_array_dim.equals("oneDArray")) {
										// Each boolean element maps onto the shared TRUE or FALSE
										// cell; nested arrays follow the same rule per element.
										if (result instanceof boolean[]) {
											boolean[] results = (boolean[]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												if (results[i]) {
													cells.add(BooleanCell.TRUE);
												} else {
													cells.add(BooleanCell.FALSE);
												}
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to boolean[].");
											return DataType.getMissingCell();
										}
										
									} else {
										if (result instanceof boolean[][]) {
											boolean[][] results = (boolean[][]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												List<DataCell> elements = new ArrayList<DataCell>();
												for (int j = 0; j < results[i].length; j++) {
													if (results[i][j]) {
														elements.add(BooleanCell.TRUE);
													} else {
														elements.add(BooleanCell.FALSE);
													}
												}
												cells.add(CollectionCellFactory.createListCell(elements));
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to boolean[][].");
											return DataType.getMissingCell();
										}
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to boolean[]/boolean[][].");
									return DataType.getMissingCell();
								}
							} else {
								// A Boolean result is used as is. Any other result is passed to
								// ChemJEP.getLogicalValue, and only the values 1 or 0 become TRUE
								// or FALSE; anything else is logged and left missing.
								if (result instanceof Boolean) {
									Boolean b = (Boolean) result;
									return BooleanCell.BooleanCellFactory.create(b);
								} else if (ChemJEP.getLogicalValue(result) == 1) {
									return BooleanCell.TRUE;
								} else if (ChemJEP.getLogicalValue(result) == 0) {
									return BooleanCell.FALSE;
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : undecided result.");
									return DataType.getMissingCell();
								}
							}
						} else if (m_appendColumnType.equals(TYPES.get(4))) {
							// Produced structures are converted to the cell type of this row's
							// input structure cell.
							if (m_is_array_return) {
								if (result.getClass().isArray()) {
									if (m_array_dim.equals("oneDArray")) {
										if (result instanceof Molecule[]) {
											Molecule[] results = (Molecule[]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												// A conversion failure affects only that element,
												// which becomes missing while the rest of the list
												// is kept; a LicenseException is rethrown so it is
												// not hidden as a missing element.
												try {
													cells.add(StructureCellFactory.create(
													results[i], 
													structureCell.getType()));
												} catch (IOException e) {
													LOGGER.warn("Row " + row.getKey().getString() 
															+ " : " + e.getMessage(), e);
													cells.add(DataType.getMissingCell());
												} catch (LicenseException e) {
													throw e;
												} catch (Exception e) {
													LOGGER.warn("Row " + row.getKey().getString() 
													+ " : " + e.getMessage(), e);
													cells.add(DataType.getMissingCell());
												}
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to Molecule[].");
											return DataType.getMissingCell();
										}
									} else {
										if (result instanceof Molecule[][]) {
											Molecule[][] results = (Molecule[][]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												List<DataCell> elements = new ArrayList<DataCell>();
												for (int j = 0; j < results[i].length; j++) {
													try {
														elements.add(StructureCellFactory.create(
														results[i][j], 
														structureCell.getType()));
													} catch (IOException e) {
														LOGGER.warn("Row " + row.getKey().getString() 
																+ " : " + e.getMessage(), e);
														elements.add(DataType.getMissingCell());
													} catch (LicenseException e) {
														throw e;
													} catch (Exception e) {
														LOGGER.warn("Row " + row.getKey().getString() 
														+ " : " + e.getMessage(), e);
														elements.add(DataType.getMissingCell());
													}
												}
												cells.add(CollectionCellFactory.createListCell(elements));
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to Molecule[][].");
											return DataType.getMissingCell();
										}
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to Molecule[]/Molecule[][].");
									return DataType.getMissingCell();
								}
							} else {
								// A single Molecule result follows the same conversion and error
								// rules as the array elements.
								if (result instanceof Molecule) {
									try {
										Molecule m = (Molecule) result;
										return StructureCellFactory.create(m, 
												structureCell.getType());
									} catch (IOException e) {
										LOGGER.warn("Row " + row.getKey().getString() 
												+ " : " + e.getMessage(), e);
										return DataType.getMissingCell();
									} catch (LicenseException e) {
										throw e;
									} catch (Exception e) {
										LOGGER.warn("Row " + row.getKey().getString() 
										+ " : " + e.getMessage(), e);
										return DataType.getMissingCell();
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to Molecule.");
									return DataType.getMissingCell();
								}
							}
						} else {
							if (m_is_array_return) {
								if (result.getClass().isArray()) {
									if (m_array_dim.equals("oneDArray")) {
										// String.valueOf turns a null element into the text "null"
										// instead of failing.
										if (result instanceof String[]) {
											String[] results = (String[]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												cells.add(new StringCell(String.valueOf(results[i])));
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to String[].");
											return DataType.getMissingCell();
										}
									} else {
										if (result instanceof String[][]) {
											String[][] results = (String[][]) result;
											List<DataCell> cells = new ArrayList<DataCell>();
											for (int i = 0; i < results.length; i++) {
												List<DataCell> elements = new ArrayList<DataCell>();
												for (int j = 0; j < results[i].length; j++) {
													elements.add(new StringCell(String.valueOf(results[i][j])));
												}
												cells.add(CollectionCellFactory.createListCell(elements));
											}
											return CollectionCellFactory.createListCell(cells);
										} else {
											LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to String[][].");
											return DataType.getMissingCell();
										}
									}
								} else {
									LOGGER.warn("Row " + row.getKey().getString() + " : could not convert to String[]/String[][].");
									return DataType.getMissingCell();
								}
							} else {
								// In scalar mode any result type is accepted through toString; a
								// null result throws, and the generic catch makes the cell
								// missing.
								return new StringCell(result.toString());
							}
						}
					} catch (MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() 
						+ " : " + e.getMessage(), e);
						return DataType.getMissingCell();
					} catch (ParseException e) {
						LOGGER.warn("Row " + row.getKey().getString() 
						+ " : " + e.getMessage(), e);
						return DataType.getMissingCell();
					} catch (LicenseException e) {
						throw e;
					} catch (Exception e) {
						LOGGER.warn("Row " + row.getKey().getString() 
						+ " : " + e.getMessage(), e);
						return DataType.getMissingCell();
					}
				}
		});

		return result;
	}

	/**
	 * Streaming reuses the same rearranger as execute, so both paths produce identical cells.
	 */
	@Override
	public StreamableFunction createStreamableOperator(
			PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		DataTableSpec in = (DataTableSpec) inSpecs[0];
		return createColumnRearranger(in).createStreamableFunction();
	}

	/**
	 * These keys must match the ones read in loadValidatedSettingsFrom and validateSettings.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("chemTerms", m_chemTerms);
		settings.addString("appendColumnName", m_appendColumnName);
		settings.addString("appendColumnType", m_appendColumnType);
		settings.addBoolean("is_array_return", m_is_array_return);
		settings.addString("array_dim", m_array_dim);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * The expression, column name and column type are required keys. The array flag and dimension
	 * have defaults, so settings without them load as non-array and one-dimensional.
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_chemTerms = settings.getString("chemTerms");
		m_appendColumnName = settings.getString("appendColumnName");
		m_appendColumnType = settings.getString("appendColumnType");
		m_is_array_return = settings.getBoolean("is_array_return", false);
		m_array_dim = settings.getString("array_dim", "oneDArray");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * Compiles the expression once so that syntax errors are reported when settings are applied,
	 * not row by row. A null expression skips both the empty check and compilation.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		String chemTerms = settings.getString("chemTerms");
		String appendColumnName = settings.getString("appendColumnName");

		if (chemTerms != null) {
			if (chemTerms.length() == 0) {
				throw new InvalidSettingsException(
						"Chemical terms expression is invalid.");
			}
			try {
				Evaluator evaluator = new Evaluator();
				evaluator.compile(chemTerms, MolContext.class);
			} catch (ParseException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}

		if (appendColumnName != null && appendColumnName.length() == 0) {
			throw new InvalidSettingsException(
					"Append column name is invalid.");
		}

		// The returned values are discarded; these reads only make an absent key throw before
		// loading.
		settings.getString("appendColumnType");

		settings.getBoolean("is_array_return", false);

		settings.getString("array_dim", "oneDArray");

		m_column.validateSettings(settings);
	}

	/**
	 * No internal state to load; all configuration lives in the settings.
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// No internal state to load.
	}

	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// No internal state to save.
	}

	/**
	 * Pairs a compiled expression with the context it evaluates against, one pair per thread, so
	 * concurrent rows never share a context.
	 */
	private static final class ChemJEPLocal {

		private final ChemJEP m_chemJEP;

		private final MolContext m_molContext;

		private ChemJEPLocal(ChemJEP chemJEP, MolContext molContext) {
			// Both parts are required; a null in either throws at construction.
			if (null == chemJEP || null == molContext) {
				throw new NullPointerException("ChemJEP is null");
			}
			m_chemJEP = chemJEP;
			m_molContext = molContext;
		}

		private ChemJEP getChemJEP() {
			return m_chemJEP;
		}

		private MolContext getMolContext() {
			return m_molContext;
		}
	}
}
