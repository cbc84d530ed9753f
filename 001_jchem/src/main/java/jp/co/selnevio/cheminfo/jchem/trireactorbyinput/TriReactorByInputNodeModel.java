/*
 * Applies one reaction, picked by row position from the reaction table on input port 0, to
 * reactant molecules taken from the tables on ports 1 to 3. Reaction results go to output port 0,
 * and reactant triples that gave no result go to output port 1. execute finds the reaction row and
 * sets up a chemaxon Reactor from the stored settings. It then hands over to executeSeqReact,
 * which pairs reactant rows by position, or executeCombReact, which tries every combination.
 * createOutSpec builds both output layouts, and the row-building loops must follow the same column
 * selection. Six hilite translators, three per output port, map each reactant row to the output
 * rows it fed; execute rebuilds their mappings, reset clears them, and saveInternals and
 * loadInternals persist them.
 */
package jp.co.selnevio.cheminfo.jchem.trireactorbyinput;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MolExportException;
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
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;

/**
 *
 * This is the model implementation of TriReactor.
 * The Triple Reactor will do the conversion from reactant to product. It accepts a reaction table and three reactant molecule tables as the input. The output is the molecule after reactor. 
 *  
 */
final class TriReactorByInputNodeModel extends NodeModel {
	
	/** the logger instance. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(TriReactorByInputNodeModel.class);

	/** the settings key which is used to retrieve and 
        store the settings (from the dialog or from a settings file)    
       (package visibility to be usable from the dialog). */
	
	
	/**The configuration key for the reaction structure column name. */
    static final String CFGKEY_REACTION_COL = "reaction_structure_column";

    
    /** The configuration key for the first reactant structure column name. */
    static final String CFGKEY_COL_1 = "structure_column_1";

    /** The configuration key for the second reactant structure column name. */
    static final String CFGKEY_COL_2 = "structure_column_2";

    /** The configuration key for the third reactant structure column name. */
    static final String CFGKEY_COL_3 = "structure_column_3";

    /** Input port indices. */
    static final int IN_PORT_0 = 0;
    
    /**
     * Ports 1, 2 and 3 carry the first, second and third reactant tables, read through m_column1
     * to m_column3; port 0 carries the reaction table, read through m_reactionColumn.
     */
    static final int IN_PORT_1 = 1;

    static final int IN_PORT_2 = 2;
    
    static final int IN_PORT_3 = 3;
    
    /** Output port indices. */
    static final int OUT_PORT_0 = 0;

    /**
     * Output port 0 holds one row per product set returned by the reactor; output port 1 holds one
     * row per reactant triple for which the reactor returned nothing on its first call.
     */
    static final int OUT_PORT_1 = 1;
 
   /** Create model for the Input Reaction Column Name.
     * 
     * @return Model.
     */
    static final SettingsModelString createReactionStructureColumnModel() {
        // The empty default means no column has been chosen yet; configure then fills in a
        // structure column from the reaction table spec.
        return new SettingsModelString(CFGKEY_REACTION_COL, "");
    }
  
   /** Create model for the Input 1st Reactant Column Name.
     * 
     * @return Model.
     */
    static final SettingsModelString createStructureColumn1Model() {
        // An empty value makes configure pick a structure column from the port 1 table; the second
        // and third models work the same way on ports 2 and 3.
        return new SettingsModelString(CFGKEY_COL_1, "");
    }

   /** Create model for the Input 2nd Reactant Column Name.
     * 
     * @return Model.
     */
    static final SettingsModelString createStructureColumn2Model() {
        return new SettingsModelString(CFGKEY_COL_2, "");
    }

   /** Create model for the Input 3rd Reactant Column Name.
     * 
     * @return Model.
     */
    static final SettingsModelString createStructureColumn3Model() {
        return new SettingsModelString(CFGKEY_COL_3, "");
    }
    
    /** 
     * The combinatorial types.
     */
    static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();

	static {
		
		// Keys are the labels stored under the combType setting. execute looks the stored label up
		// here and runs positional pairing only when the value is "seq"; otherwise it runs the
		// full cross product.
		COMB_TYPES.put("Sequential", "seq");
		COMB_TYPES.put("Combinatorial", "comb");

	};
	
    /** 
     * The output types.
     */
    static final Map<String, Integer> OUTPUT_TYPES 
    	= new LinkedHashMap<String, Integer>();

	static {
		// Values are passed unchanged to Reactor.setResultType. The label "Product" also makes
		// createOutSpec add one column per product and adds the "/n" product suffix to synthesis
		// codes; any other label yields a single "Reaction" column.
		OUTPUT_TYPES.put("Product", 0);
		OUTPUT_TYPES.put("Reaction", 1);
		OUTPUT_TYPES.put("Fused reaction", 4);
	};

    /** 
     * The output mapping types.
     */
    static final Map<String, Integer> MAPPING_STYLES 
    	= new LinkedHashMap<String, Integer>();

	static {
		// Values reach Reactor.setOutputReactionMappingStyle only when the output type label is
		// "Reaction"; for the other output types the mapping style is not used.
		MAPPING_STYLES.put("none", 0);
		MAPPING_STYLES.put("Changing", 1);
		MAPPING_STYLES.put("Complete", 2);
		MAPPING_STYLES.put("Matching", 3);
	};

	/**
	 * Base name for synthesis code columns; in Product output the product number is appended, e.g.
	 * "Synthesis Code1", "Synthesis Code2".
	 */
	static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";
			   
    // the settings values.
    
	private int m_reactions = -1;

	/**
	 * Non-empty text is stored as the REACTIVITY property of the reaction molecule before it goes
	 * to the reactor; null or empty leaves the property untouched. The selectivity, tolerance and
	 * exclude strings below are handled the same way under their own property names.
	 */
	private String m_reactivity = null;

	private String m_selectivity = null;

	private String m_tolerance = null;
	
	private String m_exclude = null;

	/**
	 * When true the reactor runs the reaction backwards. execute then demands three products
	 * instead of three reactants, and createOutSpec counts the reaction's reactants as output
	 * columns.
	 */
	private boolean m_reverse = false;

	/**
	 * When true every column of the first reactant table is copied to both outputs; when false
	 * only its structure column is. createOutSpec and the row-building loops apply the same rule,
	 * so they must be changed together.
	 */
	private boolean m_keepProperties1 = false;

	private boolean m_keepProperties2 = false;
	
	private boolean m_keepProperties3 = false;
	
	/**
	 * Label looked up in COMB_TYPES by execute, so it must be one of that map's keys.
	 */
	private String m_combType = "Sequential";

	/**
	 * Label looked up in OUTPUT_TYPES; it also decides between per-product columns and a single
	 * reaction column.
	 */
	private String m_outputType = "Product";

	/**
	 * Label looked up in MAPPING_STYLES, read only when the output type is "Reaction".
	 */
	private String m_mappingStyle = "none";

	private boolean m_reactionCenterMark = false;

	/**
	 * Passed to Reactor.setRatio. validateSettings accepts only the forms 1:N:N, N:1:N or N:N:1,
	 * with equal non-negative N.
	 */
	private int[] m_ratio = {1, 1, 1};

	private boolean m_showUnsuccessfulReactions = false;
	
	private boolean m_single = false;
	
	/**
	 * Together with the two flags below, this is folded into the bit mask passed to
	 * setIgnoreRules: 1 for reactivity, 2 for selectivity, 4 for tolerance.
	 */
	private boolean m_ignoreReactivity = false;

	private boolean m_ignoreSelectivity = false;

	private boolean m_ignoreTolerance = false;
	
	/**
	 * Turns on the lookup of the four properties columns and adds a string column after each
	 * product, or after the reaction, holding a code built from the reaction schema and the three
	 * reactants.
	 */
	private boolean m_synthesisCode = false;
	
	/**
	 * Column of the reaction table whose cell text becomes the schema prefix of every synthesis
	 * code; a missing cell gives an empty prefix.
	 */
	private String m_reactionPropertiesColumn = null;

	/**
	 * Column of the first reactant table whose cell text identifies that reactant inside synthesis
	 * codes; the next two fields do the same for the second and third tables.
	 */
	private String m_reactant1PropertiesColumn = null;
	
	private String m_reactant2PropertiesColumn = null;
	
	private String m_reactant3PropertiesColumn = null;
	
	/**
	 * Loaded with the default when the key is absent; validateSettings rejects an empty name while
	 * synthesis codes are on.
	 */
	private String m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;
    /**
     * The model for the selected reaction_structure_column
     */
    private final SettingsModelString m_reactionColumn =
        createReactionStructureColumnModel();

    /**
     * The model for the selected 1st reactant_structure_column
     */
    private final SettingsModelString m_column1 =
        createStructureColumn1Model();

    /**
     * The model for the selected 2nd reactant_structure_column
     */
    private final SettingsModelString m_column2 =
        createStructureColumn2Model();
    
    /**
     * The model for the selected 3rd reactant_structure_column
     */
    private final SettingsModelString m_column3 =
        createStructureColumn3Model();

    /** Output ports' hilite handlers. */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();
    /**
     * Handler behind output port 1, the target of translators 3 to 5; the handler above serves
     * output port 0 and translators 0 to 2.
     */
    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();
    
    /**
     * Translators 0, 1 and 2 map rows of input ports 1, 2 and 3 to rows of output port 0;
     * translators 3, 4 and 5 do the same for output port 1. setInHiLiteHandler may replace these
     * objects, so the fields are not final.
     */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans2 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans3 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans4 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans5 = new HiLiteTranslator();

    /** File name used to store the hilite mapping. */
    private static final String FILE_NAME = "trireactorHiLiteInternals.xml";

    /**
     * Root key of the internals file. The six numbered keys below name one sub-config per
     * translator, in the same order as m_hiLiteTrans0 to m_hiLiteTrans5.
     */
    private static final String CFGKEY_HILITE = "trireactorHiLite";
    private static final String CFGKEY_HILITE_0 = "trireactorHiLite0";
    private static final String CFGKEY_HILITE_1 = "trireactorHiLite1";
    private static final String CFGKEY_HILITE_2 = "trireactorHiLite2";
    private static final String CFGKEY_HILITE_3 = "trireactorHiLite3";
    private static final String CFGKEY_HILITE_4 = "trireactorHiLite4";
    private static final String CFGKEY_HILITE_5 = "trireactorHiLite5";
    
    /**
     * Constructor for the node model.
     */
    TriReactorByInputNodeModel() {
        // NrInPorts and NrOutPorts
        super(4, 2);
    }

    /**
     * Runs in three stages. A first scan of the reaction table checks that the selected row holds
     * a reaction with exactly three reactants, or three products when reversed. Both output specs
     * are then built. A second scan fetches the reaction again, with its schema, before the
     * reactor is set up and the chosen pairing mode fills both containers. The hilite maps filled
     * along the way become the translators' mappers only after both containers are closed.
     */
    @Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// get input table spec.
    	
    	final BufferedDataTable dataTable0 = inData[0];
		final DataTableSpec inSpec0 = dataTable0.getDataTableSpec();
		
		final BufferedDataTable dataTable1 = inData[1];
		final DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
		
		final BufferedDataTable dataTable2 = inData[2];
		final DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
		
		final BufferedDataTable dataTable3 = inData[3];
		final DataTableSpec inSpec3 = dataTable3.getDataTableSpec();
		
		// validate reaction
		if (m_reactions < 0) {

			// m_reactions is a zero-based row position in the reaction table, and -1 is its unset
			// value; e.g. 2 selects the third row.
			throw new InvalidSettingsException("Please set a reaction.");
		}
		// validate reaction
		try {

			// Any exception in this block, including the InvalidSettingsException thrown inside
			// it, is rethrown as an InvalidSettingsException that keeps only its message.
			int index = StructureColumnUtil.findStructureColumnIndex(inSpec0,
					m_reactionColumn.getStringValue());

			int reactionsCount = 0;

			RxnMolecule rxmol = null;

			// Every row up to the selected one is turned into a molecule. A row with a missing
			// reaction cell still counts toward the position, with an empty Molecule in its place.
			for (DataRow row : dataTable0) {
				DataCell cell = row.getCell(index);
				Molecule mol = null;

				if (!cell.isMissing()) {
					try {

						mol = MoleculeFactory.create(cell, 2);

					} catch (MolFormatException e) {
				
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ e.getMessage(), e);

						// A parse failure is logged and replaced by an empty molecule, so the scan
						// continues and the row position still advances.
						mol = new Molecule();
					}
				} else {
					mol = new Molecule();
				}

				// Every other non-missing cell of the row becomes a molecule property named after
				// its column. Structure cells are stored as the first string from
				// MFileFormatUtil.convertToSmilingFormat, and other cells as their toString text.
				// A conversion failure only drops that one property.
				for (DataColumnSpec cspec : inSpec0) {
					String fieldName = cspec.getName();
					int fieldIndex = inSpec0.findColumnIndex(fieldName);
					if (index != fieldIndex) {
						cell = row.getCell(fieldIndex);

						if (!cell.isMissing()) {
							// structure column?
							if (StructureColumnUtil.isStructureType(cell
									.getType())) {
								try {
									mol.setProperty(fieldName, MFileFormatUtil
											.convertToSmilingFormat(MoleculeFactory
													.create(cell, 0))[0]);
								} catch (MolFormatException e) {
						
									LOGGER.warn(
											"Row " + row.getKey().getString()
													+ " : " + e.getMessage(), e);
								} catch (MolExportException e) {
						
									LOGGER.warn(
											"Row " + row.getKey().getString()
													+ " : " + e.getMessage(), e);
								}
							} else {
								mol.setProperty(fieldName, cell.toString());
							}
						}
					}
				}
				// reaction?
				if (m_reactions == reactionsCount) {
					// Stopping here means rows after the selected one are never read. If the table
					// has fewer than m_reactions + 1 rows, for example 3 rows with m_reactions at
					// 5, rxmol stays null and the check below fails.
					rxmol = RxnMolecule.getReaction(mol);
					break;
				}

				reactionsCount++;
			}

			if (rxmol == null) {

				throw new InvalidSettingsException("No reaction specified.");
			}

			// reactant count
			final int reactantCount = (m_reverse) ? rxmol.getProductCount()
					: rxmol.getReactantCount();

			// With reverse off, a two-reactant reaction is rejected here: A + B -> C fails because
			// getReactantCount returns 2.
			if (reactantCount != 3) {
				throw new InvalidSettingsException(
						"Number of reactant count from reaction does not match.");
			}

		} catch (Exception e) {
			throw new InvalidSettingsException(e.getMessage());
		}

		// find molecule columns index.
		final int[] indexes = {
				StructureColumnUtil.findStructureColumnIndex(inSpec1,
						m_column1.getStringValue()),
				StructureColumnUtil.findStructureColumnIndex(inSpec2,
						m_column2.getStringValue()),
				StructureColumnUtil.findStructureColumnIndex(inSpec3,
						m_column3.getStringValue()) };

		// Filled only when synthesis codes are on. findPropertiesColumnIndex throws for a null or
		// absent name, so each stored index is zero or more. Otherwise the array stays {0, 0, 0}
		// and is not read, because the react methods guard their synthesis branches with the same
		// flag.
		final int[] propertiesIndexes = new int[3];
		if (m_synthesisCode) {
			propertiesIndexes[0] = findPropertiesColumnIndex(inSpec1,
					m_reactant1PropertiesColumn);
			propertiesIndexes[1] = findPropertiesColumnIndex(inSpec2,
					m_reactant2PropertiesColumn);
			propertiesIndexes[2] = findPropertiesColumnIndex(inSpec3,
					m_reactant3PropertiesColumn);
		}

		// prepare output table spec.
		final DataTableSpec outSpec1 = createOutSpec(dataTable0, inSpec1,
				inSpec2, inSpec3, true);

		// Container for port 0: the kept reactant columns followed by the product or reaction
		// columns.
		final BufferedDataContainer container1 = exec
				.createDataContainer(outSpec1);

		// With isReacted false the spec holds only the kept reactant columns, matching the rows
		// that executeSeqReact and executeCombReact add for triples without any product.
		final DataTableSpec outSpec2 = createOutSpec(dataTable0, inSpec1,
				inSpec2, inSpec3, false);
		
		final BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

		try {

				// The reaction row is looked up again by position; this pass also reads the schema
				// prefix used in synthesis codes.
				int index = StructureColumnUtil.findStructureColumnIndex(
						inSpec0, m_reactionColumn.getStringValue());

				int reactionsCount = 0;
				RxnMolecule rxmol = null;
				String schema = null;
				for (DataRow row : dataTable0) {
					DataCell cell = row.getCell(index);
					Molecule mol = null;

					if (!cell.isMissing()) {
						try {

							mol = MoleculeFactory.create(cell, 2);

						} catch (MolFormatException e) {
				
							LOGGER.warn(
									"Row " + row.getKey().getString() + " : "
											+ e.getMessage(), e);

							mol = new Molecule();
						}
					} else {
						mol = new Molecule();
					}

					for (DataColumnSpec cspec : inSpec0) {
						String fieldName = cspec.getName();
						int fieldIndex = inSpec0.findColumnIndex(fieldName);
						if (index != fieldIndex) {
							cell = row.getCell(fieldIndex);

							if (!cell.isMissing()) {
								// structure column?
								if (StructureColumnUtil.isStructureType(cell
										.getType())) {
									try {
										mol.setProperty(fieldName, MFileFormatUtil
												.convertToSmilingFormat(MoleculeFactory
														.create(cell, 0))[0]);
									} catch (MolFormatException e) {
							
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : " + e.getMessage(),
												e);
									} catch (MolExportException e) {
							
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : " + e.getMessage(),
												e);
									}
								} else {
									mol.setProperty(fieldName, cell.toString());
								}
							}
						}
					}
					
					// Rows before the selected one are skipped after their properties are built.
					// The selected row always ends the loop, either inside the synthesis branch or
					// at the final break.
					if (m_reactions != reactionsCount) {
						reactionsCount++;
						continue;
					}

					rxmol = RxnMolecule.getReaction(mol);
					
					if (m_synthesisCode) {
						
						// findPropertiesColumnIndex throws rather than return a negative index, so
						// here the schema is taken from the properties cell; the row-key branch
						// handles a negative index.
						int schemaIndex = findPropertiesColumnIndex(inSpec0, m_reactionPropertiesColumn);
						
						if (schemaIndex < 0) {
							schema = row.getKey().getString();
							break;
						}

						DataCell schemaCell = row.getCell(schemaIndex);

						if (!schemaCell.isMissing()) {
							schema = schemaCell.toString();
							break;
						}
						
						// A missing schema cell leaves an empty prefix, so codes look like "(A, B,
						// C):1/1".
						schema = "";
					}
					break;
				}

				if (rxmol == null) {

					throw new InvalidSettingsException("No reaction specified.");
				}

			// The reactor is configured once and reused for every reactant triple; only
			// setReactants changes from one triple to the next.
			final Reactor reactor = new Reactor();

			reactor.setReverse(m_reverse);

			reactor.setResultType(OUTPUT_TYPES.get(m_outputType));

			// Mapping style and reaction-center marking are set only for the "Reaction" label; for
			// "Fused reaction" and "Product" they are not set here.
			if (m_outputType.equals("Reaction")) {
				reactor.setOutputReactionMappingStyle(MAPPING_STYLES
						.get(m_mappingStyle));
				reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
			}

			reactor.setRatio(m_ratio);
			reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
			reactor.setSingle(m_single);
			
			// bit flags of the rules to ignore
			int norules = 0;
			// The flags add up: ignoring reactivity and tolerance gives 1 | 4 = 5, and ignoring
			// all three gives 7.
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

			// Each rule string is written onto the reaction molecule only when non-empty, and
			// before setReaction hands the molecule to the reactor.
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
			
			// Maps 0 to 2 link rows of input ports 1 to 3 to product rows on output port 0; maps 3
			// to 5 link them to unreacted rows on output port 1. LinkedHashMap and LinkedHashSet
			// keep entries in the order the rows were produced.
			Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
			Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
			Map<RowKey, Set<RowKey>> transMap2 = new LinkedHashMap<RowKey, Set<RowKey>>();
			
			Map<RowKey, Set<RowKey>> transMap3 = new LinkedHashMap<RowKey, Set<RowKey>>();
			Map<RowKey, Set<RowKey>> transMap4 = new LinkedHashMap<RowKey, Set<RowKey>>();
			Map<RowKey, Set<RowKey>> transMap5 = new LinkedHashMap<RowKey, Set<RowKey>>();
	
			// Counts the non-missing reactant structures per table; these counts serve only as the
			// denominator of the progress fraction.
			final int[] rowCounts = new int[indexes.length];
			
			for (int i = 0; i < indexes.length; i++) {

				for (DataRow row : inData[i+1]) {
					DataCell cell = row.getCell(indexes[i]);

					if (!cell.isMissing()) {
						rowCounts[i]++;
					}
				}
			}

			if (COMB_TYPES.get(m_combType).equals("seq")) {

				// Positional pairing can try at most as many triples as the smallest count, so
				// counts 5, 8 and 3 give 3.
				int rowCount = rowCounts[0];

				for (int i = 1; i < rowCounts.length; i++) {
					rowCount = Math.min(rowCount, rowCounts[i]);
				}
				
				executeSeqReact(inData, exec, container1, container2, reactor,
						rowCount, indexes, schema, propertiesIndexes, transMap0,
						transMap1, transMap2, transMap3, transMap4, transMap5);
				
			} else {
				
				// Every combination is tried, so the denominator is the product of the counts: 5,
				// 8 and 3 give 120 triples.
				int rowCount = rowCounts[0];

				for (int i = 1; i < rowCounts.length; i++) {
					rowCount *= rowCounts[i];
				}

				executeCombReact(inData, exec, container1, container2, reactor,
						rowCount, indexes, schema, propertiesIndexes, transMap0,
						transMap1, transMap2, transMap3, transMap4, transMap5);
			}

			// once we are done, we close the container and return its table
			container1.close();
			// Both containers must be closed before getTable is called on them.
			container2.close();

			// Mappers are installed only after all rows exist. If execute fails earlier, the
			// translators keep whatever mappers they had.
			m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
			m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
			m_hiLiteTrans2.setMapper(new DefaultHiLiteMapper(transMap2));
			
			m_hiLiteTrans3.setMapper(new DefaultHiLiteMapper(transMap3));
			m_hiLiteTrans4.setMapper(new DefaultHiLiteMapper(transMap4));
			m_hiLiteTrans5.setMapper(new DefaultHiLiteMapper(transMap5));
			
			return new BufferedDataTable[] { container1.getTable(), container2.getTable() };

		} catch (ReactionException e) {

			// Reaction, structure-format and I/O failures that escape the per-triple handlers are
			// reported as settings errors, keeping only the message. Other exceptions, such as
			// cancellation, pass through unchanged.
			throw new InvalidSettingsException(e.getMessage());

		} catch (MolFormatException e) {

			throw new InvalidSettingsException(e.getMessage());

		} catch (IOException e) {

			throw new InvalidSettingsException(e.getMessage());
		}
	}

    /**
     * Clears the mapping of all six translators, so hiliting no longer links input rows to output
     * rows of a discarded run. The translators and their handler links stay in place.
     */
    @Override
	protected void reset() {
		if (m_hiLiteTrans0 != null) {

			m_hiLiteTrans0.setMapper(null);
		}
		
		if (m_hiLiteTrans1 != null) {

			m_hiLiteTrans1.setMapper(null);
		}
		
		if (m_hiLiteTrans2 != null) {

			m_hiLiteTrans2.setMapper(null);
		}
		
		if (m_hiLiteTrans3 != null) {

			m_hiLiteTrans3.setMapper(null);
		}
		
		if (m_hiLiteTrans4 != null) {

			m_hiLiteTrans4.setMapper(null);
		}
		
		if (m_hiLiteTrans5 != null) {

			m_hiLiteTrans5.setMapper(null);
		}
	}

    
    /**
	 * {@inheritDoc}
	 */
    @Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		
		// The license is validated for the "Reactor Category" before any column or reaction
		// setting is examined.
		final LicenseManager license = LicenseManager.getInstance();
		license.validate("Reactor Category");
		
		// auto guess reaction molecule column name
		if (m_reactionColumn.getStringValue().length() == 0) {

			// The loop keeps overwriting the name, so the last structure column wins. From the
			// second match on, a warning names the column chosen at that moment. For example,
			// structure columns A and then C give C, with a warning naming C.
			boolean isAmbiguous = false;

			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_reactionColumn.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed reaction structure column name '"
								+ m_reactionColumn.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		
		// look for reaction molecule column index.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_reactionColumn.getStringValue());
		
		// validate reaction
		if (m_reactions < 0) {

			// configure checks only that a row position is set. The reaction row itself is checked
			// in execute, where the table rows can be read.
			throw new InvalidSettingsException("Please set a reaction.");
		}
		
		// auto guess 1st molecule column name
		if (m_column1.getStringValue().length() == 0) {

			boolean isAmbiguous = false;

			for (DataColumnSpec columnSpec : inSpecs[1]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column1.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column1.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}

		// auto guess 2nd molecule column name
		if (m_column2.getStringValue().length() == 0) {

			boolean isAmbiguous = false;

			for (DataColumnSpec columnSpec : inSpecs[2]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column2.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column2.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		
		// auto guess 3rd molecule column name
		if (m_column3.getStringValue().length() == 0) {

			boolean isAmbiguous = false;

			for (DataColumnSpec columnSpec : inSpecs[3]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column3.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column3.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}

		// look for 1st molecule column index.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_column1.getStringValue());

		// look for 2nd molecule column index.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[2], m_column2.getStringValue());

		// look for 3rd molecule column index.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[3], m_column3.getStringValue());

		// The four properties columns are checked only when synthesis codes are on; a null or
		// absent name fails configuration through findPropertiesColumnIndex. The output specs stay
		// unknown here because the number of product columns depends on the reaction row read in
		// execute.
		if (m_synthesisCode) {

			findPropertiesColumnIndex(inSpecs[0], m_reactionPropertiesColumn);
			findPropertiesColumnIndex(inSpecs[1], m_reactant1PropertiesColumn);
			findPropertiesColumnIndex(inSpecs[2], m_reactant2PropertiesColumn);
			findPropertiesColumnIndex(inSpecs[3], m_reactant3PropertiesColumn);

		}

		// output specs are not known before execution.
		return new DataTableSpec[2];
	}
    
    /**
     * Resolves a configured column name to its index in spec. It fails with "Not configured yet"
     * for a null name and with a message naming the column when the spec lacks it, so any value it
     * returns is zero or more.
     */
    private int findPropertiesColumnIndex(final DataTableSpec spec,
			final String column) throws InvalidSettingsException {

		if (column == null) {
			throw new InvalidSettingsException("Not configured yet");
		}
		final int columnIndex = spec.findColumnIndex(column);
		if (columnIndex < 0) {
			throw new InvalidSettingsException(
					"No such column in input table: " + column);
		}

		return columnIndex;
	}

    /**
     * Builds an output spec from the kept reactant columns, adding the result columns when
     * isReacted is true. spec0, spec1 and spec2 receive the specs of input ports 1, 2 and 3. The
     * reaction table is scanned again only to learn how many product columns the selected reaction
     * needs.
     */
    private DataTableSpec createOutSpec(final BufferedDataTable data, final DataTableSpec spec0,
			final DataTableSpec spec1, final DataTableSpec spec2, final boolean isReacted) throws InvalidSettingsException {

    	final DataTableSpec inSpec = data.getDataTableSpec();
    	
    	// This scan follows the same steps as the one in execute, so the same row position yields
    	// the same reaction, and the spec fits the rows execute produces.
    	int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_reactionColumn.getStringValue());

		int reactionsCount = 0;
		RxnMolecule rxmol = null;
		
		for (DataRow row : data) {
			DataCell cell = row.getCell(index);
			Molecule mol = null;

			if (!cell.isMissing()) {
				try {

					mol = MoleculeFactory.create(cell, 2);

				} catch (MolFormatException e) {

					LOGGER.warn(
							"Row " + row.getKey().getString() + " : "
									+ e.getMessage(), e);

					mol = new Molecule();
				}
			} else {
				mol = new Molecule();
			}

			for (DataColumnSpec cspec : inSpec) {
				String fieldName = cspec.getName();
				int fieldIndex = inSpec.findColumnIndex(fieldName);
				if (index != fieldIndex) {
					cell = row.getCell(fieldIndex);

					if (!cell.isMissing()) {
						// structure column?
						if (StructureColumnUtil.isStructureType(cell
								.getType())) {
							try {
								mol.setProperty(fieldName, MFileFormatUtil
										.convertToSmilingFormat(MoleculeFactory
												.create(cell, 0))[0]);
							} catch (MolFormatException e) {
					
								LOGGER.warn(
										"Row "
												+ row.getKey()
														.getString()
												+ " : " + e.getMessage(),
										e);
							} catch (MolExportException e) {
					
								LOGGER.warn(
										"Row "
												+ row.getKey()
														.getString()
												+ " : " + e.getMessage(),
										e);
							}
						} else {
							mol.setProperty(fieldName, cell.toString());
						}
					}
				}
			}

			if (m_reactions == reactionsCount) {
				rxmol = RxnMolecule.getReaction(mol);
				break;
			}
			
			reactionsCount++;
		}

		if (rxmol == null) {

			throw new InvalidSettingsException("No reaction specified.");
		}
    	
    	// columnNames collects the reactant column names so far, so each new name is made unique
    	// against them: two tables that both have a "Structure" column give "Structure" and
    	// "Structure (#1)".
    	final List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
		final List<String> columnNames = new ArrayList<String>();
		final List<DataType> columnTypes = new ArrayList<DataType>();

		// input table1.
		for (DataColumnSpec cspec : spec0) {

			String fieldName = cspec.getName();

			// This selection must match the cell loops in executeSeqReact and executeCombReact,
			// which copy every cell or only the structure cell by the same flag; otherwise row
			// widths would not fit the spec.
			if (m_keepProperties1) {
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			} else if (fieldName.equals(m_column1.getStringValue())) {
				// keep molecule only.
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			}// else ignore.
		}

		assert columnNames.size() == columnTypes.size();

		// input table2.
		for (DataColumnSpec cspec : spec1) {

			String fieldName = cspec.getName();

			if (m_keepProperties2) {
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			} else if (fieldName.equals(m_column2.getStringValue())) {
				// keep molecule only.
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			}// else ignore.
		}

		assert columnNames.size() == columnTypes.size();
		
		// input table3.
		for (DataColumnSpec cspec : spec2) {

			String fieldName = cspec.getName();

			if (m_keepProperties3) {
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			} else if (fieldName.equals(m_column3.getStringValue())) {
				// keep molecule only.
				columnNames.add(getUniqueColumnName(columnNames, fieldName));
				columnTypes.add(cspec.getType());
			}// else ignore.
		}

		assert columnNames.size() == columnTypes.size();

		for (int i = 0; i < columnNames.size(); i++) {

			outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i),
					columnTypes.get(i)).createSpec());
		}

		// Result columns follow the kept reactant columns. The product count comes from the
		// reaction's product side, or its reactant side when reversed. Two products with synthesis
		// codes give Product molecule1, Synthesis Code1, Product molecule2, Synthesis Code2.
		if (isReacted) {
			if (m_outputType.equals("Product")) {

				final int productCount = (m_reverse) ? rxmol.getReactantCount()
						: rxmol.getProductCount();

				for (int i = 0; i < productCount; i++) {
					final int count = i + 1;
					final String columnName = "Product molecule" + (count);
					
					// Result names are checked against the reactant names only; they are not added
					// to columnNames, and each one differs from the others by its number.
					outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
							columnNames, columnName), MrvAdapterCell.RAW_TYPE).createSpec());
					
					if (m_synthesisCode) {

						final String columnName1 = m_synthesisCodeColumnName
								+ count;

						outColSpecs.add(new DataColumnSpecCreator(
								getUniqueColumnName(columnNames, columnName1),
								StringCell.TYPE).createSpec());
					}
				}

			} else {

				// Any label other than "Product" yields one structure column named "Reaction",
				// plus one synthesis code column that uses the base name without a number.
				final String columnName = "Reaction";

				outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
						columnNames, columnName), MrvAdapterCell.RAW_TYPE).createSpec());

				if (m_synthesisCode) {

					final String columnName1 = m_synthesisCodeColumnName;

					outColSpecs.add(new DataColumnSpecCreator(
							getUniqueColumnName(columnNames, columnName1),
							StringCell.TYPE).createSpec());
				}
			}
		}

		return new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
	}

    /**
     * Returns columnName unchanged if it is unused; otherwise it appends " (#n)" with the lowest
     * free n from 1 upward. With "Mol" and "Mol (#1)" taken, it returns "Mol (#2)". A null name
     * throws NullPointerException.
     */
    private String getUniqueColumnName(final List<String> columnNames, final String columnName) {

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
     * Pairs the i-th row of each reactant table and reacts each triple, stopping at the end of the
     * shortest table. counters[0] numbers product rows on output port 0, counters[1] numbers
     * unreacted rows on output port 1, and counters[2] counts triples tried for the progress
     * fraction. A triple with any missing structure cell produces no output at all.
     */
    private void executeSeqReact(final BufferedDataTable[] inData,
			final ExecutionContext exec,
			final BufferedDataContainer container1,
			final BufferedDataContainer container2, final Reactor reactor,
			final int rowCount, final int[] indexes, final String schema,
			final int[] propertiesIndexes,
			Map<RowKey, Set<RowKey>> transMap0,
			Map<RowKey, Set<RowKey>> transMap1,
			Map<RowKey, Set<RowKey>> transMap2,
			Map<RowKey, Set<RowKey>> transMap3,
			Map<RowKey, Set<RowKey>> transMap4,
			Map<RowKey, Set<RowKey>> transMap5) throws Exception {
    	
    	// counters
		final int[] counters = new int[3];

		final BufferedDataTable dataTable1 = inData[1];
		final BufferedDataTable dataTable2 = inData[2];
		final BufferedDataTable dataTable3 = inData[3];

		// Explicit iterators let all three tables advance in step; the finally block closes them
		// even when a cancellation or license exception leaves the loop.
		CloseableRowIterator iterator = dataTable1.iterator();
		CloseableRowIterator iterator1 = dataTable2.iterator();
		CloseableRowIterator iterator2 = dataTable3.iterator();
		
		try {
    	while (iterator.hasNext()) {
    		
			// With tables of 4, 6 and 5 rows, four triples are formed and the remaining rows of
			// the longer tables are never read.
			if (!iterator1.hasNext()) {
				break;
			}
			
			if (!iterator2.hasNext()) {
				break;
			}
				
    		DataRow[] row = new DataRow[] { iterator.next(), iterator1.next(), iterator2.next() };
			DataCell[] structureCells = new DataCell[indexes.length];

			// if any of structure cell is missing.
			boolean isMissingCells = false;
			
			// Reading stops at the first missing cell, so the triple is skipped without reacting
			// and without counting toward progress.
			for (int i = 0; i < indexes.length; i++) {
				
				structureCells[i] = row[i].getCell(indexes[i]);

				if (structureCells[i].isMissing()) {
					isMissingCells = true;
					break;
				}
			}

			if (!isMissingCells) {

				try {

					// A parse failure in any of the three cells jumps to the MolFormatException
					// handler, which logs the three row keys and moves on to the next triple.
					final Molecule[] mols = new Molecule[structureCells.length];

					for (int i = 0; i < structureCells.length; i++) {

						mols[i] = MoleculeFactory.create(structureCells[i], 0);
					}

					reactor.setReactants(mols);

					Molecule[] products = null;

					int productListIndex = 0;
					
					boolean isReacted = false;
					
					// react() is called until it returns null. Each non-null array is one product
					// set and becomes one row on output port 0, so one triple can yield several
					// rows, numbered 1, 2 and so on by productListIndex.
					while (true) {

						products = reactor.react();

						if (products == null) {
							
							// Only a triple whose very first react() call returns null is recorded
							// as unreacted; once any product set has been written, the final null
							// just ends the loop.
							if (!isReacted) {
								
								// Unreacted rows get their own key sequence from counters[1],
								// separate from the product rows' counters[0], because they go to
								// a separate table.
								final RowKey rowId = RowKey.createRowKey(counters[1]);
								
								// keep input properties.
								List<DataCell> tmpCells = new ArrayList<DataCell>();
								
								// The same keep-all-or-structure-only rule as in createOutSpec
								// decides which reactant cells are copied, so the row matches the
								// isReacted false spec.
								for (int i = 0; i < row[0].getNumCells(); i++) {
									if (m_keepProperties1) {
										tmpCells.add(row[0].getCell(i));
									} else if (i == indexes[0]) {
										tmpCells.add(row[0].getCell(i));
									}
								}
								
								for (int i = 0; i < row[1].getNumCells(); i++) {
									if (m_keepProperties2) {
										tmpCells.add(row[1].getCell(i));
									} else if (i == indexes[1]) {
										tmpCells.add(row[1].getCell(i));
									}
								}
								
								for (int i = 0; i < row[2].getNumCells(); i++) {
									if (m_keepProperties3) {
										tmpCells.add(row[2].getCell(i));
									} else if (i == indexes[2]) {
										tmpCells.add(row[2].getCell(i));
									}
								}
			
								final DataRow tmpRow = new DefaultRow(rowId,
										tmpCells);
								
								final DataRow allRow = tmpRow;
								
								container2.addRowToTable(allRow);
								
								// hiliter 1st
								if (transMap3.containsKey(row[0].getKey())) {
									transMap3.get(row[0].getKey()).add(
											allRow.getKey());
								} else {
									Set<RowKey> set = new LinkedHashSet<RowKey>();
									set.add(allRow.getKey());
									transMap3
											.put(row[0].getKey(), set);
								}
								
								// hiliter 2nd
								if (transMap4.containsKey(row[1].getKey())) {
									transMap4.get(row[1].getKey()).add(
											allRow.getKey());
								} else {
									Set<RowKey> set = new LinkedHashSet<RowKey>();
									set.add(allRow.getKey());
									transMap4
											.put(row[1].getKey(), set);
								}
								
								// hiliter 3rd
								if (transMap5.containsKey(row[2].getKey())) {
									transMap5.get(row[2].getKey()).add(
											allRow.getKey());
								} else {
									Set<RowKey> set = new LinkedHashSet<RowKey>();
									set.add(allRow.getKey());
									transMap5
											.put(row[2].getKey(), set);
								}
								
								exec.setMessage("Processing row nr. "
										+ (++counters[1]));
							}

							// Progress is updated and cancellation checked once per triple, when
							// react() is exhausted. counters[2] has not yet been incremented for
							// the current triple, so the fraction lags by one.
							exec.setProgress((double) counters[2] / rowCount);
							exec.checkCanceled();

							break;
						}

						productListIndex++;

						int productIndex = 0;
						
						isReacted = true;
						
						final List<DataCell> cells = new ArrayList<DataCell>();

						// Each product adds an adapter cell, followed by its synthesis code when
						// enabled, matching the column pairs created by createOutSpec.
						for (int i = 0; i < products.length; i++) {

							final Molecule product = products[i];

							cells.add(MrvCellFactory.createAdapterCell(product));
							
							if (m_synthesisCode) {

								productIndex++;
								
								// The code reads schema(r1, r2, r3):list, with /product appended
								// in Product output. Each r is the properties cell text, or the
								// row key for a negative index. For example, schema "S1",
								// reactants "A", "B", "C", second product set, first product gives
								// "S1(A, B, C):2/1".
								final StringBuilder synthesisCode = new StringBuilder();
								synthesisCode.append(schema);
								synthesisCode.append("(");
								if (propertiesIndexes[0] < 0) {
									synthesisCode.append(row[0].getKey().getString());
								} else {
									synthesisCode.append(row[0]
											.getCell(propertiesIndexes[0]));
								}
								
								synthesisCode.append(", ");
								if (propertiesIndexes[1] < 0) {
									synthesisCode.append(row[1].getKey().getString());
								} else {
									synthesisCode.append(row[1]
											.getCell(propertiesIndexes[1]));
								}
								
								synthesisCode.append(", ");
								if (propertiesIndexes[2] < 0) {
									synthesisCode.append(row[2].getKey().getString());
								} else {
									synthesisCode.append(row[2]
											.getCell(propertiesIndexes[2]));
								}
								
								synthesisCode.append("):");
								synthesisCode.append(productListIndex);

								if (m_outputType.equals("Product")) {
									synthesisCode.append("/");
									synthesisCode.append(productIndex);
								}

								cells.add(new StringCell(synthesisCode
										.toString()));
							}
						}
						
						// The key comes from counters[0] before it is incremented below, so
						// product rows are keyed from 0 upward in the order they are added.
						final RowKey rowId = RowKey.createRowKey(counters[0]);
						
						// keep input properties.
						List<DataCell> tmpCells = new ArrayList<DataCell>();
						
						for (int i = 0; i < row[0].getNumCells(); i++) {
							if (m_keepProperties1) {
								tmpCells.add(row[0].getCell(i));
							} else if (i == indexes[0]) {
								tmpCells.add(row[0].getCell(i));
							}
						}
						
						for (int i = 0; i < row[1].getNumCells(); i++) {
							if (m_keepProperties2) {
								tmpCells.add(row[1].getCell(i));
							} else if (i == indexes[1]) {
								tmpCells.add(row[1].getCell(i));
							}
						}
						
						for (int i = 0; i < row[2].getNumCells(); i++) {
							if (m_keepProperties3) {
								tmpCells.add(row[2].getCell(i));
							} else if (i == indexes[2]) {
								tmpCells.add(row[2].getCell(i));
							}
						}

						final DataRow tmpRow = new DefaultRow(rowId,
								tmpCells);

						final DataRow rstRow = new DefaultRow(rowId,
								cells);

						// JoinedRow puts the kept reactant cells before the result cells under the
						// shared key, the same order as the columns of the isReacted true spec.
						final DataRow allRow = new JoinedRow(tmpRow, rstRow);

						container1.addRowToTable(allRow);

						// hiliter 1st
						if (transMap0.containsKey(row[0].getKey())) {
							transMap0.get(row[0].getKey()).add(
									allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap0
									.put(row[0].getKey(), set);
						}

						// hiliter 2nd
						if (transMap1.containsKey(row[1].getKey())) {
							transMap1.get(row[1].getKey()).add(
									allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap1
									.put(row[1].getKey(), set);
						}

						// hiliter 3rd
						if (transMap2.containsKey(row[2].getKey())) {
							transMap2.get(row[2].getKey()).add(
									allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap2
									.put(row[2].getKey(), set);
						}
						

						exec.setMessage("Processing row nr. "
								+ (++counters[0]));
					}

				} catch (MolFormatException e) {

					// A structure parse failure skips the rest of this triple; rows already added
					// for its earlier product sets stay in the output.
					LOGGER.warn(
							"Row " + row[0].getKey().getString() + ","
									+ row[1].getKey().getString() + ","
									+ row[2].getKey().getString() + " : "
									+ e.getMessage(), e);

				} catch (ReactionException e) {
			
					LOGGER.warn(
							"Row " + row[0].getKey().getString() + ","
									+ row[1].getKey().getString() + ","
									+ row[2].getKey().getString() + " : "
									+ e.getMessage(), e);

				} catch (CanceledExecutionException e) {
			
					// Cancellation and license failures are rethrown so the whole run stops; every
					// other exception only skips the current triple.
					throw e;

				} catch (LicenseException e) {
			
					throw e;

				} catch (Exception e) {
			
					LOGGER.warn(
							"Row " + row[0].getKey().getString() + ","
									+ row[1].getKey().getString() + ","
									+ row[2].getKey().getString() + " : "
									+ e.getMessage(), e);
				}
				
				// Counted after the try, so a triple counts as tried whether it reacted, produced
				// nothing or failed.
				counters[2]++;
			}
		}
		} finally {
			// Closing in finally releases the iterators even when the loop stops early at the
			// shortest table.
			iterator.close();
			iterator1.close();
			iterator2.close();
		}
	}
    
    /**
     * Reacts every combination of one row from each reactant table through nested loops over ports
     * 1, 2 and 3, so tables of 2, 3 and 4 rows give 24 triples. The inner tables are iterated
     * again for each outer row. Output rows, keys, counters, synthesis codes and hilite maps are
     * built as in executeSeqReact.
     */
    private void executeCombReact(final BufferedDataTable[] inData,
			final ExecutionContext exec,
			final BufferedDataContainer container1,
			final BufferedDataContainer container2, final Reactor reactor,
			final int rowCount, final int[] indexes, final String schema,
			final int[] propertiesIndexes,
			Map<RowKey, Set<RowKey>> transMap0,
			Map<RowKey, Set<RowKey>> transMap1,
			Map<RowKey, Set<RowKey>> transMap2,
			Map<RowKey, Set<RowKey>> transMap3,
			Map<RowKey, Set<RowKey>> transMap4,
			Map<RowKey, Set<RowKey>> transMap5) throws Exception {

		
		// counters
		final int[] counters = new int[3];

		// A shared array overwritten level by level: slot 0 is set by the outer loop and reused
		// across all inner iterations.
		final DataCell[] structureCells = new DataCell[3];
		
		final BufferedDataTable dataTable1 = inData[1];
		final BufferedDataTable dataTable2 = inData[2];
		final BufferedDataTable dataTable3 = inData[3];
		
		for (DataRow row : dataTable1) {

			structureCells[0] = row.getCell(indexes[0]);

			// A missing structure in an outer row skips every combination that includes it. One
			// missing cell on port 1, with 3 and 4 rows on the other ports, removes 12 triples.
			if (structureCells[0].isMissing()) {
				continue;
			}

			for (DataRow row1 : dataTable2) {

				structureCells[1] = row1.getCell(indexes[1]);

				if (structureCells[1].isMissing()) {
					continue;
				}

				for (DataRow row2 : dataTable3) {

					structureCells[2] = row2.getCell(indexes[2]);

					if (structureCells[2].isMissing()) {
						continue;
					}
					
					try {

						final Molecule[] mols = new Molecule[structureCells.length];

						for (int i = 0; i < structureCells.length; i++) {

							mols[i] = MoleculeFactory.create(structureCells[i], 0);
						}

						reactor.setReactants(mols);

						Molecule[] products = null;

						int productListIndex = 0;
						
						boolean isReacted = false;
						
						while (true) {

							// Same react loop as in positional mode: a first null before any
							// product set sends the triple to output port 1.
							products = reactor.react();

							if (products == null) {
								
								if (!isReacted) {
									
									final RowKey rowId = RowKey.createRowKey(counters[1]);
									
									// keep input properties.
									List<DataCell> tmpCells = new ArrayList<DataCell>();
									
									for (int i = 0; i < row.getNumCells(); i++) {
										if (m_keepProperties1) {
											tmpCells.add(row.getCell(i));
										} else if (i == indexes[0]) {
											tmpCells.add(row.getCell(i));
										}
									}
									
									for (int i = 0; i < row1.getNumCells(); i++) {
										if (m_keepProperties2) {
											tmpCells.add(row1.getCell(i));
										} else if (i == indexes[1]) {
											tmpCells.add(row1.getCell(i));
										}
									}
							
									for (int i = 0; i < row2.getNumCells(); i++) {
										if (m_keepProperties3) {
											tmpCells.add(row2.getCell(i));
										} else if (i == indexes[2]) {
											tmpCells.add(row2.getCell(i));
										}
									}
									
									final DataRow tmpRow = new DefaultRow(rowId,
											tmpCells);

									final DataRow allRow = tmpRow;

									container2.addRowToTable(allRow);
									
									// hiliter 1st
									if (transMap3.containsKey(row.getKey())) {
										transMap3.get(row.getKey()).add(
												allRow.getKey());
									} else {
										Set<RowKey> set = new LinkedHashSet<RowKey>();
										set.add(allRow.getKey());
										transMap3
												.put(row.getKey(), set);
									}
									
									// hiliter 2nd
									if (transMap4.containsKey(row1.getKey())) {
										transMap4.get(row1.getKey()).add(
												allRow.getKey());
									} else {
										Set<RowKey> set = new LinkedHashSet<RowKey>();
										set.add(allRow.getKey());
										transMap4
												.put(row1.getKey(), set);
									}
									
									// hiliter 3rd
									if (transMap5.containsKey(row2.getKey())) {
										transMap5.get(row2.getKey()).add(
												allRow.getKey());
									} else {
										Set<RowKey> set = new LinkedHashSet<RowKey>();
										set.add(allRow.getKey());
										transMap5
												.put(row2.getKey(), set);
									}
									
									exec.setMessage("Processing row nr. "
											+ (++counters[1]));
								}

								// The denominator is the product of non-missing counts from
								// execute, which equals the number of triples these loops can
								// form.
								exec.setProgress((double) counters[2] / rowCount);
								exec.checkCanceled();

								break;
							}

							productListIndex++;

							int productIndex = 0;
							
							isReacted = true;
							
							final List<DataCell> cells = new ArrayList<DataCell>();

							for (int i = 0; i < products.length; i++) {

								final Molecule product = products[i];

								cells.add(MrvCellFactory.createAdapterCell(product));
								
								if (m_synthesisCode) {
									productIndex++;
									
									final StringBuilder synthesisCode = new StringBuilder();
									// Codes use the properties or row keys of row, row1 and row2;
									// "S1(A, B, C):1/2" is the second product of the first product
									// set.
									synthesisCode.append(schema);
									synthesisCode.append("(");
									if (propertiesIndexes[0] < 0) {
										synthesisCode.append(row.getKey().getString());
									} else {
										synthesisCode.append(row
												.getCell(propertiesIndexes[0]));
									}
									
									synthesisCode.append(", ");
									if (propertiesIndexes[1] < 0) {
										synthesisCode.append(row1.getKey().getString());
									} else {
										synthesisCode.append(row1
												.getCell(propertiesIndexes[1]));
									}
									
									synthesisCode.append(", ");
									if (propertiesIndexes[2] < 0) {
										synthesisCode.append(row2.getKey().getString());
									} else {
										synthesisCode.append(row2
												.getCell(propertiesIndexes[2]));
									}

									synthesisCode.append("):");
									synthesisCode.append(productListIndex);

									if (m_outputType.equals("Product")) {

										synthesisCode.append("/");
										synthesisCode.append(productIndex);
									}

									cells.add(new StringCell(synthesisCode
											.toString()));
								}
							}
							
							final RowKey rowId = RowKey.createRowKey(counters[0]);
							
							// keep input properties.
							List<DataCell> tmpCells = new ArrayList<DataCell>();
							
							for (int i = 0; i < row.getNumCells(); i++) {
								if (m_keepProperties1) {
									tmpCells.add(row.getCell(i));
								} else if (i == indexes[0]) {
									tmpCells.add(row.getCell(i));
								}
							}
							
							for (int i = 0; i < row1.getNumCells(); i++) {
								if (m_keepProperties2) {
									tmpCells.add(row1.getCell(i));
								} else if (i == indexes[1]) {
									tmpCells.add(row1.getCell(i));
								}
							}
							
							for (int i = 0; i < row2.getNumCells(); i++) {
								if (m_keepProperties3) {
									tmpCells.add(row2.getCell(i));
								} else if (i == indexes[2]) {
									tmpCells.add(row2.getCell(i));
								}
							}
							
							final DataRow tmpRow = new DefaultRow(rowId,
									tmpCells);

							final DataRow rstRow = new DefaultRow(rowId,
									cells);

							final DataRow allRow = new JoinedRow(tmpRow, rstRow);

							container1.addRowToTable(allRow);

							// hiliter 1st
							if (transMap0.containsKey(row.getKey())) {
								transMap0.get(row.getKey()).add(
										allRow.getKey());
							} else {
								Set<RowKey> set = new LinkedHashSet<RowKey>();
								set.add(allRow.getKey());
								transMap0
										.put(row.getKey(), set);
							}

							// hiliter 2nd
							if (transMap1.containsKey(row1.getKey())) {
								transMap1.get(row1.getKey()).add(
										allRow.getKey());
							} else {
								Set<RowKey> set = new LinkedHashSet<RowKey>();
								set.add(allRow.getKey());
								transMap1
										.put(row1.getKey(), set);
							}

							// hiliter 3rd
							if (transMap2.containsKey(row2.getKey())) {
								transMap2.get(row2.getKey()).add(
										allRow.getKey());
							} else {
								Set<RowKey> set = new LinkedHashSet<RowKey>();
								set.add(allRow.getKey());
								transMap2
										.put(row2.getKey(), set);
							}
							

							exec.setMessage("Processing row nr. "
									+ (++counters[0]));
						}

					} catch (MolFormatException e) {

						LOGGER.warn(
								"Row " + row.getKey().getString() + ","
										+ row1.getKey().getString() + ","
										+ row2.getKey().getString() + " : "
										+ e.getMessage(), e);

					} catch (ReactionException e) {
				
						LOGGER.warn(
								"Row " + row.getKey().getString() + ","
										+ row1.getKey().getString() + ","
										+ row2.getKey().getString() + " : "
										+ e.getMessage(), e);

					} catch (CanceledExecutionException e) {
				
						// As in positional mode, only cancellation and license failures escape;
						// all other failures are logged with the three row keys and the loops
						// continue.
						throw e;

					} catch (LicenseException e) {
				
						throw e;

					} catch (Exception e) {
				
						LOGGER.warn(
								"Row " + row.getKey().getString() + ","
										+ row1.getKey().getString() + ","
										+ row2.getKey().getString() + " : "
										+ e.getMessage(), e);
					}
					
					// Counted for every triple that reached the reactor, so counters[2] ends equal
					// to the rowCount computed in execute.
					counters[2]++;
				}
			}
		}
	}
    
    /**
     * Input port 0 carries the reaction and has no translator. Port 1 drives translators 0 and 3,
     * port 2 drives 1 and 4, and port 3 drives 2 and 5. Each existing translator loses its targets
     * and mapping. With a null handler it is re-attached to its output handler; otherwise it is
     * replaced by a new translator bound to the given handler and attached to output handler 0 or
     * 1.
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
        if (inIndex == 1) {
        	
        	if (m_hiLiteTrans0 != null) {
        		// remove all previous handlers.
        		m_hiLiteTrans0.removeAllToHiliteHandlers();
        		m_hiLiteTrans0.setMapper(null);
        		//(re-)attach to out handler
        		if (hiLiteHdl == null) { m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0); }
        	}
        	
        	if (m_hiLiteTrans3 != null) {
        		// remove all previous handlers.
        		m_hiLiteTrans3.removeAllToHiliteHandlers();
        		m_hiLiteTrans3.setMapper(null);
        		//(re-)attach to out handler
        		if (hiLiteHdl == null) { m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1); }
        	}
        	
        	
            if (hiLiteHdl != null) {
            	
            	// execute and loadInternals set mappers through these fields, so the mappings
            	// reach the replacement objects on the next run or load.
            	m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
            	m_hiLiteTrans3 = new HiLiteTranslator(hiLiteHdl);
            	
            	m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
            	m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
        
        if (inIndex == 2) {
			if (m_hiLiteTrans1 != null) {
				// remove all previous handlers.
				m_hiLiteTrans1.removeAllToHiliteHandlers();
				m_hiLiteTrans1.setMapper(null);
				// (re-)attach to out handler
				if (hiLiteHdl == null) { m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0); }
			}

			if (m_hiLiteTrans4 != null) {
				// remove all previous handlers.
				m_hiLiteTrans4.removeAllToHiliteHandlers();
				m_hiLiteTrans4.setMapper(null);
				// (re-)attach to out handler
				if (hiLiteHdl == null) { m_hiLiteTrans4.addToHiLiteHandler(m_outHiLiteHdl1); }
			}

			if (hiLiteHdl != null) {

				m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
				m_hiLiteTrans4 = new HiLiteTranslator(hiLiteHdl);

				m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
				m_hiLiteTrans4.addToHiLiteHandler(m_outHiLiteHdl1);
			}
        }
        
        if (inIndex == 3) {
			if (m_hiLiteTrans2 != null) {
				// remove all previous handlers.
				m_hiLiteTrans2.removeAllToHiliteHandlers();
				m_hiLiteTrans2.setMapper(null);
				// (re-)attach to out handler
				if (hiLiteHdl == null) { m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl0); }
			}

			if (m_hiLiteTrans5 != null) {
				// remove all previous handlers.
				m_hiLiteTrans5.removeAllToHiliteHandlers();
				m_hiLiteTrans5.setMapper(null);
				// (re-)attach to out handler
				if (hiLiteHdl == null) { m_hiLiteTrans5.addToHiLiteHandler(m_outHiLiteHdl1); }
			}

			if (hiLiteHdl != null) {

				m_hiLiteTrans2 = new HiLiteTranslator(hiLiteHdl);
				m_hiLiteTrans5 = new HiLiteTranslator(hiLiteHdl);

				m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl0);
				m_hiLiteTrans5.addToHiLiteHandler(m_outHiLiteHdl1);
			}
        }
    }

    /**
     * Returns the fixed handler of output port 0 or 1, the ones the translators forward to; any
     * other index falls back to NodeModel.
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {

        if (outIndex == 0) {
        	
            return m_outHiLiteHdl0;
        }
        
        if (outIndex == 1) {
        	
            return m_outHiLiteHdl1;
        }

        return super.getOutHiLiteHandler(outIndex);
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	
    	// Key names written here must match those read by loadValidatedSettingsFrom and
    	// validateSettings. Null strings, such as an unset reactivity or properties column, are
    	// written as they are.
    	m_reactionColumn.saveSettingsTo(settings);
    	
    	settings.addInt("reactions", m_reactions);
    	
    	settings.addString("reactivity", m_reactivity);
    	
    	settings.addString("selectivity", m_selectivity);
    	
    	settings.addString("tolerance", m_tolerance);
    	
    	settings.addString("exclude", m_exclude);

    	settings.addBoolean("reverse", m_reverse);

		settings.addBoolean("keepProperties1", m_keepProperties1);

		settings.addBoolean("keepProperties2", m_keepProperties2);
		
		settings.addBoolean("keepProperties3", m_keepProperties3);

		settings.addString("combType", m_combType);

		settings.addString("outputType", m_outputType);

		settings.addString("mappingStyle", m_mappingStyle);

		settings.addBoolean("reactionCenterMark", m_reactionCenterMark);

		// The ratio array is saved whole; validateSettings checks its first three entries.
		settings.addIntArray("ratio", m_ratio);

		settings.addBoolean("showUnsuccessfulReactions",
				m_showUnsuccessfulReactions);
		
		settings.addBoolean("single", m_single);
		
		settings.addBoolean("ignoreReactivity",
									m_ignoreReactivity);

		settings.addBoolean("ignoreSelectivity",
									m_ignoreSelectivity);

		settings.addBoolean("ignoreTolerance", m_ignoreTolerance);
		
		settings.addBoolean("synthesisCode", m_synthesisCode);
		
		settings.addString("reaction_properties_column",
				m_reactionPropertiesColumn);

		settings.addString("reactant1_properties_column",
				m_reactant1PropertiesColumn);
		
		settings.addString("reactant2_properties_column",
				m_reactant2PropertiesColumn);
		
		settings.addString("reactant3_properties_column",
				m_reactant3PropertiesColumn);
		
		settings.addString("synthesisCodeColumnName",
				m_synthesisCodeColumnName);
		
		 // structure 1
        m_column1.saveSettingsTo(settings);
        
        // structure 2
        m_column2.saveSettingsTo(settings);
        
        // structure 3
        m_column3.saveSettingsTo(settings);
        
    }

    /** {@inheritDoc} */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
        // The framework calls this only after validateSettings has accepted the same settings, so
        // the required keys exist. Keys read with a default, such as the rule strings,
        // reactionCenterMark, synthesisCode and the properties columns, may be absent and then
        // take that default.
        m_reactionColumn.loadSettingsFrom(settings);
        
    	m_reactions = settings.getInt("reactions");
    	
    	m_reactivity = settings.getString("reactivity", null);
    	
    	m_selectivity = settings.getString("selectivity", null);
    	
    	m_tolerance = settings.getString("tolerance", null);
    	
    	m_exclude = settings.getString("exclude", null);

		m_reverse = settings.getBoolean("reverse");

		m_keepProperties1 = settings.getBoolean("keepProperties1");

		m_keepProperties2 = settings.getBoolean("keepProperties2");
		
		m_keepProperties3 = settings.getBoolean("keepProperties3");
		
		m_combType = settings.getString("combType");

		m_outputType = settings.getString("outputType");

		m_mappingStyle = settings.getString("mappingStyle");

		m_reactionCenterMark = settings.getBoolean("reactionCenterMark", false);

		m_ratio = settings.getIntArray("ratio");

		m_showUnsuccessfulReactions = settings
				.getBoolean("showUnsuccessfulReactions");
				
		m_single = settings.getBoolean("single");

		m_ignoreReactivity = settings
				.getBoolean("ignoreReactivity");

		m_ignoreSelectivity = settings
				.getBoolean("ignoreSelectivity");

		m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
		
		m_synthesisCode = settings.getBoolean("synthesisCode", false);
		
		m_reactionPropertiesColumn = settings
				.getString("reaction_properties_column", null);
		
		m_reactant1PropertiesColumn = settings
				.getString("reactant1_properties_column", null);
		
		m_reactant2PropertiesColumn = settings
				.getString("reactant2_properties_column", null);
		
		m_reactant3PropertiesColumn = settings
				.getString("reactant3_properties_column", null);
		
		m_synthesisCodeColumnName = settings
				.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
		
        // structure 1
        m_column1.loadSettingsFrom(settings);
        
        // structure 2
        m_column2.loadSettingsFrom(settings);
        
        // structure 3
        m_column3.loadSettingsFrom(settings);
    }
    
    /** {@inheritDoc} */
    @Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
    	
    	// Reads every key without storing it, so a missing required key throws. Values are checked
    	// only for the reaction row, the ratio and the synthesis code column name.
    	m_reactionColumn.validateSettings(settings);
    	
    	final int reactions = settings.getInt("reactions");
    	
    	// A negative position is rejected, so the unset value -1 never passes validation.
    	if (reactions < 0) {
    		throw new InvalidSettingsException("No reaction specified.");
    	}
    	
    	settings.getString("reactivity", null);
    	
    	settings.getString("selectivity", null);
    	
    	settings.getString("tolerance", null);
    	
    	settings.getString("exclude", null);

		settings.getBoolean("reverse");

		settings.getBoolean("keepProperties1");

		settings.getBoolean("keepProperties2");
		
		settings.getBoolean("keepProperties3");
		
		settings.getString("combType");

		settings.getString("outputType");

		settings.getString("mappingStyle");

		settings.getBoolean("reactionCenterMark", false);

		final int[] ratio = settings.getIntArray("ratio");

		// Rejects ratios with no entry equal to 1, e.g. 2:3:2.
		if (ratio[0] != 1 && ratio[1] != 1 && ratio[2] != 1) {
			throw new InvalidSettingsException(
					"Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
		}

		// Negative entries are rejected, while 0 is allowed, so 1:0:0 passes all checks.
		if (ratio[0] < 0 || ratio[1] < 0 || ratio[2] < 0) {
			throw new InvalidSettingsException(
					"Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
		}

		// When an entry is 1 the other two must be equal. 1:2:2 passes, but 1:2:3 fails here, and
		// so does 1:1:2, because the first entry is 1 and the other two differ.
		if (ratio[0] == 1 && ratio[1] != ratio[2]) {
			throw new InvalidSettingsException(
					"Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
		}

		if (ratio[1] == 1 && ratio[0] != ratio[2]) {
			throw new InvalidSettingsException(
					"Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
		}

		if (ratio[2] == 1 && ratio[0] != ratio[1]) {
			throw new InvalidSettingsException(
					"Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
		}

		settings.getBoolean("showUnsuccessfulReactions");
		
		settings.getBoolean("single");
		
		settings.getBoolean("ignoreReactivity");

		settings.getBoolean("ignoreSelectivity");

		settings.getBoolean("ignoreTolerance");
		
		final boolean synthesisCode = settings.getBoolean("synthesisCode",
				false);

		settings.getString("reaction_properties_column", null);
		
		settings.getString("reactant1_properties_column", null);
		
		settings.getString("reactant2_properties_column", null);
		
		settings.getString("reactant3_properties_column", null);
		
		final String synthesisCodeColumnName = settings.getString(
				"synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
		
		// An empty column name is rejected only when synthesis codes are on; with them off, any
		// stored name passes.
		if (synthesisCode && synthesisCodeColumnName != null
				&& synthesisCodeColumnName.length() == 0) {
			throw new InvalidSettingsException(
					"Synthesis code column name is invalid.");
		}
		
        // molecule 1st
        m_column1.validateSettings(settings);
        
        // molecule 2nd
        m_column2.validateSettings(settings);
        
        // molecule 3rd
        m_column3.validateSettings(settings);
        
    }

    /** {@inheritDoc} */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Reads the six mapper configs that saveInternals wrote to this XML file, one per
        // translator in index order. A missing or malformed sub-config surfaces as an IOException
        // carrying its message.
        File file = new File(internDir, 
        		FILE_NAME);
        final FileInputStream fis = new FileInputStream(file);
        final Config config = (Config) NodeSettings.loadFromXML(fis);

        try {

            final Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
			m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));

            final Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
			m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));

			final Config hiLiteConfig2 = config.getConfig(CFGKEY_HILITE_2);
			m_hiLiteTrans2.setMapper(DefaultHiLiteMapper.load(hiLiteConfig2));
			
			final Config hiLiteConfig3 = config.getConfig(CFGKEY_HILITE_3);
			m_hiLiteTrans3.setMapper(DefaultHiLiteMapper.load(hiLiteConfig3));
			
            final Config hiLiteConfig4 = config.getConfig(CFGKEY_HILITE_4);
			m_hiLiteTrans4.setMapper(DefaultHiLiteMapper.load(hiLiteConfig4));

			final Config hiLiteConfig5 = config.getConfig(CFGKEY_HILITE_5);
			m_hiLiteTrans5.setMapper(DefaultHiLiteMapper.load(hiLiteConfig5));
			
        } catch (InvalidSettingsException e) {

            throw new IOException(e.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        
    	// Each of the six sub-configs is added even when its translator has no mapper, so
    	// loadInternals finds every key; an absent mapper leaves its sub-config empty.
    	final Config config = new NodeSettings(CFGKEY_HILITE);

    	final Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
		
		// The cast holds because execute and loadInternals install only DefaultHiLiteMapper
		// instances, and reset and setInHiLiteHandler install null.
		final DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();

		if (mapper0 != null) {
			mapper0.save(hiLiteConfig0);
		}
		
		final Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
		
		final DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();

		if (mapper1 != null) {
			mapper1.save(hiLiteConfig1);
		}
		
		final Config hiLiteConfig2 = config.addConfig(CFGKEY_HILITE_2);
		
		final DefaultHiLiteMapper mapper2 = (DefaultHiLiteMapper) m_hiLiteTrans2.getMapper();

		if (mapper2 != null) {
			mapper2.save(hiLiteConfig2);
		}

		final Config hiLiteConfig3 = config.addConfig(CFGKEY_HILITE_3);
		
		final DefaultHiLiteMapper mapper3 = (DefaultHiLiteMapper) m_hiLiteTrans3.getMapper();

		if (mapper3 != null) {
			mapper3.save(hiLiteConfig3);
		}
		
		final Config hiLiteConfig4 = config.addConfig(CFGKEY_HILITE_4);
		
		final DefaultHiLiteMapper mapper4 = (DefaultHiLiteMapper) m_hiLiteTrans4.getMapper();

		if (mapper4 != null) {
			mapper4.save(hiLiteConfig4);
		}
		
		final Config hiLiteConfig5 = config.addConfig(CFGKEY_HILITE_5);
		
		final DefaultHiLiteMapper mapper5 = (DefaultHiLiteMapper) m_hiLiteTrans5.getMapper();

		if (mapper5 != null) {
			mapper5.save(hiLiteConfig5);
		}

        // The whole tree is written under the same file name that loadInternals reads.
        final File file = new File(internDir, FILE_NAME);
        final FileOutputStream fos = new FileOutputStream(file);

        config.saveToXML(fos);
    }
}
