/*
 * Applies one reaction, picked by its row position in the first input table, to pairs of reactant
 * structures from the second and third tables, writing each product set to the first output and
 * each pair that gave no product to the second. execute finds the reaction row, checks that the
 * reaction's reactant side (product side when reversed) matches the two reactant tables, builds
 * both output specs, configures a Reactor and hands the pairing to executeSeqReact (row i with row
 * i) or executeCombReact (every row with every row). Both pairing methods fill four row-key maps
 * that execute then installs as hilite mappers, and saveInternals and loadInternals persist those
 * mappers. Settings pass through validateSettings, loadValidatedSettingsFrom and saveSettingsTo
 * under shared keys.
 */
package jp.co.selnevio.cheminfo.jchem.bireactorbyinput;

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
 * This is the model implementation of BiReactorByInput.
 * A reaction selected from the first input table is applied to the reactants
 * of the second and third input tables; reacted and unreacted rows are
 * written to two separate outputs.
 */
final class BiReactorByInputNodeModel extends NodeModel {

    /** Shared instance of NodeLogger for all instances of this class. */
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(BiReactorByInputNodeModel.class);

    /** [NODE_DESCPTION, Condition for Port 0]
     * In port for this node.
     */
    static final int IN_PORT_0 = 0;

    /**
     * Reactant table 1; its hilite handler drives translators 0 and 2.
     */
    static final int IN_PORT_1 = 1;

    /**
     * Reactant table 2; its hilite handler drives translators 1 and 3.
     */
    static final int IN_PORT_2 = 2;

    /** [NODE_DESCPTION, Condition for Port 0]
     * Out port for this node.
     */
    static final int OUT_PORT_0 = 0;

    /**
     * Output of pairs that gave no product set; it holds only reactant columns.
     */
    static final int OUT_PORT_1 = 1;

    /** Settings model for reaction structure column name. */
    static final SettingsModelString createReactionStructureColumnModel() {
        // An empty default leaves the column unset, and configure then replaces it with a guessed
        // structure column.
        return new SettingsModelString("reaction_structure_column", "");
    }

    /** Settings model for structure column name. */
    static final SettingsModelString createStructureColumn1Model() {
        // Column for reactant table 1; empty until chosen or guessed by configure.
        return new SettingsModelString("structure_column_1", "");
    }

    /** Settings model for structure column name. */
    static final SettingsModelString createStructureColumn2Model() {
        // Column for reactant table 2; empty until chosen or guessed by configure.
        return new SettingsModelString("structure_column_2", "");
    }

    /** Initialize combination type names. */
    static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();
    static {
        // Display names are the values stored in m_combType; execute tests only for the seq code,
        // and any other entry selects combinatorial pairing.
        COMB_TYPES.put("Sequential", "seq");
        COMB_TYPES.put("Combinatorial", "comb");
    }

    /** Initialize output type names. */
    static final Map<String, Integer> OUTPUT_TYPES = new LinkedHashMap<String, Integer>();
    static {
        // Keys are the names stored in m_outputType; execute passes the values unchanged to
        // Reactor.setResultType.
        OUTPUT_TYPES.put("Product", 0);
        OUTPUT_TYPES.put("Reaction", 1);
        OUTPUT_TYPES.put("Fused reaction", 4);
    }

    /** Initialize reaction mapping styles. */
    static final Map<String, Integer> MAPPING_STYLES = new LinkedHashMap<String, Integer>();
    static {
        // Keys are the names stored in m_mappingStyle; the values reach the reactor only when the
        // output type is Reaction.
        MAPPING_STYLES.put("none", 0);
        MAPPING_STYLES.put("Changing", 1);
        MAPPING_STYLES.put("Complete", 2);
        MAPPING_STYLES.put("Matching", 3);
    }

    /** Default synthesis code column name. */
    static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";

    /**
     * Zero-based position of the reaction row in the first input table; -1 means none chosen,
     * which blocks configure and execute.
     */
    private int m_reactions;

    /**
     * Reactivity rule text, attached to the reaction as its REACTIVITY property only when non-null
     * and non-empty.
     */
    private String m_reactivity;
    /**
     * Selectivity, tolerance and exclude texts work the same way under their own property names.
     */
    private String m_selectivity;
    private String m_tolerance;
    private String m_exclude;

    /**
     * When true the reaction runs backwards: its product side is checked against the reactant
     * tables and its reactant side gives the number of product columns.
     */
    private boolean m_reverse;

    /**
     * When true every column of reactant table 1 (or 2 for the next field) is copied into both
     * outputs; when false only its structure column.
     */
    private boolean m_keepProperties1;
    private boolean m_keepProperties2;

    /** Combination type for multiple input. */
    private String m_combType;

    /** Output type of reactions. */
    private String m_outputType;
    /** Reaction mapping style. */
    private String m_mappingStyle;
    /** Enable reaction center is marked when TRUE. */
    private boolean m_reactionCenterMark;
    /** Ratio of output products or reactions(fused reactions). */
    private int[] m_ratio;
    /** Enable unsuccessfully reactions are shown when TRUE. */
    private boolean m_showUnsuccessfulReactions;
    /** Enable only a single reaction is done for a reactant set when TRUE. */
    private boolean m_single;
    /** Enable ignoring reactivity of atoms when TRUE. */
    private boolean m_ignoreReactivity;
    /** Enable ignoring selectivity of reaction when TRUE. */
    private boolean m_ignoreSelectivity;
    /** Enable ignoring tolerance of the reaction when TRUE. */
    private boolean m_ignoreTolerance;

    /** Synthesis code is added when TRUE. */
    private boolean m_synthesisCode;
    /**
     * Columns giving synthesis-code text: the schema from the reaction table and each reactant's
     * ID from its table. All three must be set and present while m_synthesisCode is on.
     */
    private String m_reactionPropertiesColumn;
    private String m_reactant1PropertiesColumn;
    private String m_reactant2PropertiesColumn;
    /**
     * Base name for synthesis-code columns; Product output appends the product number, e.g.
     * Synthesis Code1.
     */
    private String m_synthesisCodeColumnName;

    /** Settings model for reaction structure column name. */
    private final SettingsModelString m_reactionColumn;

    /** Settings model for structure column name. */
    private final SettingsModelString m_column1;

    /** Settings model for structure column name. */
    private final SettingsModelString m_column2;

    /**
     * Handler of the reacted output; translators 0 and 1 forward to it.
     */
    private final HiLiteHandler m_outHiLiteHdl0;

    /**
     * Handler of the unreacted output; translators 2 and 3 forward to it.
     */
    private final HiLiteHandler m_outHiLiteHdl1;

    /**
     * These translators are replaced by setInHiLiteHandler, so the fields are not final; 0 and 2
     * serve reactant table 1, 1 and 3 serve reactant table 2.
     */
    private HiLiteTranslator m_hiLiteTrans0;

    private HiLiteTranslator m_hiLiteTrans1;

    private HiLiteTranslator m_hiLiteTrans2;

    private HiLiteTranslator m_hiLiteTrans3;

    // CFGKEY -- HiLite
    private static final String FILE_NAME = "bireactorHiLiteInternals.xml";

    /**
     * Root key of the internals XML; the four keys below name one sub-config per translator.
     */
    private static final String CFGKEY_HILITE = "bireactorHiLite";

    private static final String CFGKEY_HILITE_0 = "bireactorHiLite0";

    private static final String CFGKEY_HILITE_1 = "bireactorHiLite1";

    private static final String CFGKEY_HILITE_2 = "bireactorHiLite2";

    private static final String CFGKEY_HILITE_3 = "bireactorHiLite3";

    /**
     * Constructor for the node model.
     */
    BiReactorByInputNodeModel() {
        // Three input ports (reactions, reactant 1, reactant 2) and two outputs (reacted,
        // unreacted), matching the port constants above.
        super(3, 2);

        m_reactions = -1;
        m_reactivity = null;
        m_selectivity = null;
        m_tolerance = null;
        m_exclude = null;
        m_reverse = false;
        m_keepProperties1 = false;
        m_keepProperties2 = false;
        // Defaults are keys of COMB_TYPES, OUTPUT_TYPES and MAPPING_STYLES, which execute looks up
        // by these exact names.
        m_combType = "Sequential";
        m_outputType = "Product";
        m_mappingStyle = "none";
        m_reactionCenterMark = false;
        // The 1:1 default passes the ratio check in validateSettings.
        m_ratio = new int[] {1, 1};
        m_showUnsuccessfulReactions = false;
        m_single = false;
        m_ignoreReactivity = false;
        m_ignoreSelectivity = false;
        m_ignoreTolerance = false;
        m_synthesisCode = false;
        m_reactionPropertiesColumn = null;
        m_reactant1PropertiesColumn = null;
        m_reactant2PropertiesColumn = null;
        m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;

        m_reactionColumn = createReactionStructureColumnModel();
        m_column1 = createStructureColumn1Model();
        m_column2 = createStructureColumn2Model();

        // Output handlers are created once and kept; the translators below start without a mapper
        // and are swapped out when input handlers arrive.
        m_outHiLiteHdl0 = new DefaultHiLiteHandler();
        m_outHiLiteHdl1 = new DefaultHiLiteHandler();

        m_hiLiteTrans0 = new HiLiteTranslator();
        m_hiLiteTrans1 = new HiLiteTranslator();
        m_hiLiteTrans2 = new HiLiteTranslator();
        m_hiLiteTrans3 = new HiLiteTranslator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        /*-- STEP01. check input/output ports from inData --*/
        BufferedDataTable dataTable0 = inData[0];
        DataTableSpec inSpec0 = dataTable0.getDataTableSpec();
        BufferedDataTable dataTable1 = inData[1];
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        BufferedDataTable dataTable2 = inData[2];
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // check reactions
        if (m_reactions < 0) {
            // A fresh node starts with m_reactions at -1, so execution stops here until a reaction
            // row has been chosen through the settings.
            throw new InvalidSettingsException("Please set a reaction.");
        }

        /*-- STEP02. check number of reactants from the reaction --*/

        try {
            // find reaction structure column
            int index = StructureColumnUtil.findStructureColumnIndex(inSpec0,
                    m_reactionColumn.getStringValue());

            // Get reaction which is selected.
            int reactionsCount = 0;
            // m_reactions counts every row of the reaction table, including rows with missing or
            // unreadable structures; the loop walks rows until the counter reaches it.
            RxnMolecule rxmol = null;

            // Every scanned row, not only the chosen one, is parsed and gets its other columns
            // copied as properties, so the work grows with the selected position.
            for (final DataRow row : dataTable0) {
                DataCell cell = row.getCell(index);
                Molecule mol = null;

                if (!cell.isMissing()) {
                    try {
                        // A missing or unparsable reaction cell becomes an empty Molecule, so the
                        // row still counts toward the position and the loop keeps going.
                        mol = MoleculeFactory.create(cell, 2);

                    } catch (final MolFormatException e) {
                        LOGGER.warn("Row " + row.getKey().getString() + " : "
                                + e.getMessage(), e);
                        mol = new Molecule();
                    }

                } else {
                    mol = new Molecule();
                }

                // Every other non-missing cell of the row is attached to the molecule as a
                // property named after its column, so the chosen reaction carries its row's data
                // into the reactor.
                for (final DataColumnSpec cspec : inSpec0) {
                    String fieldName = cspec.getName();
                    int fieldIndex = inSpec0.findColumnIndex(fieldName);

                    if (index != fieldIndex) {
                        cell = row.getCell(fieldIndex);

                        if (!cell.isMissing()) {
                            if (StructureColumnUtil.isStructureType(cell
                                    .getType())) {

                                // Other structure columns are parsed and stored as the first
                                // string returned by the SMILES conversion; a parse or export
                                // failure only logs a warning and leaves that property unset.
                                try {
                                    // store other structures as smiles
                                    mol.setProperty(fieldName, MFileFormatUtil
                                            .convertToSmilingFormat(
                                                    MoleculeFactory.create(
                                                            cell, 0))[0]);

                                } catch (final MolFormatException e) {
                                    LOGGER.warn("Row "
                                            + row.getKey().getString() + " : "
                                            + e.getMessage(), e);

                                } catch (final MolExportException e) {
                                    LOGGER.warn("Row "
                                            + row.getKey().getString() + " : "
                                            + e.getMessage(), e);
                                }

                            } else {
                                // Non-structure cells are stored as their toString text.
                                mol.setProperty(fieldName, cell.toString());
                            }
                        }
                    }
                }

                // Trace for m_reactions = 2: rows 0 and 1 raise the counter to 1 and 2 and are
                // skipped, and row 2 matches and becomes the reaction.
                if (m_reactions != reactionsCount) {
                    // validate reaction
                    reactionsCount++;
                    continue;

                } else {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
            }

            // rxmol stays null when the table has fewer than m_reactions + 1 rows, an empty table
            // included.
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            // Check if number of reactants from the reaction matches
            // number of input tables.
            int reactantCount = m_reverse ? rxmol.getProductCount() : rxmol
                    .getReactantCount();

            // check reaction count
            if (reactantCount != (inData.length - 1)) {
                // With reverse set the product side is counted instead; for A + B -> C this gives
                // 2 normally and 1 reversed, and only 2 passes because the node has two reactant
                // tables.
                throw new InvalidSettingsException("Number of reactant count "
                        + "from reaction does not match.");
            }

        } catch (final Exception e) {
            // Every failure in this block, the InvalidSettingsExceptions thrown above included, is
            // rethrown as InvalidSettingsException carrying only the message.
            throw new InvalidSettingsException(e.getMessage());
        }

        // Structure column positions in the reactant tables: entry 0 belongs to reactant table 1
        // and entry 1 to table 2, the order the pairing methods use.
        int[] indexes = {
                StructureColumnUtil.findStructureColumnIndex(inSpec1,
                        m_column1.getStringValue()),
                StructureColumnUtil.findStructureColumnIndex(inSpec2,
                        m_column2.getStringValue()) };

        // With synthesis codes off these stay 0 and are not read; with them on,
        // findPropertiesColumnIndex throws instead of returning an absent column.
        int[] propertiesIndexes = new int[2];

        if (m_synthesisCode) {
            propertiesIndexes[0] = findPropertiesColumnIndex(inSpec1,
                    m_reactant1PropertiesColumn);
            propertiesIndexes[1] = findPropertiesColumnIndex(inSpec2,
                    m_reactant2PropertiesColumn);
        }

        /*-- STEP03. create output table specs --*/
        DataTableSpec outSpec1 = createOutSpec(dataTable0, inSpec1, inSpec2,
                true);
        // The reacted spec adds product or reaction columns after the reactant columns, while the
        // unreacted spec below keeps only reactant columns. Each call rescans the reaction table
        // to find the reaction.
        BufferedDataContainer container1 = exec
                .createDataContainer(outSpec1);
        DataTableSpec outSpec2 = createOutSpec(dataTable0, inSpec1, inSpec2,
                false);
        BufferedDataContainer container2 = exec
                .createDataContainer(outSpec2);

        // The reaction is located again the same way as above, this time also reading the
        // synthesis-code schema from the chosen row.
        try {
            // find reaction structure column
            int index = StructureColumnUtil.findStructureColumnIndex(inSpec0,
                    m_reactionColumn.getStringValue());

            // Get reaction which is selected.
            int reactionsCount = 0;
            RxnMolecule rxmol = null;
            // schema stays null unless synthesis codes are on, and it is read only when building
            // synthesis codes.
            String schema = null;

            for (final DataRow row : dataTable0) {
                DataCell cell = row.getCell(index);
                Molecule mol = null;

                if (!cell.isMissing()) {
                    try {
                        mol = MoleculeFactory.create(cell, 2);

                    } catch (final MolFormatException e) {
                        LOGGER.warn("Row " + row.getKey().getString() + " : "
                                + e.getMessage(), e);
                        mol = new Molecule();
                    }

                } else {
                    mol = new Molecule();
                }

                for (final DataColumnSpec cspec : inSpec0) {
                    String fieldName = cspec.getName();
                    int fieldIndex = inSpec0.findColumnIndex(fieldName);

                    if (index != fieldIndex) {
                        cell = row.getCell(fieldIndex);

                        if (!cell.isMissing()) {
                            if (StructureColumnUtil.isStructureType(cell
                                    .getType())) {
                                try {
                                    mol.setProperty(fieldName, MFileFormatUtil
                                            .convertToSmilingFormat(
                                                    MoleculeFactory.create(
                                                            cell, 0))[0]);

                                } catch (final MolFormatException e) {
                                    LOGGER.warn("Row "
                                            + row.getKey().getString() + " : "
                                            + e.getMessage(), e);

                                } catch (final MolExportException e) {
                                    LOGGER.warn("Row "
                                            + row.getKey().getString() + " : "
                                            + e.getMessage(), e);
                                }

                            } else {
                                mol.setProperty(fieldName, cell.toString());
                            }
                        }
                    }
                }

                // Rows before the chosen position are skipped after their properties have been
                // built; the chosen row falls through to the code below.
                if (m_reactions != reactionsCount) {
                    // validate reaction
                    reactionsCount++;
                    continue;
                }

                // getReaction turns the parsed molecule, with its copied properties, into the
                // reaction handed to the reactor.
                rxmol = RxnMolecule.getReaction(mol);

                if (m_synthesisCode) {
                    // find reaction properties
                    int schemaIndex = findPropertiesColumnIndex(inSpec0,
                            m_reactionPropertiesColumn);

                    if (schemaIndex < 0) {
                        schema = row.getKey().getString();
                    } else {
                        // The synthesis-code prefix is the text of this row's properties cell, or
                        // an empty string when that cell is missing.
                        DataCell schemaCell = row.getCell(schemaIndex);

                        if (!schemaCell.isMissing()) {
                            schema = schemaCell.toString();
                        } else {
                            schema = "";
                        }
                    }
                }

                // Scanning stops at the chosen row, so later rows are never parsed.
                break;
            }

            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            // reactor for reactions
            Reactor reactor = new Reactor();

            // set options
            reactor.setReverse(m_reverse);
            // The output type name is mapped through OUTPUT_TYPES; a name absent from the map
            // makes get return null and intValue throw a NullPointerException.
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType).intValue());
            // Mapping style and reaction-center marking are applied only for plain Reaction
            // output; for Product and Fused reaction the stored values have no effect.
            if (m_outputType.equals("Reaction")) {
                reactor.setOutputReactionMappingStyle(
                        MAPPING_STYLES.get(m_mappingStyle).intValue());
                reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            // The ratio goes to the reactor as stored; validateSettings only admits arrays where
            // one of the first two entries is 1 and neither is negative.
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);

            // set rule ignore flags (1: reactivity, 2: selectivity, 4: tolerance)
            int norules = 0;
            // Example: ignoring reactivity and tolerance but not selectivity gives norules = 1 | 4
            // = 5.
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

            // set reactivity conditions
            if (m_reactivity != null && m_reactivity.length() > 0) {
                // Each condition is attached to the reaction only when non-empty, and all four are
                // set before setReaction hands the reaction to the reactor.
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }

            // set selectivity conditions
            if (m_selectivity != null && m_selectivity.length() > 0) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }

            // set tolerance conditions
            if (m_tolerance != null && m_tolerance.length() > 0) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }

            // set exclude conditions
            if (m_exclude != null && m_exclude.length() > 0) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }

            // set reaction
            reactor.setReaction(rxmol);

            // reactant ID map
            Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
            // transMap0 and transMap1 map keys of reactant tables 1 and 2 to keys of reacted
            // output rows; transMap2 and transMap3 map the same inputs to unreacted output rows.
            // Both pairing methods fill all four.
            Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap2 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap3 = new LinkedHashMap<RowKey, Set<RowKey>>();

            // count # of rows for input tables
            int[] rowCounts = new int[indexes.length];

            // Only rows with a present structure cell are counted; the totals serve only as the
            // progress denominator and do not limit which rows are processed.
            for (int i = 0; i < indexes.length; i++) {
                for (final DataRow row : inData[i + 1]) {
                    DataCell cell = row.getCell(indexes[i]);

                    if (!cell.isMissing()) {
                        // evaluate # of rows
                        rowCounts[i]++;
                    }
                }
            }

            // The display name in m_combType is mapped to its code; only seq selects row-by-row
            // pairing.
            if (COMB_TYPES.get(m_combType).equals("seq")) {
                // calculate out table row size for progress
                int rowCount = rowCounts[0];
                // Sequential pairing stops at the shorter table, so progress uses the smaller
                // count, e.g. 5 and 3 present structures give 3.
                for (int i = 1; i < rowCounts.length; i++) {
                    rowCount = Math.min(rowCount, rowCounts[i]);
                }

                executeSeqReact(inData, exec, container1, container2, reactor,
                        rowCount, indexes, schema, propertiesIndexes, transMap0,
                        transMap1, transMap2, transMap3);

            } else {
                // calculate out table row size for progress
                int rowCount = rowCounts[0];
                // Combinatorial pairing tries every pair, so the counts multiply, e.g. 5 and 3
                // give 15.
                for (int i = 1; i < rowCounts.length; i++) {
                    rowCount = rowCount * rowCounts[i];
                }

                executeCombReact(inData, exec, container1, container2, reactor,
                        rowCount, indexes, schema, propertiesIndexes, transMap0,
                        transMap1, transMap2, transMap3);
            }

            // Both containers are closed here, before getTable returns their tables.
            container1.close();
            container2.close();

            // set hilite mapper
            m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
            // New mappers replace those of any earlier run, so hiliting follows the rows produced
            // by this execution.
            m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
            m_hiLiteTrans2.setMapper(new DefaultHiLiteMapper(transMap2));
            m_hiLiteTrans3.setMapper(new DefaultHiLiteMapper(transMap3));

            return new BufferedDataTable[] { container1.getTable(),
                    container2.getTable() };

        } catch (final ReactionException e) {
            // Reaction, parsing and I/O failures from the whole run surface as
            // InvalidSettingsException with the original message.
            throw new InvalidSettingsException(e.getMessage());

        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());

        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // reset hilite mapper
        if (m_hiLiteTrans0 != null) {
            // Dropping the mappers detaches hilite translation from output rows that no longer
            // exist; the translators and their handler links stay in place.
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs) throws InvalidSettingsException {

        // license check
        LicenseManager license = LicenseManager.getInstance();
        // The license is checked first, so a failed validation stops configuration before any
        // column is guessed.
        license.validate("Reactor Category");

        /*-- Check input ports --*/

        // reaction structure column
        if (m_reactionColumn.getStringValue().length() == 0) {
            // When no reaction column is set, each structure-typed column overwrites the setting
            // in turn, so the last one wins; from the second match on a warning names the column
            // chosen so far. With structure columns A then B, B is chosen and the warning names B.
            boolean isAmbiguous = false;

            // guess structure column if not set yet
            for (final DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(
                        columnSpec.getType())) {

                    // set column name to the structure column found
                    m_reactionColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        // warn when more than one structure column exists
                        setWarningMessage("Guessed reaction structure "
                                + "column name '"
                                + m_reactionColumn.getStringValue() + "'.");
                    }

                    isAmbiguous = true;
                }
            }
        }

        // check if the input contains structure column
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0],
                m_reactionColumn.getStringValue());

        // Configuration fails while no reaction row is chosen, even when a reaction column was
        // found or guessed above.
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // structure column of reactant 1
        if (m_column1.getStringValue().length() == 0) {
            // Reactant columns are guessed by the same last-match rule, separately for each
            // reactant table.
            boolean isAmbiguous = false;

            for (final DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(
                        columnSpec.getType())) {
                    // set column name to the structure column found
                    m_column1.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        // warn when more than one structure column exists
                        setWarningMessage("Guessed structure column name '"
                                + m_column1.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // structure column of reactant 2
        if (m_column2.getStringValue().length() == 0) {
            boolean isAmbiguous = false;

            for (final DataColumnSpec columnSpec : inSpecs[2]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    // set column name to the structure column found
                    m_column2.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        // warn when more than one structure column exists
                        setWarningMessage("Guessed structure column name '"
                                + m_column2.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // check if the input contains structure column
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1],
                m_column1.getStringValue());
        // These reactant column lookups only check that the chosen columns exist; the returned
        // indexes are discarded.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[2],
                m_column2.getStringValue());

        // check properties column
        if (m_synthesisCode) {
            // With synthesis codes on, all three properties columns must be configured and
            // present, otherwise configuration fails here.
            findPropertiesColumnIndex(inSpecs[0], m_reactionPropertiesColumn);
            findPropertiesColumnIndex(inSpecs[1], m_reactant1PropertiesColumn);
            findPropertiesColumnIndex(inSpecs[2], m_reactant2PropertiesColumn);
        }

        /*-- Create Input Specs --*/
        DataTableSpec[] outSpecs = new DataTableSpec[2];

        // Both entries stay null, so no output spec is offered before execution; the reacted
        // spec's product columns depend on the reaction read from table data.
        return outSpecs;
    }

    /**
     * Find properties column index.
     * @param spec
     *            Input table spec.
     * @param column
     *            Properties column name.
     * @return Index of properties column.
     * @throws InvalidSettingsException
     *             Column is not set yet or not found in input table.
     */
    private int findPropertiesColumnIndex(final DataTableSpec spec,
            final String column) throws InvalidSettingsException {

        // A null name means the properties column was never configured, so the caller gets an
        // exception instead of an index.
        if (column == null) {
            throw new InvalidSettingsException("Not configured yet");
        }

        int columnIndex = spec.findColumnIndex(column);

        if (columnIndex < 0) {
            throw new InvalidSettingsException(
                    "No such column in input table: " + column);
        }

        // The result is never negative, since an absent column throws above.
        return columnIndex;
    }

    /**
     * Create out table spec.
     * @param data
     *            Input data table(reaction).
     * @param spec0
     *            Input table spec(reactant1).
     * @param spec1
     *            Input table spec(reactant2).
     * @param isReacted
     *            Table is reacted or not(unreacted information table is as false).
     * @return Out table spec.
     */
    private DataTableSpec createOutSpec(
            final BufferedDataTable data,
            final DataTableSpec spec0,
            final DataTableSpec spec1,
            final boolean isReacted) throws InvalidSettingsException {

        // The reaction is found by the same row-position scan used in execute, because the number
        // of product columns depends on it.
        DataTableSpec inSpec = data.getDataTableSpec();

        int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_reactionColumn.getStringValue());
        int reactionsCount = 0;
        RxnMolecule rxmol = null;

        for (final DataRow row : data) {
            DataCell cell = row.getCell(index);
            Molecule mol = null;

            if (!cell.isMissing()) {
                try {
                    mol = MoleculeFactory.create(cell, 2);

                } catch (final MolFormatException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : "
                            + e.getMessage(), e);
                    mol = new Molecule();
                }

            } else {
                mol = new Molecule();
            }

            for (final DataColumnSpec cspec : inSpec) {
                String fieldName = cspec.getName();
                int fieldIndex = inSpec.findColumnIndex(fieldName);

                if (index != fieldIndex) {
                    cell = row.getCell(fieldIndex);

                    if (!cell.isMissing()) {
                        if (StructureColumnUtil.isStructureType(cell.getType())) {
                            try {
                                mol.setProperty(fieldName, MFileFormatUtil
                                        .convertToSmilingFormat(
                                                MoleculeFactory.create(cell, 0))[0]);

                            } catch (final MolFormatException e) {
                                LOGGER.warn("Row "
                                        + row.getKey().getString() + " : "
                                        + e.getMessage(), e);

                            } catch (final MolExportException e) {
                                LOGGER.warn("Row "
                                        + row.getKey().getString() + " : "
                                        + e.getMessage(), e);
                            }

                        } else {
                            mol.setProperty(fieldName, cell.toString());
                        }
                    }
                }
            }

            if (m_reactions != reactionsCount) {
                // validate reaction
                reactionsCount++;
                continue;

            } else {
                rxmol = RxnMolecule.getReaction(mol);
                break;
            }
        }

        // Without a row at position m_reactions no output spec can be built.
        if (rxmol == null) {
            throw new InvalidSettingsException("No reaction specified.");
        }

        // output columns
        List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();

        // Names and types are collected in parallel lists so getUniqueColumnName can compare each
        // new name with all earlier reactant names.
        List<String> columnNames = new ArrayList<String>();
        List<DataType> columnTypes = new ArrayList<DataType>();

        // add original column if needed
        for (final DataColumnSpec cspec : spec0) {
            String fieldName = cspec.getName();

            // With keepProperties1 every column of reactant table 1 is copied; otherwise only its
            // structure column, keeping the table's column order.
            if (m_keepProperties1) {
                // add original column
                columnNames.add(getUniqueColumnName(columnNames, fieldName));
                columnTypes.add(cspec.getType());

            } else {
                // check if current column is structure column
                if (fieldName.equals(m_column1.getStringValue())) {
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                }
            }
        }

        // Both lists must stay the same length, since entry i of one gives the type of entry i of
        // the other.
        assert (columnNames.size() == columnTypes.size());

        // Reactant table 2 columns follow those of table 1; a name already taken, such as
        // Structure in both tables, becomes Structure (#1).
        for (final DataColumnSpec cspec : spec1) {
            String fieldName = cspec.getName();

            if (m_keepProperties2) {
                // add original column
                columnNames.add(getUniqueColumnName(columnNames, fieldName));
                columnTypes.add(cspec.getType());

            } else {
                // check if current column is structure column
                if (fieldName.equals(m_column2.getStringValue())) {
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                }
            }
        }

        assert (columnNames.size() == columnTypes.size());

        // Reactant columns come first in every output row; executeSeqReact and executeCombReact
        // build their rows in this same order, so changing one requires changing the others.
        for (int i = 0; i < columnNames.size(); i++) {
            outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i), columnTypes
                    .get(i)).createSpec());
        }

        // Only the reacted table gets result columns; the unreacted table ends after the reactant
        // columns.
        if (isReacted) {
            // Add additional columns.
            // Add product columns if output products.
            if (m_outputType.equals("Product")) {
                // With reverse set the reactant side yields the products, so its count decides how
                // many product columns exist.
                int productCount = m_reverse ? rxmol.getReactantCount() : rxmol
                        .getProductCount();

                // Example: two products with synthesis codes on and the default name give Product
                // molecule1, Synthesis Code1, Product molecule2, Synthesis Code2, matching the
                // per-product cell order in the pairing methods.
                for (int i = 0; i < productCount; i++) {
                    // Add product structure column.
                    int count = i + 1;
                    String columnName = "Product molecule" + count;

                    // Result names are checked against reactant names but are not added to the
                    // list, so product columns stay distinct only through their numeric suffixes.
                    outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
                            columnNames, columnName),
                            MrvAdapterCell.RAW_TYPE).createSpec());

                    // Add synthesis code column.
                    if (m_synthesisCode) {
                        String columnName1 = m_synthesisCodeColumnName + count;

                        outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
                                columnNames, columnName1),
                                StringCell.TYPE).createSpec());
                    }
                }

            } else {
                // for output reactions or fused reactions
                // Add reaction column.
                String columnName = "Reaction";

                // Reaction and Fused reaction outputs get one reaction column, plus an optional
                // synthesis-code column without a numeric suffix.
                outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
                        columnNames, columnName),
                        MrvAdapterCell.RAW_TYPE)
                        .createSpec());

                // Add synthesis code column.
                if (m_synthesisCode) {
                    String columnName1 = m_synthesisCodeColumnName;

                    outColSpecs.add(new DataColumnSpecCreator(getUniqueColumnName(
                            columnNames, columnName1),
                            StringCell.TYPE).createSpec());
                }
            }
        }

        // Column order here fixes the layout that rows added to the matching container must
        // follow.
        DataTableSpec outSpec = new DataTableSpec(outColSpecs
                .toArray(new DataColumnSpec[outColSpecs.size()]));

        return outSpec;
    }

    /**
     * Return a column name which is not contained in the given list of
     * column names, starting with the passed name.
     *
     * @param columnNames
     *            column names already in use
     * @param columnName
     *            create a unique column name starting with this name
     * @return a unique column name containing the given name
     */
    private String getUniqueColumnName(
            final List<String> columnNames,
            final String columnName) {

        // A null name is rejected at once with a NullPointerException.
        if (columnName == null) {
            throw new NullPointerException("Column name must not be null.");
        }

        int uniquifier = 1;
        String result = columnName;

        while (columnNames.contains(result)) {
            // The suffix counts up until free: with Name and Name (#1) taken, the loop tries Name
            // (#1), then returns Name (#2).
            result = columnName + " (#" + uniquifier + ")";
            uniquifier++;
        }

        return result;
    }

    /**
     * Execute sequential type.
     * @param inData
     *            Input data table.
     * @param exec
     *            Execution context.
     * @param container1
     *            Reacted table output container.
     * @param container2
     *            Unreacted table output container.
     * @param reactor
     *            Reactor for reactions.
     * @param rowCount
     *            The progress is according to this value.
     * @param indexes
     *            Array of structure column indexes in input tables.
     * @param schema
     *            Reaction schema.
     * @param propertiesIndexes
     *            Array of properties column indexes of reactants.
     * @param transMap0
     *            Hilite relation for reacted table input port 0.
     * @param transMap1
     *            Hilite relation for reacted table input port 1.
     * @param transMap2
     *            Hilite relation for unreacted table input port 0.
     * @param transMap3
     *            Hilite relation for unreacted table input port 1.
     * @throws Exception
     *             {@link LicenseException}
     */
    private void executeSeqReact(
            final BufferedDataTable[] inData,
            final ExecutionContext exec,
            final BufferedDataContainer container1,
            final BufferedDataContainer container2,
            final Reactor reactor,
            final int rowCount,
            final int[] indexes,
            final String schema,
            final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0,
            final Map<RowKey, Set<RowKey>> transMap1,
            final Map<RowKey, Set<RowKey>> transMap2,
            final Map<RowKey, Set<RowKey>> transMap3) throws Exception {

        // counters[0] numbers reacted rows and supplies their keys, counters[1] does the same for
        // unreacted rows, and counters[2] counts pairs tried, for progress.
        int[] counters = new int[3];

        BufferedDataTable dataTable1 = inData[1];
        BufferedDataTable dataTable2 = inData[2];

        // Explicit iterators let the two tables be read in lockstep; the finally block closes both
        // however the loop ends.
        CloseableRowIterator iterator = dataTable1.iterator();
        CloseableRowIterator iterator1 = dataTable2.iterator();

        try {

        // Pairing stops at the end of the shorter table; row i of table 1 is only ever paired with
        // row i of table 2.
        while (iterator.hasNext() && iterator1.hasNext()) {
            DataRow[] row = { iterator.next(), iterator1.next() };

            // reactant structure
            DataCell[] structureCells = new DataCell[indexes.length];
            boolean isMissingCells = false;

            // If either structure is missing the pair is dropped: it appears in neither output and
            // is not counted toward progress.
            for (int i = 0; i < indexes.length; i++) {
                structureCells[i] = row[i].getCell(indexes[i]);

                if (structureCells[i].isMissing()) {
                    isMissingCells = true;
                    break;
                }
            }

            // check if cell is missing
            if (isMissingCells) {
                continue;
            }

            try {
                // set reactants
                Molecule[] mols = new Molecule[structureCells.length];
                for (int i = 0; i < structureCells.length; i++) {
                    // Both molecules are parsed before setReactants; a parse failure skips the
                    // whole pair through the MolFormatException handler.
                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
                }
                reactor.setReactants(mols);

                // List of product list index.
                int productListIndex = 0;

                // Array of products.
                Molecule[] products = null;

                // Add flag of reacted reaction.
                boolean isReacted = false;

                // react yields one product set per call until it returns null; each set becomes
                // one reacted row, and a pair with no set at all goes to the unreacted table.
                while ((products = reactor.react()) != null) {
                    productListIndex++;
                    int productIndex = 0;

                    // Set reacted flag when reacted.
                    isReacted = true;

                    // Store all products into one row.
                    List<DataCell> cells = new ArrayList<DataCell>();

                    // Each product gets its structure cell followed, when synthesis codes are on,
                    // by its code cell, matching the column order from createOutSpec.
                    for (int i = 0; i < products.length; i++) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));

                        // Add synthesis code.
                        if (m_synthesisCode) {
                            productIndex++;

                            StringBuilder synthesisCode = new StringBuilder();
                            // The code reads schema(reactant1, reactant2):set/product, each
                            // reactant being its row key or properties cell text. Example: schema
                            // R1, keys Row0 and Row3, second product set, first product give
                            // R1(Row0, Row3):2/1.
                            synthesisCode.append(schema);
                            synthesisCode.append("(");

                            // reactant ID
                            if (propertiesIndexes[0] < 0) {
                                synthesisCode
                                        .append(row[0].getKey().getString());
                            } else {
                                synthesisCode.append(row[0]
                                        .getCell(propertiesIndexes[0]));
                            }

                            synthesisCode.append(", ");

                            if (propertiesIndexes[1] < 0) {
                                synthesisCode
                                        .append(row[1].getKey().getString());
                            } else {
                                synthesisCode.append(row[1]
                                        .getCell(propertiesIndexes[1]));
                            }

                            synthesisCode.append("):");
                            synthesisCode.append(productListIndex);

                            // Outside Product output the /product part is left off, leaving only
                            // the set number.
                            if (m_outputType.equals("Product")) {
                                synthesisCode.append("/");
                                synthesisCode.append(productIndex);
                            }

                            cells.add(new StringCell(synthesisCode.toString()));
                        }
                    }

                    // Set count for structure index.
                    RowKey rowId = RowKey.createRowKey(counters[0]);

                    // Create reacted table.
                    List<DataCell> tmpCells = new ArrayList<DataCell>();

                    // The row key comes from counters[0] before its increment, so reacted rows are
                    // keyed by their zero-based output order. Reactant cells are copied by the
                    // same keep-or-structure-only rule as createOutSpec.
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

                    DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);
                    // The joined row puts reactant cells before result cells; both parts share
                    // rowId.
                    DataRow allRow = new JoinedRow(tmpRow, rstRow);

                    // A pair producing several product sets adds several reacted rows, each
                    // repeating the reactant cells.
                    container1.addRowToTable(allRow);

                    // Set relation of row key
                    if (transMap0.containsKey(row[0].getKey())) {
                        // add row key
                        transMap0.get(row[0].getKey()).add(allRow.getKey());

                    } else {
                        // The first output row for a given input key creates its set; later rows
                        // are appended, in output order, to the same set.
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());

                        transMap0.put(row[0].getKey(), set);
                    }

                    if (transMap1.containsKey(row[1].getKey())) {
                        // add row key
                        transMap1.get(row[1].getKey()).add(allRow.getKey());

                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());

                        transMap1.put(row[1].getKey(), set);
                    }

                    // The increment inside this message is what advances the reacted-row counter,
                    // so the next row gets a new key; removing the call would repeat keys.
                    exec.setMessage("Processing row nr. "
                            + ++counters[0]);
                }

                // A pair that gave no product set becomes one unreacted row holding only the
                // reactant cells.
                if (!isReacted) {
                    // Set count for structure index.
                    RowKey rowId = RowKey.createRowKey(counters[1]);

                    // Create unreacted table.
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

                    // Unreacted rows are keyed by counters[1], numbered apart from the reacted
                    // table.
                    DataRow allRow = new DefaultRow(rowId, tmpCells);

                    container2.addRowToTable(allRow);

                    // Set relation of row key
                    if (transMap2.containsKey(row[0].getKey())) {
                        // add row key
                        transMap2.get(row[0].getKey()).add(allRow.getKey());

                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());

                        transMap2.put(row[0].getKey(), set);
                    }

                    if (transMap3.containsKey(row[1].getKey())) {
                        // add row key
                        transMap3.get(row[1].getKey()).add(allRow.getKey());

                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());

                        transMap3.put(row[1].getKey(), set);
                    }

                    // This increment advances the unreacted key counter. Progress below uses
                    // counters[2] before this pair is counted, so after the last of n pairs it
                    // shows (n - 1) / rowCount; the cancel check follows each pair, and rows
                    // already added stay.
                    exec.setMessage("Processing row nr. "
                            + ++counters[1]);
                }

                // set progress
                exec.setProgress((double) counters[2] / rowCount);

                // Check for Cancel button press.
                exec.checkCanceled();

            } catch (final MolFormatException e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + ","
                        + row[1].getKey().getString() + " : " + e.getMessage(),
                        e);

            } catch (final ReactionException e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + ","
                        + row[1].getKey().getString() + " : " + e.getMessage(),
                        e);

            } catch (final CanceledExecutionException e) {
                // cancel button pressed
                throw e;

            } catch (final LicenseException e) {
                // Cancellation and license errors are rethrown to end the run, while the other
                // per-pair failures are only logged and the loop moves on.
                throw e;

            } catch (final Exception e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + ","
                        + row[1].getKey().getString() + " : " + e.getMessage(),
                        e);
            }
            // Every pair that passed the missing-structure check is counted, including ones whose
            // reaction failed.
            counters[2]++;
        }
        } finally {
            // Both table iterators are released here even when an exception ends the loop.
            iterator.close();
            iterator1.close();
        }
    }

    /**
     * Execute combinatorial type.
     * @param inData
     *            Input data table.
     * @param exec
     *            Execution context.
     * @param container1
     *            Reacted table output container.
     * @param container2
     *            Unreacted table output container.
     * @param reactor
     *            Reactor for reactions.
     * @param rowCount
     *            The progress is according to this value.
     * @param indexes
     *            Array of structure column indexes in input tables.
     * @param schema
     *            Reaction schema.
     * @param propertiesIndexes
     *            Array of properties column indexes of reactants.
     * @param transMap0
     *            Hilite relation for reacted table input port 0.
     * @param transMap1
     *            Hilite relation for reacted table input port 1.
     * @param transMap2
     *            Hilite relation for unreacted table input port 0.
     * @param transMap3
     *            Hilite relation for unreacted table input port 1.
     * @throws Exception
     *             {@link LicenseException}
     */
    private void executeCombReact(
            final BufferedDataTable[] inData,
            final ExecutionContext exec,
            final BufferedDataContainer container1,
            final BufferedDataContainer container2,
            final Reactor reactor,
            final int rowCount,
            final int[] indexes,
            final String schema,
            final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0,
            final Map<RowKey, Set<RowKey>> transMap1,
            final Map<RowKey, Set<RowKey>> transMap2,
            final Map<RowKey, Set<RowKey>> transMap3) throws Exception {

        // Counter roles are the same as in executeSeqReact.
        int[] counters = new int[3];

        // reactant structure
        DataCell[] structureCells = new DataCell[2];
        // structureCells is reused for every pair: slot 0 is set once per outer row and slot 1 for
        // each inner row.
        BufferedDataTable dataTable1 = inData[1];
        BufferedDataTable dataTable2 = inData[2];

        // Every row of reactant table 1 is paired with every row of table 2 in table order; table
        // 2 is iterated afresh for each outer row.
        for (final DataRow row0 : dataTable1) {
            structureCells[0] = row0.getCell(indexes[0]);

            // check if cell is missing
            if (structureCells[0].isMissing()) {
                // A missing reactant 1 structure skips all its pairs without output or progress.
                continue;
            }

            for (final DataRow row1 : dataTable2) {
                structureCells[1] = row1.getCell(indexes[1]);

                // check if cell is missing
                if (structureCells[1].isMissing()) {
                    // A missing reactant 2 structure skips just this pair.
                    continue;
                }

                try {
                    // set reactants
                    Molecule[] mols = new Molecule[structureCells.length];
                    for (int i = 0; i < structureCells.length; i++) {
                        // Reactant 1 is parsed again for each inner row, since mols is built anew
                        // per pair.
                        mols[i] = MoleculeFactory.create(structureCells[i], 0);
                    }
                    reactor.setReactants(mols);

                    // List of product list index.
                    int productListIndex = 0;

                    // Array of products.
                    Molecule[] products = null;

                    // Add flag of reacted reaction.
                    boolean isReacted = false;

                    // Product sets, synthesis codes, row keys and hilite maps are built exactly as
                    // in executeSeqReact.
                    while ((products = reactor.react()) != null) {
                        productListIndex++;
                        int productIndex = 0;

                        // Set reacted flag when reacted.
                        isReacted = true;

                        // Store all products into one row.
                        List<DataCell> cells = new ArrayList<DataCell>();

                        for (int i = 0; i < products.length; i++) {
                            cells.add(MrvCellFactory.createAdapterCell(products[i]));

                            // Add synthesis code.
                            if (m_synthesisCode) {
                                productIndex++;

                                StringBuilder synthesisCode = new StringBuilder();
                                synthesisCode.append(schema);
                                synthesisCode.append("(");

                                // reactant ID
                                if (propertiesIndexes[0] < 0) {
                                    synthesisCode.append(row0.getKey()
                                            .getString());
                                } else {
                                    synthesisCode.append(row0
                                            .getCell(propertiesIndexes[0]));
                                }

                                synthesisCode.append(", ");

                                if (propertiesIndexes[1] < 0) {
                                    synthesisCode.append(row1.getKey()
                                            .getString());
                                } else {
                                    synthesisCode.append(row1
                                            .getCell(propertiesIndexes[1]));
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

                        // Set count for structure index.
                        RowKey rowId = RowKey.createRowKey(counters[0]);

                        // Create reacted table.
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

                        DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                        DataRow rstRow = new DefaultRow(rowId, cells);
                        DataRow allRow = new JoinedRow(tmpRow, rstRow);

                        container1.addRowToTable(allRow);

                        // Set relation of row key
                        if (transMap0.containsKey(row0.getKey())) {
                            // add row key
                            transMap0.get(row0.getKey()).add(allRow.getKey());

                        } else {
                            Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());

                            transMap0.put(row0.getKey(), set);
                        }

                        if (transMap1.containsKey(row1.getKey())) {
                            // add row key
                            transMap1.get(row1.getKey()).add(allRow.getKey());

                        } else {
                            Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());

                            transMap1.put(row1.getKey(), set);
                        }

                        // As in the sequential version, the increment in this message advances the
                        // reacted key counter.
                        exec.setMessage("Processing row nr. "
                                + ++counters[0]);
                    }

                    if (!isReacted) {
                        // Set count for structure index.
                        RowKey rowId = RowKey.createRowKey(counters[1]);

                        // Create unreacted table.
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

                        DataRow allRow = new DefaultRow(rowId, tmpCells);

                        container2.addRowToTable(allRow);

                        // Set relation of row key
                        if (transMap2.containsKey(row0.getKey())) {
                            // add row key
                            transMap2.get(row0.getKey()).add(allRow.getKey());

                        } else {
                            Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());

                            transMap2.put(row0.getKey(), set);
                        }

                        if (transMap3.containsKey(row1.getKey())) {
                            // add row key
                            transMap3.get(row1.getKey()).add(allRow.getKey());

                        } else {
                            Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());

                            transMap3.put(row1.getKey(), set);
                        }

                        // This increment advances the unreacted key counter, so the next unreacted
                        // row gets a new key.
                        exec.setMessage("Processing row nr. "
                                + ++counters[1]);
                    }

                    // set progress
                    exec.setProgress((double) counters[2] / rowCount);

                    // Check for Cancel button press.
                    exec.checkCanceled();

                } catch (final MolFormatException e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + ","
                            + row1.getKey().getString() + " : "
                            + e.getMessage(), e);

                } catch (final ReactionException e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + ","
                            + row1.getKey().getString() + " : "
                            + e.getMessage(), e);

                } catch (final CanceledExecutionException e) {
                    // cancel button pressed
                    throw e;

                } catch (final LicenseException e) {
                    // Cancellation and license errors abort the whole run; other failures only log
                    // the pair and continue with the next inner row.
                    throw e;

                } catch (final Exception e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + ","
                            + row1.getKey().getString() + " : "
                            + e.getMessage(), e);
                }
                // Pairs with both structures present are counted here, the same pairs whose number
                // execute multiplied into rowCount.
                counters[2]++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex,
            final HiLiteHandler hiLiteHdl) {

        // Reactant table 1's handler feeds translators 0 and 2, which forward to the reacted and
        // unreacted output handlers; the reaction table port gets no translator.
        if (inIndex == IN_PORT_1) {
            if (m_hiLiteTrans0 != null) {
                // Old translators are detached from the output handlers and lose their mapper
                // before being replaced.
                m_hiLiteTrans0.removeAllToHiliteHandlers();
                m_hiLiteTrans0.setMapper(null);
            }
            if (m_hiLiteTrans2 != null) {
                m_hiLiteTrans2.removeAllToHiliteHandlers();
                m_hiLiteTrans2.setMapper(null);
            }
            // A null handler leaves the emptied old translators in place; otherwise the new
            // translators start without a mapper until execute or loadInternals sets one.
            if (hiLiteHdl != null) {
                m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans2 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }

        // Reactant table 2 uses translators 1 and 3 the same way.
        if (inIndex == IN_PORT_2) {
            if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                m_hiLiteTrans1.setMapper(null);
            }
            if (m_hiLiteTrans3 != null) {
                m_hiLiteTrans3.removeAllToHiliteHandlers();
                m_hiLiteTrans3.setMapper(null);
            }
            if (hiLiteHdl != null) {
                m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans3 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        // The output handlers are created once in the constructor and reset does not touch them,
        // so downstream nodes keep the same objects.
        if (outIndex == OUT_PORT_0) {
            return m_outHiLiteHdl0;
        }

        if (outIndex == OUT_PORT_1) {
            return m_outHiLiteHdl1;
        }

        // Any other index falls back to the handler supplied by NodeModel.
        return super.getOutHiLiteHandler(outIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Keys written here must match those read in validateSettings and
        // loadValidatedSettingsFrom; the column settings models write under their own keys.
        m_reactionColumn.saveSettingsTo(settings);
        settings.addInt("reactions", m_reactions);
        // Null condition strings are stored as null and read back with a null default.
        settings.addString("reactivity", m_reactivity);
        settings.addString("selectivity", m_selectivity);
        settings.addString("tolerance", m_tolerance);
        settings.addString("exclude", m_exclude);
        settings.addBoolean("reverse", m_reverse);
        settings.addBoolean("keepProperties1", m_keepProperties1);
        settings.addBoolean("keepProperties2", m_keepProperties2);
        settings.addString("combType", m_combType);
        settings.addString("outputType", m_outputType);
        settings.addString("mappingStyle", m_mappingStyle);
        settings.addBoolean("reactionCenterMark", m_reactionCenterMark);
        // The ratio is stored as an int array; validation reads its first two entries.
        settings.addIntArray("ratio", m_ratio);
        settings.addBoolean("showUnsuccessfulReactions",
                m_showUnsuccessfulReactions);
        settings.addBoolean("single", m_single);
        settings.addBoolean("ignoreReactivity", m_ignoreReactivity);
        settings.addBoolean("ignoreSelectivity", m_ignoreSelectivity);
        settings.addBoolean("ignoreTolerance", m_ignoreTolerance);
        settings.addBoolean("synthesisCode", m_synthesisCode);
        settings.addString("reaction_properties_column",
                m_reactionPropertiesColumn);
        settings.addString("reactant1_properties_column",
                m_reactant1PropertiesColumn);
        settings.addString("reactant2_properties_column",
                m_reactant2PropertiesColumn);
        settings.addString("synthesisCodeColumnName",
                m_synthesisCodeColumnName);
        m_column1.saveSettingsTo(settings);
        m_column2.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Values are expected to have passed validateSettings; keys read without a default throw
        // when absent, while keys with a default fall back to it.
        m_reactionColumn.loadSettingsFrom(settings);
        m_reactions = settings.getInt("reactions");
        m_reactivity = settings.getString("reactivity", null);
        m_selectivity = settings.getString("selectivity", null);
        m_tolerance = settings.getString("tolerance", null);
        m_exclude = settings.getString("exclude", null);
        m_reverse = settings.getBoolean("reverse");
        m_keepProperties1 = settings.getBoolean("keepProperties1");
        m_keepProperties2 = settings.getBoolean("keepProperties2");
        m_combType = settings.getString("combType");
        m_outputType = settings.getString("outputType");
        m_mappingStyle = settings.getString("mappingStyle");
        // reactionCenterMark, synthesisCode, the properties-column keys and the code column name
        // have defaults, so settings lacking them still load.
        m_reactionCenterMark = settings.getBoolean("reactionCenterMark", false);
        m_ratio = settings.getIntArray("ratio");
        m_showUnsuccessfulReactions =
                settings.getBoolean("showUnsuccessfulReactions");
        m_single = settings.getBoolean("single");
        m_ignoreReactivity = settings.getBoolean("ignoreReactivity");
        m_ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
        m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
        m_synthesisCode = settings.getBoolean("synthesisCode", false);
        m_reactionPropertiesColumn =
                settings.getString("reaction_properties_column", null);
        m_reactant1PropertiesColumn =
                settings.getString("reactant1_properties_column", null);
        m_reactant2PropertiesColumn =
                settings.getString("reactant2_properties_column", null);
        m_synthesisCodeColumnName =
                settings.getString("synthesisCodeColumnName",
                        DEFAULT_SYNTHESIS_CODE_NAME);
        m_column1.loadSettingsFrom(settings);
        m_column2.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Each key is read only to confirm it exists with the right type; values are discarded and
        // node state is left untouched.
        m_reactionColumn.validateSettings(settings);

        // check settings of reaction if need
        int reactions = settings.getInt("reactions");
        // Settings saved while m_reactions is -1 fail validation here.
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
        settings.getString("combType");
        settings.getString("outputType");
        settings.getString("mappingStyle");
        settings.getBoolean("reactionCenterMark", false);

        // check ratio
        int[] ratio = settings.getIntArray("ratio");
        // At least one of the first two entries must be 1: [1, 3] and [2, 1] pass, [2, 3] fails
        // here.
        if (ratio[0] != 1 && ratio[1] != 1) {
            throw new InvalidSettingsException("Invalid ratio. Ratio must be "
                    + "in format \"1:N\" or \"N:1\", where N is a positive "
                    + "integer or 0.");
        }

        // Negative entries fail even when the other is 1, e.g. [1, -2]; zero passes, e.g. [1, 0].
        if (ratio[0] < 0 || ratio[1] < 0) {
            throw new InvalidSettingsException("Invalid ratio. Ratio must be "
                    + "in format \"1:N\" or \"N:1\", where N is a positive "
                    + "integer or 0.");
        }

        settings.getBoolean("showUnsuccessfulReactions");
        settings.getBoolean("single");
        settings.getBoolean("ignoreReactivity");
        settings.getBoolean("ignoreSelectivity");
        settings.getBoolean("ignoreTolerance");
        boolean synthesisCode = settings.getBoolean("synthesisCode", false);
        settings.getString("reaction_properties_column", null);
        settings.getString("reactant1_properties_column", null);
        settings.getString("reactant2_properties_column", null);
        String synthesisCodeColumnName = settings.getString(
                "synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);

        // check if synthesis code column name is not empty
        if (synthesisCode) {
            // Only an empty name is rejected, and only while synthesis codes are on; the default
            // used for an absent key passes.
            if (synthesisCodeColumnName != null
                    && synthesisCodeColumnName.length() == 0) {
                throw new InvalidSettingsException(
                        "Synthesis code column name is invalid.");
            }
        }

        // Column models are validated after all scalar keys.
        m_column1.validateSettings(settings);
        m_column2.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // load hilite mapper
        File file = new File(internDir, FILE_NAME);
        // Opening throws an IOException when the file is absent from the internals directory.
        FileInputStream fis = new FileInputStream(file);
        // The XML holds one sub-config per translator, under the keys written by saveInternals.
        Config config = (Config) NodeSettings.loadFromXML(fis);

        try {
            Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
            // Mappers go onto the translator instances present now; each maps input keys of one
            // reactant table to keys of one output.
            m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));

            Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
            m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));

            Config hiLiteConfig2 = config.getConfig(CFGKEY_HILITE_2);
            m_hiLiteTrans2.setMapper(DefaultHiLiteMapper.load(hiLiteConfig2));

            Config hiLiteConfig3 = config.getConfig(CFGKEY_HILITE_3);
            m_hiLiteTrans3.setMapper(DefaultHiLiteMapper.load(hiLiteConfig3));

        } catch (final InvalidSettingsException e) {
            // Mapper load failures surface as IOException carrying the same message.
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

        // save hilite mapper
        Config config = new NodeSettings(CFGKEY_HILITE);
        // Each translator gets a sub-config even without a mapper, so every key loadInternals asks
        // for exists in the file.
        Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        DefaultHiLiteMapper mapper0 =
                (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();

        // A null mapper, as after reset or before execution, leaves its sub-config empty.
        if (mapper0 != null) {
            mapper0.save(hiLiteConfig0);
        }

        Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        DefaultHiLiteMapper mapper1 =
                (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();

        if (mapper1 != null) {
            mapper1.save(hiLiteConfig1);
        }

        Config hiLiteConfig2 = config.addConfig(CFGKEY_HILITE_2);
        DefaultHiLiteMapper mapper2 =
                (DefaultHiLiteMapper) m_hiLiteTrans2.getMapper();

        if (mapper2 != null) {
            mapper2.save(hiLiteConfig2);
        }

        Config hiLiteConfig3 = config.addConfig(CFGKEY_HILITE_3);
        DefaultHiLiteMapper mapper3 =
                (DefaultHiLiteMapper) m_hiLiteTrans3.getMapper();

        if (mapper3 != null) {
            mapper3.save(hiLiteConfig3);
        }

        // The file name and keys must match those read by loadInternals.
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }

}
