/*
 * Runs a three-reactant chemical reaction, read from a reaction file, over structures taken from
 * three input tables. Rows that gave products go to the first output; rows whose reactants gave no
 * product go to the second. configure checks the license, the file and the chosen reaction,
 * guesses any unset structure columns and builds both output specs through createOutSpec. execute
 * repeats the checks, builds a Reactor from the settings and hands it to a sequential loop (rows
 * zipped by position) or a combinatorial loop (full cross product). The batch loops record which
 * output rows each input row produced, and these maps become the mappers of six hilite translators
 * that saveInternals and loadInternals persist; the streamable path runs the same loops but pushes
 * rows and keeps no hilite maps.
 */
package jp.co.selnevio.cheminfo.jchem.trireactor;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MPropHandler;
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
 * This is the model implementation of TriReactor,
 * which runs a reaction with three reactants.
 */
final class TriReactorNodeModel extends NodeModel {

	/** the logger instance. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(TriReactorNodeModel.class);

    /**
     * History key under which loaded reaction file names are stored; FILE_HISTORY is static, so
     * every instance of this node adds to the same list from loadValidatedSettingsFrom.
     */
    private static final String HISTORY_ID = "ReactorHistory";
    static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

    /**
     * Port indexes used by setInHiLiteHandler and getOutHiLiteHandler: input ports 0-2 carry the
     * three reactant tables, output 0 receives reacted rows and output 1 unreacted rows.
     */
    static final int IN_PORT_0 = 0;
    static final int IN_PORT_1 = 1;
    static final int IN_PORT_2 = 2;
    static final int OUT_PORT_0 = 0;
    static final int OUT_PORT_1 = 1;

    /**
     * Factories for the three structure column models; the empty default means no column chosen
     * yet, which configure treats as a cue to guess a structure column from the matching input
     * spec.
     */
    static final SettingsModelString createStructureColumn1Model() { return new SettingsModelString("structure_column_1", ""); }
    static final SettingsModelString createStructureColumn2Model() { return new SettingsModelString("structure_column_2", ""); }
    static final SettingsModelString createStructureColumn3Model() { return new SettingsModelString("structure_column_3", ""); }

    /**
     * Maps the display name kept in m_combType to an internal tag; execute tests only for "seq",
     * so any other tag, here "comb", selects the combinatorial cross product. A m_combType that is
     * not a key yields null, and calling equals on it would throw.
     */
    static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();
    static {
        COMB_TYPES.put("Sequential", "seq");
        COMB_TYPES.put("Combinatorial", "comb");
    }

    /**
     * Maps the display name kept in m_outputType to the integer handed to Reactor.setResultType.
     * The key "Product" also makes createOutSpec emit one structure column per product, only
     * "Reaction" enables mapping style and center marks, and every other key, including "Fused
     * reaction", gets a single "Reaction" column.
     */
    static final Map<String, Integer> OUTPUT_TYPES = new LinkedHashMap<String, Integer>();
    static {
    	OUTPUT_TYPES.put("Product", 0);
    	OUTPUT_TYPES.put("Reaction", 1);
    	OUTPUT_TYPES.put("Fused reaction", 4);
    }

    /**
     * Maps the display name kept in m_mappingStyle to the integer passed to
     * Reactor.setOutputReactionMappingStyle; it is consulted only when the output type is
     * "Reaction".
     */
    static final Map<String, Integer> MAPPING_STYLES = new LinkedHashMap<String, Integer>();
    static {
    	MAPPING_STYLES.put("none", 0);
    	MAPPING_STYLES.put("Changing", 1);
    	MAPPING_STYLES.put("Complete", 2);
    	MAPPING_STYLES.put("Matching", 3);
    }

    /**
     * Default base name of the synthesis code columns; in Product mode a 1-based product number is
     * appended, giving "Synthesis Code1", "Synthesis Code2" and so on, while other modes use the
     * name as is.
     */
    static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";

    /**
     * Path of the reaction file; configure, both execute methods and createOutSpec each reopen and
     * rescan it rather than caching the reaction between calls.
     */
    private String m_fileName = "";
    /**
     * Zero-based position of the chosen reaction among the records in the file; -1 means none
     * chosen, which configure and execute reject with "Please set a reaction." With 2, the third
     * record read is turned into the reaction.
     */
    private int m_reactions = -1;
    /**
     * Optional rule expressions written onto the loaded reaction as its REACTIVITY, SELECTIVITY,
     * TOLERANCE and EXCLUDE properties; null or empty leaves whatever the file holds for that
     * property.
     */
    private String m_reactivity = null;
    private String m_selectivity = null;
    private String m_tolerance = null;
    private String m_exclude = null;

    /**
     * When true the reaction runs backwards: its products act as the three reactants, so the
     * product count must be 3, and its reactants decide how many product columns the output gets.
     */
    private boolean m_reverse = false;
    /**
     * Per input table: true copies all of its columns into both outputs, false copies only its
     * structure column. The same flag drives both createOutSpec and the cell gathering in the
     * loops, so spec and rows stay in step only while both use it the same way.
     */
    private boolean m_keepProperties1 = false;
    private boolean m_keepProperties2 = false;
    private boolean m_keepProperties3 = false;
    /**
     * Must hold exact keys of COMB_TYPES, OUTPUT_TYPES and MAPPING_STYLES respectively, since
     * execute looks them up by string.
     */
    private String m_combType = "Sequential";
    private String m_outputType = "Product";
    private String m_mappingStyle = "none";
    /**
     * Passed to Reactor.setReactionCenterMarkEnabled, and only when the output type is "Reaction".
     */
    private boolean m_reactionCenterMark = false;

    /**
     * Reactant ratio handed to Reactor.setRatio; validateSettings only accepts arrays where one
     * entry is 1 and the other two are equal and non-negative.
     */
    private int[] m_ratio = {1, 1, 1};

    /**
     * These flags go to the Reactor unchanged, except the three ignore flags, which execute folds
     * into one bitmask for setIgnoreRules.
     */
    private boolean m_showUnsuccessfulReactions = false;
    private boolean m_single = false;
    private boolean m_ignoreReactivity = false;
    private boolean m_ignoreSelectivity = false;
    private boolean m_ignoreTolerance = false;
    
    /**
     * When true each product gets a string cell with a synthesis code built from a reaction
     * property and one value per reactant row; the three reactant property column names must then
     * exist in their tables or configure and execute fail.
     */
    private boolean m_synthesisCode = false;
    private String m_reactionPropertiesColumn = null;
    private String m_reactant1PropertiesColumn = null;
    private String m_reactant2PropertiesColumn = null;
    private String m_reactant3PropertiesColumn = null;
    /**
     * Base name for the synthesis code columns; validateSettings rejects an empty name while
     * synthesis codes are on.
     */
    private String m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;

    /**
     * Selected structure column of each input table; each model saves and loads under its own key,
     * separate from the plain fields above.
     */
    private final SettingsModelString m_column1 = TriReactorNodeModel.createStructureColumn1Model();
    private final SettingsModelString m_column2 = TriReactorNodeModel.createStructureColumn2Model();
    private final SettingsModelString m_column3 = TriReactorNodeModel.createStructureColumn3Model();

    /**
     * Output hilite handlers for port 0 (reacted rows) and port 1 (unreacted rows); the
     * translators below forward input highlights into them.
     */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();
    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();

    // Translators 0-2 link input ports 0-2 to the reacted output (port 0),
    // translators 3-5 link input ports 0-2 to the unreacted output (port 1).
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans2 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans3 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans4 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans5 = new HiLiteTranslator();
    /**
     * Name of the file in the internals directory that holds all six hilite mappers as one XML
     * settings tree; saveInternals and loadInternals must agree on it and on the keys below.
     */
    private static final String FILE_NAME = "trireactorHiLiteInternals.xml";

    /**
     * Root key of the saved internals tree and prefix of its six child keys; child
     * "trireactorHiLiteN" holds the mapper of m_hiLiteTransN, so N always matches the translator
     * index.
     */
    private static final String CFGKEY_HILITE   = "trireactorHiLite";
    private static final String CFGKEY_HILITE_0 = CFGKEY_HILITE + "0";
    private static final String CFGKEY_HILITE_1 = CFGKEY_HILITE + "1";
    private static final String CFGKEY_HILITE_2 = CFGKEY_HILITE + "2";
    private static final String CFGKEY_HILITE_3 = CFGKEY_HILITE + "3";
    private static final String CFGKEY_HILITE_4 = CFGKEY_HILITE + "4";
    private static final String CFGKEY_HILITE_5 = CFGKEY_HILITE + "5";

    /**
     * Constructor for the node model.
     */
    TriReactorNodeModel() {
        // Declares three input ports, one per reactant table, and two output ports for reacted and
        // unreacted rows.
        super(3, 2);
    }

    /**
     * Streamable counterpart of the batch execute: it re-validates the file and reaction, resolves
     * column indexes, sets up a Reactor the same way, runs the streaming sequential or
     * combinatorial loop and then closes both outputs. It neither counts rows for progress nor
     * builds hilite maps, and it is reached only through runFinal of the operator from
     * createStreamableOperator.
     */
    private void execute(final PortObjectInput[] inData, final RowOutput outData1, final RowOutput outData2, final ExecutionContext exec)
    		throws Exception {
        BufferedDataTable dataTable1 = (BufferedDataTable) inData[0].getPortObject();
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        BufferedDataTable dataTable2 = (BufferedDataTable) inData[1].getPortObject();
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
        BufferedDataTable dataTable3 = (BufferedDataTable) inData[2].getPortObject();
        DataTableSpec inSpec3 = dataTable3.getDataTableSpec();

        // Fails early when the file setting is rejected or no reaction is picked, before the file
        // is opened at all.
        CheckUtils.checkStructureSourceFile(m_fileName);
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // This first pass only checks that the chosen record exists and has three reactants; its
        // importer is closed, and a second pass below reloads the reaction for actual use.
        MolImporter importer = null;
        try {
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            // Query mode is switched on for every read of the reaction file, here, in configure
            // and in createOutSpec, so each pass parses the records the same way.
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            // Reads records one at a time until the one at position m_reactions; if the file ends
            // first, rxmol stays null and the check below throws. With m_reactions = 1, the first
            // record is skipped (count goes 0 to 1) and the second is converted.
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

            // In reverse mode the reaction's products fill the reactant role, so the product count
            // is checked; either way exactly three are required because each input table supplies
            // one reactant.
            int reactantCount = m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if (reactantCount != 3) {
                throw new InvalidSettingsException("Number of reactant count from reaction does not match.");
            }
        } catch (final MolFormatException e) {
            // Format and I/O failures are rethrown as InvalidSettingsException carrying only the
            // original message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Errors from closing the importer are swallowed so they cannot replace an exception
            // already thrown from the try block.
            try {
                if (importer != null)
                    importer.close();
            } catch (final IOException ioe) {}
        }

        // Slot i of indexes refers to a column of input table i; every loop reads structure cells
        // and decides which cells to keep through these three indexes.
        int[] indexes = new int[3];
        indexes[0] = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_column1.getStringValue());
        indexes[1] = StructureColumnUtil.findStructureColumnIndex(inSpec2, m_column2.getStringValue());
        indexes[2] = StructureColumnUtil.findStructureColumnIndex(inSpec3, m_column3.getStringValue());

        // Property column indexes are looked up only with synthesis codes on; otherwise they stay
        // 0, and every read of propertiesIndexes in the loops sits inside an m_synthesisCode
        // branch.
        int[] propertiesIndexes = new int[3];
        if (m_synthesisCode) {
        	propertiesIndexes[0] = findPropertiesColumnIndex(inSpec1, m_reactant1PropertiesColumn);
        	propertiesIndexes[1] = findPropertiesColumnIndex(inSpec2, m_reactant2PropertiesColumn);
        	propertiesIndexes[2] = findPropertiesColumnIndex(inSpec3, m_reactant3PropertiesColumn);
        }

        // The second pass reuses the importer variable; the finally block of this try is what
        // closes the reopened stream.
        try {
            //
            // load all reaction information from the given file
            //
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            // schema becomes the prefix of every synthesis code; it stays null when synthesis
            // codes are off and is only read inside synthesis code branches.
            String schema = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                	if (m_synthesisCode) {
                		if (m_reactionPropertiesColumn != null) {
                			// Reads the reaction's own property named by
                			// m_reactionPropertiesColumn; an absent property or an unset name
                			// yields an empty prefix, so codes then start directly with "(".
                			String property = MPropHandler.convertToString(rxmol.properties(), m_reactionPropertiesColumn);
                			if (property == null) {
                				schema = "";
                			} else {
                				schema = property;
                			}
                		} else {
            				schema = "";
                		}
                	}
                    break;
                }
                reactionsCount++;
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            // One Reactor is configured here and reused for every reactant set; the loops call
            // setReactants per set and then drain react before moving on.
            Reactor reactor = new Reactor();
            reactor.setReverse(m_reverse);
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
            // Mapping style and reaction center marks are applied only for plain "Reaction"
            // output; "Fused reaction" and "Product" leave the Reactor's own values for these.
            if (m_outputType.equals("Reaction")) {
            	reactor.setOutputReactionMappingStyle(MAPPING_STYLES.get(m_mappingStyle));
            	reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            // rule flags: 1 = reactivity, 2 = selectivity, 4 = tolerance
            int norules = 0;
            // Example: ignoring reactivity and tolerance only gives 1 | 4 = 5, ignoring all three
            // gives 7, and ignoring none leaves 0.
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

            // Rule strings overwrite the matching properties on the loaded reaction; null or empty
            // settings leave the file's own properties untouched.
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
            // The rule properties are written before this call, which is where the Reactor
            // receives the reaction.
            reactor.setReaction(rxmol);

            // Sequential type
            if (COMB_TYPES.get(m_combType).equals("seq")) {
            	executeSeqReact(inData, exec, outData1, outData2, reactor, indexes, schema, propertiesIndexes);
            } else {
            	executeCombReact(inData, exec, outData1, outData2, reactor, indexes, schema, propertiesIndexes);
            }
            // The outputs are closed only after the loop returns normally; an exception from the
            // loops skips these closes and propagates.
            outData1.close();
            outData2.close();
        } catch (final ReactionException e) {
            // Reaction errors raised while setting up the Reactor surface as settings errors;
            // per-row reaction errors are caught and logged inside the loops instead.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Unlike the first pass, an IOException from this close is not caught here and leaves
            // the method.
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // Batch execution: the same validation and Reactor setup as the streamable execute, plus a
        // row count for progress, buffered containers for both outputs and hilite maps installed
        // at the end.
        BufferedDataTable dataTable1 = inData[0];
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        BufferedDataTable dataTable2 = inData[1];
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
        BufferedDataTable dataTable3 = inData[2];
        DataTableSpec inSpec3 = dataTable3.getDataTableSpec();

        CheckUtils.checkStructureSourceFile(m_fileName);
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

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

            int reactantCount = m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if (reactantCount != 3) {
                throw new InvalidSettingsException("Number of reactant count from reaction does not match.");
            }
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null)
                    importer.close();
            } catch (final IOException ioe) {}
        }

        int[] indexes = new int[3];
        indexes[0] = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_column1.getStringValue());
        indexes[1] = StructureColumnUtil.findStructureColumnIndex(inSpec2, m_column2.getStringValue());
        indexes[2] = StructureColumnUtil.findStructureColumnIndex(inSpec3, m_column3.getStringValue());

        int[] propertiesIndexes = new int[3];
        if (m_synthesisCode) {
        	propertiesIndexes[0] = findPropertiesColumnIndex(inSpec1, m_reactant1PropertiesColumn);
        	propertiesIndexes[1] = findPropertiesColumnIndex(inSpec2, m_reactant2PropertiesColumn);
        	propertiesIndexes[2] = findPropertiesColumnIndex(inSpec3, m_reactant3PropertiesColumn);
        }

        // the execution context will provide us with storage capacity, in this
        // case a data table container to hold each row we create.
        DataTableSpec outSpec1 = createOutSpec(inSpec1, inSpec2, inSpec3, true);
        // Both output specs are rebuilt from the live input specs, so the containers' columns
        // match what the loops emit: kept input columns first, then product cells on the reacted
        // side.
        BufferedDataContainer container1 = exec.createDataContainer(outSpec1);

        DataTableSpec outSpec2 = createOutSpec(inSpec1, inSpec2, inSpec3, false);
        BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

        try {
            //
            // load all reaction information from the given file
            //
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            String schema = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                	if (m_synthesisCode) {
                		if (m_reactionPropertiesColumn != null) {
                			String property = MPropHandler.convertToString(rxmol.properties(), m_reactionPropertiesColumn);
                			if (property == null) {
                				schema = "";
                			} else {
                				schema = property;
                			}
                		} else {
            				schema = "";
                		}
                	}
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
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            // rule flags: 1 = reactivity, 2 = selectivity, 4 = tolerance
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

            // Temporary Map
            Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
            // Maps 0-2 collect, for input tables 0-2, each input row key with the keys of reacted
            // rows it contributed to; maps 3-5 do the same for unreacted rows. They are handed to
            // the translators only after both containers are filled.
            Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap2 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap3 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap4 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap5 = new LinkedHashMap<RowKey, Set<RowKey>>();

            // Count rows for progress
            int[] rowCounts = new int[indexes.length];
            // Only rows with a non-missing structure cell are counted, since the loops skip the
            // others; this is a full extra pass over each table before any reaction runs.
            for (int i = 0; i < indexes.length; i++) {
	            for (DataRow row : inData[i]) {
	            	DataCell cell = row.getCell(indexes[i]);
	            	if (!cell.isMissing()) {
	            		rowCounts[i]++;
	            	}
	            }
            }

            // Sequential type
            if (COMB_TYPES.get(m_combType).equals("seq")) {
            	// Sequential mode zips the tables row by row, so the expected number of reactant
            	// sets is the smallest count; for counts 10, 8 and 12 it is 8.
            	int rowCount = rowCounts[0];
            	for (int i = 1; i < rowCounts.length; i++) {
            		rowCount = Math.min(rowCount, rowCounts[i]);
            	}
            	executeSeqReact(inData, exec, container1, container2, reactor, rowCount, indexes, schema, propertiesIndexes,
            			transMap0, transMap1, transMap2, transMap3, transMap4, transMap5);
            } else {
            	// Combinatorial mode reacts every triple, so the counts multiply: 10, 8 and 12
            	// give 960. The result is an int and serves only as the progress divisor.
            	int rowCount = rowCounts[0];
            	for (int i = 1; i < rowCounts.length; i++) {
            		rowCount = rowCount * rowCounts[i];
            	}
            	executeCombReact(inData, exec, container1, container2, reactor, rowCount, indexes, schema, propertiesIndexes,
            			transMap0, transMap1, transMap2, transMap3, transMap4, transMap5);
            }
            // The containers must be closed before getTable is called on them in the return
            // statement.
            container1.close();
            container2.close();

            // Mappers are installed only after the tables are complete; reset clears them again,
            // and saveInternals writes out whatever is set here.
            m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
            m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
            m_hiLiteTrans2.setMapper(new DefaultHiLiteMapper(transMap2));
            m_hiLiteTrans3.setMapper(new DefaultHiLiteMapper(transMap3));
            m_hiLiteTrans4.setMapper(new DefaultHiLiteMapper(transMap4));
            m_hiLiteTrans5.setMapper(new DefaultHiLiteMapper(transMap5));

            // once we are done, we close the container and return its table
            return new BufferedDataTable[]{container1.getTable(), container2.getTable()};
        } catch (final ReactionException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// Dropping the mappers discards row mappings that referred to the outputs being reset; the
    	// translators and their links to the output handlers are kept.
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
        // The license check runs first, so without the "Reactor Category" license configure fails
        // before the reaction file is touched.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Reactor Category");

        CheckUtils.checkStructureSourceFile(m_fileName);
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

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

            int reactantCount = m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if (reactantCount != 3) {
                throw new InvalidSettingsException("Number of reactant count from reaction does not match.");
            }
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null)
                    importer.close();
            } catch (final IOException ioe) {}
        }

        // With no column chosen, each structure-typed column of table 0 is assigned in turn, so
        // the last one wins; a warning is set from the second candidate on, each overwriting the
        // last. Structure columns A, B and C give m_column1 = "C" with a warning naming C, while a
        // single candidate gives no warning.
        if (m_column1.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[0]) {
                if (!StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    continue;
                }
                m_column1.setStringValue(columnSpec.getName());
                if (isAmbiguous) {
                    setWarningMessage("Guessed structure column name '" + m_column1.getStringValue() + "'.");
                }
                isAmbiguous = true;
            }
        }
        // Same guessing for table 1; the guessed name stays in m_column2 and is written by the
        // next saveSettingsTo.
        if (m_column2.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[1]) {
                if (!StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    continue;
                }
                m_column2.setStringValue(columnSpec.getName());
                if (isAmbiguous) {
                    setWarningMessage("Guessed structure column name '" + m_column2.getStringValue() + "'.");
                }
                isAmbiguous = true;
            }
        }
        // Same guessing for table 2; if the table has no structure-typed column the setting stays
        // empty and the lookup below has an empty name to resolve.
        if (m_column3.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[2]) {
                if (!StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    continue;
                }
                m_column3.setStringValue(columnSpec.getName());
                if (isAmbiguous) {
                    setWarningMessage("Guessed structure column name '" + m_column3.getStringValue() + "'.");
                }
                isAmbiguous = true;
            }
        }

        // The returned indexes are discarded; configure calls these lookups so any exception they
        // raise against the current specs stops configuration, and execute resolves the indexes
        // again.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column1.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_column2.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[2], m_column3.getStringValue());

        // With synthesis codes on, each table must contain its configured properties column; a
        // null name or an unknown column throws through findPropertiesColumnIndex.
        if (m_synthesisCode) {
        	findPropertiesColumnIndex(inSpecs[0], m_reactant1PropertiesColumn);
        	findPropertiesColumnIndex(inSpecs[1], m_reactant2PropertiesColumn);
        	findPropertiesColumnIndex(inSpecs[2], m_reactant3PropertiesColumn);
        }

        // Both specs come from the same helper; the unreacted spec is the reacted one without
        // product and synthesis code columns.
        DataTableSpec outSpec1 = createOutSpec(inSpecs[0], inSpecs[1], inSpecs[2], true);
        DataTableSpec outSpec2 = createOutSpec(inSpecs[0], inSpecs[1], inSpecs[2], false);
        return new DataTableSpec[]{outSpec1, outSpec2};
    }

    /**
     * All three inputs are declared non-streamable, so runFinal receives PortObjectInput holding
     * whole tables that can be iterated repeatedly, as the combinatorial loop needs.
     */
    public InputPortRole[] getInputPortRoles() {
    	// 3 InputPortRole objects are needed
    	InputPortRole in1 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
    	InputPortRole in2 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
    	InputPortRole in3 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;

    	return new InputPortRole[]{in1, in2, in3};
    }

    /**
     * Both outputs are non-distributed, so one operator instance writes every row of each output.
     */
    public OutputPortRole[] getOutputPortRoles() {
    	// 2 OutputPortRole objects are needed
    	OutputPortRole out1 = OutputPortRole.NONDISTRIBUTED;
    	OutputPortRole out2 = OutputPortRole.NONDISTRIBUTED;

    	return new OutputPortRole[]{out1, out2};
    }

    /**
     * Resolves a properties column name to its index; null means the setting was never configured
     * and is rejected with "Not configured yet", and an unknown name is rejected too, so a
     * returned index is never negative.
     */
    private int findPropertiesColumnIndex(final DataTableSpec spec, final String column) throws InvalidSettingsException {
        if (column == null) {
            throw new InvalidSettingsException("Not configured yet");
        }
        int columnIndex = spec.findColumnIndex(column);
        if (columnIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + column);
        }
        return columnIndex;
    }

    /**
     * Builds an output spec from the kept columns of tables 0, 1 and 2 in that order, chosen
     * exactly as the row loops choose cells, then for the reacted table appends product and
     * optional synthesis code columns. It reads the chosen reaction to learn the product count, so
     * Product mode with two products and synthesis codes adds four columns.
     */
    private DataTableSpec createOutSpec(final DataTableSpec spec0, final DataTableSpec spec1, final DataTableSpec spec2, final boolean isReacted)
    		throws InvalidSettingsException {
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
            // Names are made unique across all three tables as they are added, so a second
            // "Structure" column coming from table 1 becomes "Structure (#1)".
            for (final DataColumnSpec cspec : spec0) {
            	String fieldName = cspec.getName();
            	if (m_keepProperties1) {
            		columnNames.add(getUniqueColumnName(columnNames, fieldName));
            		columnTypes.add(cspec.getType());
            	} else {
            		if (fieldName.equals(m_column1.getStringValue())) {
                		columnNames.add(getUniqueColumnName(columnNames, fieldName));
                		columnTypes.add(cspec.getType());
            		}
            	}
            }
        	// The two lists must grow in lock step; this assert is only evaluated when assertions
        	// are enabled.
        	assert(columnNames.size() == columnTypes.size());
            for (final DataColumnSpec cspec : spec1) {
            	String fieldName = cspec.getName();
            	if (m_keepProperties2) {
            		columnNames.add(getUniqueColumnName(columnNames, fieldName));
            		columnTypes.add(cspec.getType());
            	} else {
            		if (fieldName.equals(m_column2.getStringValue())) {
                		columnNames.add(getUniqueColumnName(columnNames, fieldName));
                		columnTypes.add(cspec.getType());
            		}
            	}
            }
        	assert(columnNames.size() == columnTypes.size());
            for (final DataColumnSpec cspec : spec2) {
            	String fieldName = cspec.getName();
            	if (m_keepProperties3) {
            		columnNames.add(getUniqueColumnName(columnNames, fieldName));
            		columnTypes.add(cspec.getType());
            	} else {
            		if (fieldName.equals(m_column3.getStringValue())) {
                		columnNames.add(getUniqueColumnName(columnNames, fieldName));
                		columnTypes.add(cspec.getType());
            		}
            	}
            }
        	assert(columnNames.size() == columnTypes.size());
            // Column specs are created only after all three tables are scanned, pairing each
            // unique name with the type collected at the same position.
            for (int i = 0; i < columnNames.size(); i++) {
            	outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i), columnTypes.get(i)).createSpec());
            }

            if (isReacted) {
            	if (m_outputType.equals("Product")) {
            		// In reverse mode the reaction's reactants become the outputs, so their count
            		// sets the number of product columns; the loops add one cell, plus one code,
            		// per product returned by react, and rows fit this spec only when those counts
            		// agree.
            		int productCount = m_reverse ? rxmol.getReactantCount() : rxmol.getProductCount();
    	            for (int i = 0; i < productCount; i++) {
    	            	// Product columns are numbered from 1 and made unique against the input
    	            	// column names gathered in columnNames.
    	            	String columnName = "Product molecule" + (i + 1);
    	            	outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName), MrvAdapterCell.RAW_TYPE).createSpec());
    	            	if (m_synthesisCode) {
    	            		String columnName1 = m_synthesisCodeColumnName + (i + 1);
    	            		outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName1), StringCell.TYPE).createSpec());
    	            	}
    	            }
            	} else {
                	// Every output type other than "Product" gets one structure column holding the
                	// whole reaction and, with synthesis codes, one code column named exactly
                	// m_synthesisCodeColumnName.
                	String columnName = "Reaction";
                	outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName), MrvAdapterCell.RAW_TYPE).createSpec());
                	if (m_synthesisCode) {
                		String columnName1 = m_synthesisCodeColumnName;
                		outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(columnNames, columnName1), StringCell.TYPE).createSpec());
                	}
            	}
            }
            DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
            return outSpec;
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Close errors are ignored so they cannot mask the spec result or an earlier
            // exception.
            try {
                if (importer != null)
                    importer.close();
            } catch (final IOException ioe) {}
        }
    }

    /**
     * Returns the given column name replaced by "name (#1)" or similar if the
     * name is already contained in the given list of column names.
     * @param columnNames The column names to test against.
     * @param columnName The name of the new column.
     * @return The new unique name.
     */
    private String getUniqueColumnName(final List<String> columnNames, final String columnName) {
        // A null name is rejected before the loop, since contains and string concatenation would
        // otherwise accept it.
        if (columnName == null) {
            throw new NullPointerException("Column name must not be null.");
        }

        // Tries suffixes (#1), (#2) and so on until one is unused, keeping the plain name when it
        // is free; with "A" and "A (#1)" present, "A" becomes "A (#2)".
        int uniquifier = 1;
        String result = columnName;
        while (columnNames.contains(result)) {
            result = columnName + " (#" + uniquifier + ")";
            uniquifier++;
        }
        return result;
    }

    /*
     * Executes sequential type reaction.
     */
    private void executeSeqReact(final BufferedDataTable[] inData, final ExecutionContext exec,
            final BufferedDataContainer container1, final BufferedDataContainer container2, final Reactor reactor,
            final int rowCount, final int[] indexes, final String schema, final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1, final Map<RowKey, Set<RowKey>> transMap2,
            final Map<RowKey, Set<RowKey>> transMap3, final Map<RowKey, Set<RowKey>> transMap4, final Map<RowKey, Set<RowKey>> transMap5)
    		throws Exception {
        // counters[0] numbers reacted rows and counters[1] unreacted rows, and both double as row
        // key sources, so each output has its own key sequence; counters[2] counts processed
        // reactant sets for progress.
        int[] counters = new int[3];
        //
        // Run the process
        //   - the kept input columns of all input tables are output each row,
        //     followed by the reaction products.
        //
        BufferedDataTable dataTable1 = inData[0];
        BufferedDataTable dataTable2 = inData[1];
        BufferedDataTable dataTable3 = inData[2];
        // The three iterators advance together and the loop stops when the shortest table runs
        // out, so surplus rows of longer tables are neither reacted nor written to either output.
        CloseableRowIterator iterator = dataTable1.iterator();
        CloseableRowIterator iterator1 = dataTable2.iterator();
        CloseableRowIterator iterator2 = dataTable3.iterator();
        try {
        while(iterator.hasNext() && iterator1.hasNext() && iterator2.hasNext()) {
        	DataRow[] row = new DataRow[3];
        	row[0] = iterator.next();
        	row[1] = iterator1.next();
        	row[2] = iterator2.next();
            DataCell[] structureCells = new DataCell[indexes.length];
        	boolean isMissingCells = false;
        	// A missing structure in any of the three rows skips the whole triple: no output row,
        	// no hilite entry, and counters[2] is not advanced.
        	for (int i = 0; i < indexes.length; i++) {
        		structureCells[i] = row[i].getCell(indexes[i]);
            	if (structureCells[i].isMissing()) {
            		isMissingCells = true;
            		break;
            	}
        	}
            if (isMissingCells) {
            	continue;
            }

            try {
                Molecule[] mols = new Molecule[structureCells.length];
                for (int i = 0; i < structureCells.length; i++) {
                    // A failed conversion throws inside the try, so the triple is logged with its
                    // three row keys and skipped.
                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
                }
                // mols[i] comes from table i, so table order decides which reactant slot each
                // structure fills.
                reactor.setReactants(mols);

                int productListIndex = 0;
                Molecule[] products = null;
                boolean isReacted = false;
                // Each call returns one product set until null; every set becomes one reacted row,
                // so a single triple can yield several rows and, if none, isReacted stays false.
                while ((products = reactor.react()) != null) {
                	productListIndex++;
                	int productIndex = 0;
                	isReacted = true;

                    List<DataCell> cells = new ArrayList<DataCell>();
                	for (int i = 0; i < products.length; i++) {
	                	cells.add(MrvCellFactory.createAdapterCell(products[i]));
                		// One code cell follows each product's structure cell, so Product mode
                		// alternates structure and code columns just as createOutSpec declares
                		// them.
                		if (m_synthesisCode) {
                			productIndex++;
                			// Code format is schema(value0, value1, value2):setNumber, with
                			// /productNumber added in Product mode. With schema "S" and row keys
                			// Row0, Row3 and Row7, the first product of the second set gives
                			// "S(Row0, Row3, Row7):2/1".
                			StringBuilder synthesisCode = new StringBuilder();
                			synthesisCode.append(schema);
                			synthesisCode.append("(");
                			// A negative index selects the row key; otherwise the text of the
                			// properties cell is appended through its string form.
                			if (propertiesIndexes[0] < 0) {
                				synthesisCode.append(row[0].getKey().getString());
                			} else {
                				synthesisCode.append(row[0].getCell(propertiesIndexes[0]));
                			}
                			synthesisCode.append(", ");
                			if (propertiesIndexes[1] < 0) {
                				synthesisCode.append(row[1].getKey().getString());
                			} else {
                				synthesisCode.append(row[1].getCell(propertiesIndexes[1]));
                			}
                			synthesisCode.append(", ");
                			if (propertiesIndexes[2] < 0) {
                				synthesisCode.append(row[2].getKey().getString());
                			} else {
                				synthesisCode.append(row[2].getCell(propertiesIndexes[2]));
                			}
                			synthesisCode.append("):");
                			synthesisCode.append(productListIndex);
                			if (m_outputType.equals("Product")) {
                				synthesisCode.append("/");
                				synthesisCode.append(productIndex);
                			}
                			cells.add(new StringCell(synthesisCode.toString()));
                		}
                	}

                    // The key comes from counters[0] before the increment at the end of this
                    // iteration, so reacted keys are built from 0, 1, 2 and so on in the order
                    // rows are added.
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    // Kept input cells are gathered with the same table order and column filter as
                    // createOutSpec, so tmpRow matches the leading columns of the reacted spec.
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); i++) {
                    	if (m_keepProperties1) {
                    		tmpCells.add(row[0].getCell(i));
                    	} else {
                    		if (i == indexes[0]) {
                    			tmpCells.add(row[0].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[1].getNumCells(); i++) {
                    	if (m_keepProperties2) {
                    		tmpCells.add(row[1].getCell(i));
                    	} else {
                    		if (i == indexes[1]) {
                    			tmpCells.add(row[1].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[2].getNumCells(); i++) {
                    	if (m_keepProperties3) {
                    		tmpCells.add(row[2].getCell(i));
                    	} else {
                    		if (i == indexes[2]) {
                    			tmpCells.add(row[2].getCell(i));
                    		}
                    	}
                    }
                	// Both halves get the same key; the joined row's key is the one recorded in
                	// the hilite maps below.
                	DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);

                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    container1.addRowToTable(allRow);

        			// Each input row key maps to the set of reacted keys built from it; in
        			// sequential mode a row belongs to one triple only, but several product sets
        			// give it several keys. LinkedHashSet ignores duplicates and keeps insertion
        			// order.
        			if (transMap0.containsKey(row[0].getKey())) {
        				transMap0.get(row[0].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap0.put(row[0].getKey(), set);
        			}
        			if (transMap1.containsKey(row[1].getKey())) {
        				transMap1.get(row[1].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap1.put(row[1].getKey(), set);
        			}
        			// Tri-reactant
        			if (transMap2.containsKey(row[2].getKey())) {
        				transMap2.get(row[2].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap2.put(row[2].getKey(), set);
        			}

                    // The pre-increment advances the reacted counter and shows the 1-based number
                    // of reacted rows written so far.
                    exec.setMessage("Processing row nr. " + (++counters[0]));
                }

                // This may be called in case no products were obtained.
            	if (!isReacted) {
                    // Unreacted rows take keys from their own counter and carry only the kept
                    // input columns, matching the spec built with isReacted false.
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); i++) {
                    	if (m_keepProperties1) {
                    		tmpCells.add(row[0].getCell(i));
                    	} else {
                    		if (i == indexes[0]) {
                    			tmpCells.add(row[0].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[1].getNumCells(); i++) {
                    	if (m_keepProperties2) {
                    		tmpCells.add(row[1].getCell(i));
                    	} else {
                    		if (i == indexes[1]) {
                    			tmpCells.add(row[1].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[2].getNumCells(); i++) {
                    	if (m_keepProperties3) {
                    		tmpCells.add(row[2].getCell(i));
                    	} else {
                    		if (i == indexes[2]) {
                    			tmpCells.add(row[2].getCell(i));
                    		}
                    	}
                    }
                	DataRow allRow = new DefaultRow(rowId, tmpCells);
                    container2.addRowToTable(allRow);
        			// Maps 3-5 tie input rows to unreacted output rows, feeding the translators
        			// attached to output port 1.
        			if (transMap3.containsKey(row[0].getKey())) {
        				transMap3.get(row[0].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap3.put(row[0].getKey(), set);
        			}
        			if (transMap4.containsKey(row[1].getKey())) {
        				transMap4.get(row[1].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap4.put(row[1].getKey(), set);
        			}
        			// Tri-reactant
        			if (transMap5.containsKey(row[2].getKey())) {
        				transMap5.get(row[2].getKey()).add(allRow.getKey());
        			} else {
        				Set<RowKey> set = new LinkedHashSet<RowKey>();
        				set.add(allRow.getKey());
        				transMap5.put(row[2].getKey(), set);
        			}
        			exec.setMessage("Processing row nr. " + (++counters[1]));
            	}
                // Progress is the number of sets finished before this one divided by the expected
                // count from execute; cancellation is checked once per triple, after its rows are
                // written.
                exec.setProgress(counters[2] / (double) rowCount);
                exec.checkCanceled();
            } catch (final MolFormatException e) {
            	// Per-triple failures are logged with all three row keys and the triple is
            	// dropped; reacted rows already added for it before the failure stay in the
            	// output.
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            } catch (final ReactionException e) {
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            } catch (final CanceledExecutionException e) {
                // the progress monitor has canceled the execution
                throw e;
            } catch (final Exception e) {
            	// Any other exception is logged the same way, so one bad structure does not stop
            	// the run.
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            }
            // Counts every triple that reached the try, including failed ones, so progress keeps
            // moving past errors.
            counters[2]++;
        }
        } finally {
            // Iterators are closed in finally, so they are released on cancellation and on any
            // rethrown exception as well.
            iterator.close();
            iterator1.close();
            iterator2.close();
        }
    }

    /*
     * Executes combinatorial type reaction.
     */
    private void executeCombReact(final BufferedDataTable[] inData, final ExecutionContext exec,
            final BufferedDataContainer container1, final BufferedDataContainer container2, final Reactor reactor,
            final int rowCount, final int[] indexes, final String schema, final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1, final Map<RowKey, Set<RowKey>> transMap2,
            final Map<RowKey, Set<RowKey>> transMap3, final Map<RowKey, Set<RowKey>> transMap4, final Map<RowKey, Set<RowKey>> transMap5)
    		throws Exception {
        // Counters play the same roles as in the sequential loop; here the for-each loops start a
        // fresh iteration over tables 1 and 2 for every outer row.
        int[] counters = new int[3];

        // structureCells is shared across loop levels: slot 0 is set by the outer loop and stays
        // valid while the inner loops overwrite slots 1 and 2.
        DataCell[] structureCells = new DataCell[3];
        //
        // Run the process
        //   - the kept input columns of all input tables are output each row,
        //     followed by the reaction products.
        //
        BufferedDataTable dataTable1 = inData[0];
        BufferedDataTable dataTable2 = inData[1];
        BufferedDataTable dataTable3 = inData[2];
        // A missing structure skips that row and every triple containing it; with 10, 8 and 12
        // rows and one missing in table 0 only, 9 x 8 x 12 = 864 triples are reacted.
        for (DataRow row0 : dataTable1) {
        	structureCells[0] = row0.getCell(indexes[0]);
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
		                Molecule[] mols = new Molecule[structureCells.length];
		                for (int i = 0; i < structureCells.length; i++) {
		                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
		                }
		                reactor.setReactants(mols);

		                int productListIndex = 0;
		                Molecule[] products = null;
		                boolean isReacted = false;
		                // Each triple may give several reacted rows, one per product set, numbered
		                // by productListIndex from 1.
		                while ((products = reactor.react()) != null) {
		                	productListIndex++;
		                	int productIndex = 0;
		                	isReacted = true;

		                    List<DataCell> cells = new ArrayList<DataCell>();
		                	for (int i = 0; i < products.length; i++) {
			                	cells.add(MrvCellFactory.createAdapterCell(products[i]));
		                		if (m_synthesisCode) {
		                			// productIndex restarts at 0 for every product set, so codes
		                			// number products within their set: 1/1, 1/2, 2/1 and so on.
		                			productIndex++;
		                			StringBuilder synthesisCode = new StringBuilder();
		                			synthesisCode.append(schema);
		                			synthesisCode.append("(");
		                			if (propertiesIndexes[0] < 0) {
		                				synthesisCode.append(row0.getKey().getString());
		                			} else {
		    	                		synthesisCode.append(row0.getCell(propertiesIndexes[0]));
		                			}
		                			synthesisCode.append(", ");
		                			if (propertiesIndexes[1] < 0) {
		                				synthesisCode.append(row1.getKey().getString());
		                			} else {
		    	                		synthesisCode.append(row1.getCell(propertiesIndexes[1]));
		                			}
		                			synthesisCode.append(", ");
		                			if (propertiesIndexes[2] < 0) {
		                				synthesisCode.append(row2.getKey().getString());
		                			} else {
		    	                		synthesisCode.append(row2.getCell(propertiesIndexes[2]));
		                			}
		                			synthesisCode.append("):");
		                			synthesisCode.append(productListIndex);
		                			if (m_outputType.equals("Product")) {
		                				synthesisCode.append("/");
		                				synthesisCode.append(productIndex);
		                			}
		                			cells.add(new StringCell(synthesisCode.toString()));
		                		}
		                	}

		                    RowKey rowId = RowKey.createRowKey(counters[0]);
		                    List<DataCell> tmpCells = new ArrayList<DataCell>();
		                    for (int i = 0; i < row0.getNumCells(); i++) {
		                    	if (m_keepProperties1) {
		                    		tmpCells.add(row0.getCell(i));
		                    	} else {
		                    		if (i == indexes[0]) {
		                    			tmpCells.add(row0.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row1.getNumCells(); i++) {
		                    	if (m_keepProperties2) {
		                    		tmpCells.add(row1.getCell(i));
		                    	} else {
		                    		if (i == indexes[1]) {
		                    			tmpCells.add(row1.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row2.getNumCells(); i++) {
		                    	if (m_keepProperties3) {
		                    		tmpCells.add(row2.getCell(i));
		                    	} else {
		                    		if (i == indexes[2]) {
		                    			tmpCells.add(row2.getCell(i));
		                    		}
		                    	}
		                    }
		                	DataRow tmpRow = new DefaultRow(rowId, tmpCells);
		                    DataRow rstRow = new DefaultRow(rowId, cells);

		                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
		                    container1.addRowToTable(allRow);

		        			// In combinatorial mode one input row takes part in many triples, so
		        			// its set in maps 0-2 can collect keys from across the whole cross
		        			// product.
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
		        			// Tri-reactant
		        			if (transMap2.containsKey(row2.getKey())) {
		        				transMap2.get(row2.getKey()).add(allRow.getKey());
		        			} else {
		        				Set<RowKey> set = new LinkedHashSet<RowKey>();
		        				set.add(allRow.getKey());
		        				transMap2.put(row2.getKey(), set);
		        			}

		                    exec.setMessage("Processing row nr. " + (++counters[0]));
		                }

		                // This may be called in case no products were obtained.
		            	if (!isReacted) {
		                    RowKey rowId = RowKey.createRowKey(counters[1]);
		                    List<DataCell> tmpCells = new ArrayList<DataCell>();
		                    for (int i = 0; i < row0.getNumCells(); i++) {
		                    	if (m_keepProperties1) {
		                    		tmpCells.add(row0.getCell(i));
		                    	} else {
		                    		if (i == indexes[0]) {
		                    			tmpCells.add(row0.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row1.getNumCells(); i++) {
		                    	if (m_keepProperties2) {
		                    		tmpCells.add(row1.getCell(i));
		                    	} else {
		                    		if (i == indexes[1]) {
		                    			tmpCells.add(row1.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row2.getNumCells(); i++) {
		                    	if (m_keepProperties3) {
		                    		tmpCells.add(row2.getCell(i));
		                    	} else {
		                    		if (i == indexes[2]) {
		                    			tmpCells.add(row2.getCell(i));
		                    		}
		                    	}
		                    }
		                	DataRow allRow = new DefaultRow(rowId, tmpCells);
		                    container2.addRowToTable(allRow);
		        			// Maps 3-5 likewise gather every unreacted row key of each triple an
		        			// input row appeared in.
		        			if (transMap3.containsKey(row0.getKey())) {
		        				transMap3.get(row0.getKey()).add(allRow.getKey());
		        			} else {
		        				Set<RowKey> set = new LinkedHashSet<RowKey>();
		        				set.add(allRow.getKey());
		        				transMap3.put(row0.getKey(), set);
		        			}
		        			if (transMap4.containsKey(row1.getKey())) {
		        				transMap4.get(row1.getKey()).add(allRow.getKey());
		        			} else {
		        				Set<RowKey> set = new LinkedHashSet<RowKey>();
		        				set.add(allRow.getKey());
		        				transMap4.put(row1.getKey(), set);
		        			}
		        			if (transMap5.containsKey(row2.getKey())) {
		        				transMap5.get(row2.getKey()).add(allRow.getKey());
		        			} else {
		        				Set<RowKey> set = new LinkedHashSet<RowKey>();
		        				set.add(allRow.getKey());
		        				transMap5.put(row2.getKey(), set);
		        			}
		                    exec.setMessage("Processing row nr. " + (++counters[1]));
		            	}
		                // The divisor is the product of the non-missing counts, equal to the
		                // number of triples that reach this line when none fails.
		                exec.setProgress(counters[2] / (double) rowCount);
		                exec.checkCanceled();
		            } catch (final MolFormatException e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            } catch (final ReactionException e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            } catch (final CanceledExecutionException e) {
		                // the progress monitor has canceled the execution
		                throw e;
		            } catch (final LicenseException e) {
		                // license problems abort the execution
		                throw e;
		            } catch (final Exception e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            }
		            // Advanced after the try so a logged failure still moves progress forward.
		            counters[2]++;
                }
            }
        }
    }

    /*
     * Executes sequential type reaction (for streamable execution).
     */
    private void executeSeqReact(final PortObjectInput[] inData, final ExecutionContext exec,
    		final RowOutput outData1, final RowOutput outData2, final Reactor reactor,
    		final int[] indexes, final String schema, final int[] propertiesIndexes)
    		throws Exception {
        // Only the two row key counters are kept here; no progress is reported because this path
        // computes no expected row count.
        int[] counters = new int[2];
        //
        // Run the process
        //   - the kept input columns of all input tables are output each row,
        //     followed by the reaction products.
        //
        BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
        BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();
        BufferedDataTable dataTable3 = (BufferedDataTable)inData[2].getPortObject();
        CloseableRowIterator iterator = dataTable1.iterator();
        CloseableRowIterator iterator1 = dataTable2.iterator();
        CloseableRowIterator iterator2 = dataTable3.iterator();
        try {
        // Zips the three tables by position as the batch version does, stopping at the shortest
        // table and skipping triples with a missing structure.
        while(iterator.hasNext() && iterator1.hasNext() && iterator2.hasNext()) {
        	DataRow[] row = new DataRow[3];
        	row[0] = iterator.next();
        	row[1] = iterator1.next();
        	row[2] = iterator2.next();
            DataCell[] structureCells = new DataCell[indexes.length];
        	boolean isMissingCells = false;
        	for (int i = 0; i < indexes.length; i++) {
        		structureCells[i] = row[i].getCell(indexes[i]);
            	if (structureCells[i].isMissing()) {
            		isMissingCells = true;
            		break;
            	}
        	}
            if (isMissingCells) {
            	continue;
            }

            try {
                Molecule[] mols = new Molecule[structureCells.length];
                for (int i = 0; i < structureCells.length; i++) {
                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
                }
                reactor.setReactants(mols);

                int productListIndex = 0;
                Molecule[] products = null;
                boolean isReacted = false;
                while ((products = reactor.react()) != null) {
                	productListIndex++;
                	int productIndex = 0;
                	isReacted = true;

                    List<DataCell> cells = new ArrayList<DataCell>();
                	for (int i = 0; i < products.length; i++) {
	                	cells.add(MrvCellFactory.createAdapterCell(products[i]));
                		if (m_synthesisCode) {
                			productIndex++;
                			StringBuilder synthesisCode = new StringBuilder();
                			synthesisCode.append(schema);
                			synthesisCode.append("(");
                			if (propertiesIndexes[0] < 0) {
                				synthesisCode.append(row[0].getKey().getString());
                			} else {
                				synthesisCode.append(row[0].getCell(propertiesIndexes[0]));
                			}
                			synthesisCode.append(", ");
                			if (propertiesIndexes[1] < 0) {
                				synthesisCode.append(row[1].getKey().getString());
                			} else {
                				synthesisCode.append(row[1].getCell(propertiesIndexes[1]));
                			}
                			synthesisCode.append(", ");
                			if (propertiesIndexes[2] < 0) {
                				synthesisCode.append(row[2].getKey().getString());
                			} else {
                				synthesisCode.append(row[2].getCell(propertiesIndexes[2]));
                			}
                			synthesisCode.append("):");
                			synthesisCode.append(productListIndex);
                			if (m_outputType.equals("Product")) {
                				synthesisCode.append("/");
                				synthesisCode.append(productIndex);
                			}
                			cells.add(new StringCell(synthesisCode.toString()));
                		}
                	}

                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); i++) {
                    	if (m_keepProperties1) {
                    		tmpCells.add(row[0].getCell(i));
                    	} else {
                    		if (i == indexes[0]) {
                    			tmpCells.add(row[0].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[1].getNumCells(); i++) {
                    	if (m_keepProperties2) {
                    		tmpCells.add(row[1].getCell(i));
                    	} else {
                    		if (i == indexes[1]) {
                    			tmpCells.add(row[1].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[2].getNumCells(); i++) {
                    	if (m_keepProperties3) {
                    		tmpCells.add(row[2].getCell(i));
                    	} else {
                    		if (i == indexes[2]) {
                    			tmpCells.add(row[2].getCell(i));
                    		}
                    	}
                    }
                	DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);

                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    // Rows are pushed straight to the output instead of a container, and no hilite
                    // mapping is recorded on this path.
                    outData1.push(allRow);

                    // Incremented after the push so the next reacted row gets the next key.
                    counters[0]++;
                }

                // This may be called in case no products were obtained.
            	if (!isReacted) {
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); i++) {
                    	if (m_keepProperties1) {
                    		tmpCells.add(row[0].getCell(i));
                    	} else {
                    		if (i == indexes[0]) {
                    			tmpCells.add(row[0].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[1].getNumCells(); i++) {
                    	if (m_keepProperties2) {
                    		tmpCells.add(row[1].getCell(i));
                    	} else {
                    		if (i == indexes[1]) {
                    			tmpCells.add(row[1].getCell(i));
                    		}
                    	}
                    }
                    for (int i = 0; i < row[2].getNumCells(); i++) {
                    	if (m_keepProperties3) {
                    		tmpCells.add(row[2].getCell(i));
                    	} else {
                    		if (i == indexes[2]) {
                    			tmpCells.add(row[2].getCell(i));
                    		}
                    	}
                    }
                	DataRow allRow = new DefaultRow(rowId, tmpCells);
                    outData2.push(allRow);

        			counters[1]++;
            	}
                // Only cancellation is checked per triple; there is no progress update here.
                exec.checkCanceled();
            } catch (final MolFormatException e) {
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            } catch (final ReactionException e) {
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            } catch (final CanceledExecutionException e) {
                // the progress monitor has canceled the execution
                throw e;
            } catch (final LicenseException e) {
                // license problems abort the execution
                throw e;
            } catch (final Exception e) {
            	LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString() + "," + row[2].getKey().getString()
            			+ " : " + e.getMessage(), e);
            }
        }
        } finally {
            iterator.close();
            iterator1.close();
            iterator2.close();
        }
    }

    /*
     * Executes combinatorial type reaction (for streamable execution).
     */
    private void executeCombReact(final PortObjectInput[] inData, final ExecutionContext exec,
    		final RowOutput outData1, final RowOutput outData2, final Reactor reactor,
    		final int[] indexes, final String schema, final int[] propertiesIndexes)
    		throws Exception {
        // Counter 0 keys reacted rows and counter 1 unreacted rows, each starting at 0.
        int[] counters = new int[2];

        DataCell[] structureCells = new DataCell[3];
        //
        // Run the process
        //   - the kept input columns of all input tables are output each row,
        //     followed by the reaction products.
        //
        BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
        BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();
        BufferedDataTable dataTable3 = (BufferedDataTable)inData[2].getPortObject();
        // Table 0 is read once; for every kept row, tables 1 and 2 are iterated in full again, so
        // work grows with the product of the three sizes.
        for (DataRow row0 : dataTable1) {
        	structureCells[0] = row0.getCell(indexes[0]);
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
		                Molecule[] mols = new Molecule[structureCells.length];
		                for (int i = 0; i < structureCells.length; i++) {
		                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
		                }
		                reactor.setReactants(mols);

		                int productListIndex = 0;
		                Molecule[] products = null;
		                boolean isReacted = false;
		                while ((products = reactor.react()) != null) {
		                	productListIndex++;
		                	int productIndex = 0;
		                	isReacted = true;

		                    List<DataCell> cells = new ArrayList<DataCell>();
		                	for (int i = 0; i < products.length; i++) {
		                		cells.add(MrvCellFactory.createAdapterCell(products[i]));
		                		if (m_synthesisCode) {
		                			productIndex++;
		                			StringBuilder synthesisCode = new StringBuilder();
		                			synthesisCode.append(schema);
		                			synthesisCode.append("(");
		                			if (propertiesIndexes[0] < 0) {
		                				synthesisCode.append(row0.getKey().getString());
		                			} else {
		                				synthesisCode.append(row0.getCell(propertiesIndexes[0]));
		                			}
		                			synthesisCode.append(", ");
		                			if (propertiesIndexes[1] < 0) {
		                				synthesisCode.append(row1.getKey().getString());
		                			} else {
		                				synthesisCode.append(row1.getCell(propertiesIndexes[1]));
		                			}
		                			synthesisCode.append(", ");
		                			if (propertiesIndexes[2] < 0) {
		                				synthesisCode.append(row2.getKey().getString());
		                			} else {
		                				synthesisCode.append(row2.getCell(propertiesIndexes[2]));
		                			}
		                			synthesisCode.append("):");
		                			synthesisCode.append(productListIndex);
		                			if (m_outputType.equals("Product")) {
		                				synthesisCode.append("/");
		                				synthesisCode.append(productIndex);
		                			}
		                			cells.add(new StringCell(synthesisCode.toString()));
		                		}
		                	}

		                    RowKey rowId = RowKey.createRowKey(counters[0]);
		                    List<DataCell> tmpCells = new ArrayList<DataCell>();
		                    for (int i = 0; i < row0.getNumCells(); i++) {
		                    	if (m_keepProperties1) {
		                    		tmpCells.add(row0.getCell(i));
		                    	} else {
		                    		if (i == indexes[0]) {
		                    			tmpCells.add(row0.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row1.getNumCells(); i++) {
		                    	if (m_keepProperties2) {
		                    		tmpCells.add(row1.getCell(i));
		                    	} else {
		                    		if (i == indexes[1]) {
		                    			tmpCells.add(row1.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row2.getNumCells(); i++) {
		                    	if (m_keepProperties3) {
		                    		tmpCells.add(row2.getCell(i));
		                    	} else {
		                    		if (i == indexes[2]) {
		                    			tmpCells.add(row2.getCell(i));
		                    		}
		                    	}
		                    }
		                	DataRow tmpRow = new DefaultRow(rowId, tmpCells);
		                    DataRow rstRow = new DefaultRow(rowId, cells);

		                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
		                    // Pushed immediately; nothing records which input rows produced it.
		                    outData1.push(allRow);

		                    counters[0]++;
		                }

		                // This may be called in case no products were obtained.
		            	if (!isReacted) {
		                    RowKey rowId = RowKey.createRowKey(counters[1]);
		                    List<DataCell> tmpCells = new ArrayList<DataCell>();
		                    for (int i = 0; i < row0.getNumCells(); i++) {
		                    	if (m_keepProperties1) {
		                    		tmpCells.add(row0.getCell(i));
		                    	} else {
		                    		if (i == indexes[0]) {
		                    			tmpCells.add(row0.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row1.getNumCells(); i++) {
		                    	if (m_keepProperties2) {
		                    		tmpCells.add(row1.getCell(i));
		                    	} else {
		                    		if (i == indexes[1]) {
		                    			tmpCells.add(row1.getCell(i));
		                    		}
		                    	}
		                    }
		                    for (int i = 0; i < row2.getNumCells(); i++) {
		                    	if (m_keepProperties3) {
		                    		tmpCells.add(row2.getCell(i));
		                    	} else {
		                    		if (i == indexes[2]) {
		                    			tmpCells.add(row2.getCell(i));
		                    		}
		                    	}
		                    }
		                	DataRow allRow = new DefaultRow(rowId, tmpCells);
		                    outData2.push(allRow);

		        			counters[1]++;
		            	}
		                exec.checkCanceled();
		            } catch (final MolFormatException e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            } catch (final ReactionException e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            } catch (final CanceledExecutionException e) {
		                // the progress monitor has canceled the execution
		                throw e;
		            } catch (final LicenseException e) {
		                // license problems abort the execution
		                throw e;
		            } catch (final Exception e) {
		            	LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + "," + row2.getKey().getString()
		            			+ " : " + e.getMessage(), e);
		            }
                }
            }
        }
    }

    /**
     * Each input port owns two translators that forward highlights from its handler, one into the
     * reacted output handler and one into the unreacted one. A non-null handler replaces both with
     * fresh translators bound to it, dropping any mapper set by execute or loadInternals; a null
     * handler keeps the old translators but clears their mapper and targets and reconnects them to
     * the outputs.
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
    	// Port 0 owns translators 0 and 3, port 1 owns 1 and 4, port 2 owns 2 and 5, matching the
    	// numbering of the maps built in the execute loops.
    	if(inIndex == IN_PORT_0) {
    		if (m_hiLiteTrans0 != null) {
    			m_hiLiteTrans0.removeAllToHiliteHandlers();
    			m_hiLiteTrans0.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
    			}
    		}
    		if (m_hiLiteTrans3 != null) {
    			m_hiLiteTrans3.removeAllToHiliteHandlers();
    			m_hiLiteTrans3.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
    			}
    		}
    		if (hiLiteHdl != null) {
	        	m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
	        	m_hiLiteTrans3 = new HiLiteTranslator(hiLiteHdl);
	    		m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
	    		m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
    		}
    	}
    	if(inIndex == IN_PORT_1) {
    		if (m_hiLiteTrans1 != null) {
    			m_hiLiteTrans1.removeAllToHiliteHandlers();
    			m_hiLiteTrans1.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
    			}
    		}
    		if (m_hiLiteTrans4 != null) {
    			m_hiLiteTrans4.removeAllToHiliteHandlers();
    			m_hiLiteTrans4.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans4.addToHiLiteHandler(m_outHiLiteHdl1);
    			}
    		}
    		if (hiLiteHdl != null) {
    			m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
    			m_hiLiteTrans4 = new HiLiteTranslator(hiLiteHdl);
	    		m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
	    		m_hiLiteTrans4.addToHiLiteHandler(m_outHiLiteHdl1);
    		}
    	}
    	if(inIndex == IN_PORT_2) {
    		if (m_hiLiteTrans2 != null) {
    			m_hiLiteTrans2.removeAllToHiliteHandlers();
    			m_hiLiteTrans2.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl0);
    			}
    		}
    		if (m_hiLiteTrans5 != null) {
    			m_hiLiteTrans5.removeAllToHiliteHandlers();
    			m_hiLiteTrans5.setMapper(null);
    			if (hiLiteHdl == null) {
    				m_hiLiteTrans5.addToHiLiteHandler(m_outHiLiteHdl1);
    			}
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
     * Output ports 0 and 1 get the handlers the translators feed; any other index falls back to
     * the superclass.
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        if(outIndex == OUT_PORT_0) {
        	return m_outHiLiteHdl0;
        } else if(outIndex == OUT_PORT_1) {
        	return m_outHiLiteHdl1;
        } else {
        	return super.getOutHiLiteHandler(outIndex);
        }
    }

    /**
     * The operator ignores partition info and specs and keeps no internals, since saveInternals
     * returns null; runFinal casts each port to its expected kind and delegates to the streamable
     * execute.
     */
    @Override
	public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
    		throws InvalidSettingsException {
        return new StreamableOperator() {
        	public StreamableOperatorInternals saveInternals() {
        		return null;
        	}

			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
                // The casts rely on getInputPortRoles declaring non-streamable inputs, which
                // arrive as PortObjectInput, and on the two data outputs arriving as RowOutput.
                PortObjectInput in1 = (PortObjectInput)inputs[0];
                PortObjectInput in2 = (PortObjectInput)inputs[1];
                PortObjectInput in3 = (PortObjectInput)inputs[2];
                PortObjectInput[] in = new PortObjectInput[] { in1, in2, in3 };

                RowOutput out1 = (RowOutput)outputs[0];
                RowOutput out2 = (RowOutput)outputs[1];

				TriReactorNodeModel.this.execute(in, out1, out2, exec);
			}
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in validateSettings and
        // loadValidatedSettingsFrom; unset rule expressions and column names are written as null
        // and read back with null defaults.
        settings.addString("file_name" , m_fileName);
        settings.addInt("reactions" , m_reactions);
        settings.addString("reactivity" , m_reactivity);
        settings.addString("selectivity" , m_selectivity);
        settings.addString("tolerance" , m_tolerance);
        settings.addString("exclude" , m_exclude);
        settings.addBoolean("reverse" , m_reverse);
        settings.addBoolean("keepProperties1" , m_keepProperties1);
        settings.addBoolean("keepProperties2" , m_keepProperties2);
        settings.addBoolean("keepProperties3" , m_keepProperties3);
        settings.addString("combType" , m_combType);
        settings.addString("outputType" , m_outputType);
        settings.addString("mappingStyle" , m_mappingStyle);
        settings.addBoolean("reactionCenterMark" , m_reactionCenterMark);
        settings.addIntArray("ratio" , m_ratio);
        settings.addBoolean("showUnsuccessfulReactions" , m_showUnsuccessfulReactions);
        settings.addBoolean("single" , m_single);
        settings.addBoolean("ignoreReactivity" , m_ignoreReactivity);
        settings.addBoolean("ignoreSelectivity" , m_ignoreSelectivity);
        settings.addBoolean("ignoreTolerance" , m_ignoreTolerance);
        settings.addBoolean("synthesisCode" , m_synthesisCode);
        settings.addString("reaction_properties_column", m_reactionPropertiesColumn);
        settings.addString("reactant1_properties_column", m_reactant1PropertiesColumn);
        settings.addString("reactant2_properties_column", m_reactant2PropertiesColumn);
        settings.addString("reactant3_properties_column", m_reactant3PropertiesColumn);
        settings.addString("synthesisCodeColumnName" , m_synthesisCodeColumnName);

        // Each column model writes under its own key next to the plain settings above.
        m_column1.saveSettingsTo(settings);
        m_column2.saveSettingsTo(settings);
        m_column3.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Keys read without a default must be present; the rest fall back, such as synthesisCode
        // to false and synthesisCodeColumnName to the default name, so settings lacking those keys
        // still load.
        m_fileName = settings.getString("file_name");
        m_reactions = settings.getInt("reactions");
        m_reactivity = settings.getString("reactivity" , null);
        m_selectivity = settings.getString("selectivity" , null);
        m_tolerance = settings.getString("tolerance" , null);
        m_exclude = settings.getString("exclude" , null);
        m_reverse = settings.getBoolean("reverse");
        m_keepProperties1 = settings.getBoolean("keepProperties1");
        m_keepProperties2 = settings.getBoolean("keepProperties2");
        m_keepProperties3 = settings.getBoolean("keepProperties3");
        m_combType = settings.getString("combType");
        m_outputType = settings.getString("outputType");
        m_mappingStyle = settings.getString("mappingStyle");
        m_reactionCenterMark = settings.getBoolean("reactionCenterMark" , false);
        // The ratio array is taken as stored; validateSettings has already checked its shape.
        m_ratio = settings.getIntArray("ratio");
        m_showUnsuccessfulReactions = settings.getBoolean("showUnsuccessfulReactions");
        m_single = settings.getBoolean("single");
        m_ignoreReactivity = settings.getBoolean("ignoreReactivity");
        m_ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
        m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
        m_synthesisCode = settings.getBoolean("synthesisCode" , false);
        m_reactionPropertiesColumn = settings.getString("reaction_properties_column", null);
        m_reactant1PropertiesColumn = settings.getString("reactant1_properties_column", null);
        m_reactant2PropertiesColumn = settings.getString("reactant2_properties_column", null);
        m_reactant3PropertiesColumn = settings.getString("reactant3_properties_column", null);
        m_synthesisCodeColumnName = settings.getString("synthesisCodeColumnName" , DEFAULT_SYNTHESIS_CODE_NAME);

        m_column1.loadSettingsFrom(settings);
        m_column2.loadSettingsFrom(settings);
        m_column3.loadSettingsFrom(settings);

        // Each load records the file name in the history shared by all instances.
        FILE_HISTORY.add(m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads every key the loader needs so that a missing one fails here first; values read
        // only to check their presence are discarded.
        String fileName = settings.getString("file_name");
        // Only the file name is checked here; the file itself is first opened in configure.
        CheckUtils.checkStructureFileFormat(fileName);
        int reactions = settings.getInt("reactions");
        if (reactions < 0) {
            throw new InvalidSettingsException("No reaction specified.");
        }
        settings.getString("reactivity" , null);
        settings.getString("selectivity" , null);
        settings.getString("tolerance" , null);
        settings.getString("exclude" , null);
        settings.getBoolean("reverse");
        settings.getBoolean("keepProperties1");
        settings.getBoolean("keepProperties2");
        settings.getBoolean("keepProperties3");
        settings.getString("combType");
        settings.getString("outputType");
        settings.getString("mappingStyle");
        settings.getBoolean("reactionCenterMark" , false);
        int[] ratio = settings.getIntArray("ratio");
        // Ratio rules: at least one entry must be 1, none may be negative, and when an entry is 1
        // the other two must be equal. 1:2:2, 3:1:3, 1:1:1 and 1:0:0 pass; 2:2:2 fails (no 1),
        // 1:2:3 fails (unequal), -1:1:-1 fails the sign check. Indexing assumes at least three
        // entries.
        if (ratio[0] != 1 && ratio[1] != 1 && ratio[2] != 1) {
        	throw new InvalidSettingsException("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
        }
        if(ratio[0] < 0 || ratio[1] < 0 || ratio[2] < 0) {
        	throw new InvalidSettingsException("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
        }
        if (ratio[0] == 1) {
        	if (ratio[1] != ratio[2]) {
            	throw new InvalidSettingsException("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
        	}
        }
        if (ratio[1] == 1) {
        	if (ratio[0] != ratio[2]) {
            	throw new InvalidSettingsException("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
        	}
        }
        if (ratio[2] == 1) {
        	if (ratio[0] != ratio[1]) {
            	throw new InvalidSettingsException("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
        	}
        }
        settings.getBoolean("showUnsuccessfulReactions");
        settings.getBoolean("single");
        settings.getBoolean("ignoreReactivity");
        settings.getBoolean("ignoreSelectivity");
        settings.getBoolean("ignoreTolerance");
        boolean synthesisCode = settings.getBoolean("synthesisCode" , false);
        settings.getString("reaction_properties_column", null);
        settings.getString("reactant1_properties_column", null);
        settings.getString("reactant2_properties_column", null);
        settings.getString("reactant3_properties_column", null);
        String synthesisCodeColumnName = settings.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);

        // An empty column name is rejected only while synthesis codes are on; a null name passes
        // this check.
        if (  synthesisCode
        		&& synthesisCodeColumnName != null && synthesisCodeColumnName.length() == 0) {
            throw new InvalidSettingsException("Synthesis code column name is invalid.");
        }
        // The column models check their own keys last, after the plain settings.
        m_column1.validateSettings(settings);
        m_column2.validateSettings(settings);
        m_column3.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Restores the six mappers from the file saveInternals wrote, reading children 0-5 into
        // the translators with the same numbers; a malformed child is turned into an IOException.
        File file = new File(internDir, FILE_NAME);
        FileInputStream fis = new FileInputStream(file);
        Config config = (Config) NodeSettings.loadFromXML(fis);
        try {
        	Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
            m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
            
            Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
            m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
            
            Config hiLiteConfig2 = config.getConfig(CFGKEY_HILITE_2);
            m_hiLiteTrans2.setMapper(DefaultHiLiteMapper.load(hiLiteConfig2));
            
            Config hiLiteConfig3 = config.getConfig(CFGKEY_HILITE_3);
            m_hiLiteTrans3.setMapper(DefaultHiLiteMapper.load(hiLiteConfig3));
            
            Config hiLiteConfig4 = config.getConfig(CFGKEY_HILITE_4);
            m_hiLiteTrans4.setMapper(DefaultHiLiteMapper.load(hiLiteConfig4));
            
            Config hiLiteConfig5 = config.getConfig(CFGKEY_HILITE_5);
            m_hiLiteTrans5.setMapper(DefaultHiLiteMapper.load(hiLiteConfig5));
        } catch (InvalidSettingsException e) {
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
        // Writes one settings tree with a child per translator; a child is added even when its
        // translator has no mapper, so all six keys exist for loadInternals, though that child
        // stays empty.
        Config config = new NodeSettings(CFGKEY_HILITE);

        Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        // The cast expects DefaultHiLiteMapper, the only mapper type that execute and
        // loadInternals install.
        DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();
        if (mapper0 != null) {
            mapper0.save(hiLiteConfig0);
        }
        
        Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();
        if (mapper1 != null) {
            mapper1.save(hiLiteConfig1);
        }
        
        Config hiLiteConfig2 = config.addConfig(CFGKEY_HILITE_2);
        DefaultHiLiteMapper mapper2 = (DefaultHiLiteMapper) m_hiLiteTrans2.getMapper();
        if (mapper2 != null) {
            mapper2.save(hiLiteConfig2);
        }
        
        Config hiLiteConfig3 = config.addConfig(CFGKEY_HILITE_3);
        DefaultHiLiteMapper mapper3 = (DefaultHiLiteMapper) m_hiLiteTrans3.getMapper();
        if (mapper3 != null) {
            mapper3.save(hiLiteConfig3);
        }
        
        Config hiLiteConfig4 = config.addConfig(CFGKEY_HILITE_4);
        DefaultHiLiteMapper mapper4 = (DefaultHiLiteMapper) m_hiLiteTrans4.getMapper();
        if (mapper4 != null) {
            mapper4.save(hiLiteConfig4);
        }
        
        Config hiLiteConfig5 = config.addConfig(CFGKEY_HILITE_5);
        DefaultHiLiteMapper mapper5 = (DefaultHiLiteMapper) m_hiLiteTrans5.getMapper();
        if (mapper5 != null) {
            mapper5.save(hiLiteConfig5);
        }

        // Written under the same file name that loadInternals opens.
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }
}
