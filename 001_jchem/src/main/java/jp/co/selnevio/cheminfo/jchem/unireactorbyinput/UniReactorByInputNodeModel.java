/*
 * Applies one reaction, chosen by its row position in the first input table, to each structure of
 * the second input table, and splits the results into two outputs: rows that reacted and rows that
 * did not. execute finds the selected reaction in a first pass to check its reactant count and in
 * a second pass to build the Reactor. createOutSpec finds it again for each output spec to count
 * product columns; every scan turns a row into a Molecule carrying the row's other columns as
 * properties. executeSeqReact then reacts each reactant row and records which output rows came
 * from each input row. Those maps feed the hilite translators that relay hiliting from the
 * reactant input to both outputs, and saveInternals/loadInternals persist them.
 */
package jp.co.selnevio.cheminfo.jchem.unireactorbyinput;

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
 * Node model that reacts the structures of the second input table
 * with a reaction selected from the first input table.
 */
final class UniReactorByInputNodeModel extends NodeModel {
    
    /**
     * The logger instance.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(UniReactorByInputNodeModel.class);
    
    /** All constants for the node.
     * The in port index 0.
     */
    static final int IN_PORT_0 = 0;
    /**
     * The in port index 1.
     */
    static final int IN_PORT_1 = 1;
    /**
     * The out port index 0.
     */
    static final int OUT_PORT_0 = 0;
    
    /**
     * The out port index 1.
     */
    static final int OUT_PORT_1 = 1;
    

    /**
     * Creates a reaction column filter model.
     *
     * @return model for reaction column settings
     */
    static final SettingsModelString createReactionStructureColumnModel() {
        // Settings key reaction_structure_column; the empty default makes configure pick a
        // structure column of the reaction table itself.
        return new SettingsModelString("reaction_structure_column", "");
    }

    /**
     * Creates a structure column filter model.
     *
     * @return model for structure column settings
     */
    static final SettingsModelString createStructureColumnModel() {
        // Settings key structure_column; the empty default makes configure pick a structure column
        // of the reactant table itself.
        return new SettingsModelString("structure_column", "");
    }

    // for reactant combination type
    /**
     * The reactant combination types.
     */
    static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();
    
    // for result type
    /**
     * The output types.
     */
    static final Map<String, Integer> OUTPUT_TYPES;
    // for reaction mapping style
    /**
     * The mapping style.
     */
    static final Map<String, Integer> MAPPING_STYLES;
    /**
     * Default synthesis code column name.
     */
    static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";

    /** Initial value. */
    private int m_reactions = -1;
    /**
     * Rule strings that execute sets on the reaction molecule as REACTIVITY, SELECTIVITY,
     * TOLERANCE and EXCLUDE properties; null or empty strings set nothing.
     */
    private String m_reactivity = null;
    private String m_selectivity = null;
    private String m_tolerance = null;
    private String m_exclude = null;
    /**
     * When true the product side is treated as the input side: the reactant-count check counts
     * products, output columns count reactants, and the Reactor is put in reverse mode.
     */
    private boolean m_reverse = false;
    private boolean m_keepProperties = false;
    /**
     * Display key into COMB_TYPES; execute rejects Combinatorial for a one-reactant reaction and
     * runs executeSeqReact when the key maps to seq.
     */
    private String m_combType = "Sequential";
    /**
     * Display key into OUTPUT_TYPES; Product gives one structure column per product, any other
     * value one Reaction column, and only Reaction applies the mapping style and center mark.
     */
    private String m_outputType = "Product";
    private String m_mappingStyle = "none";
    private boolean m_reactionCenterMark = false;
    /**
     * Passed unchanged to Reactor.setRatio; validateSettings checks only its first element for a
     * negative value.
     */
    private int[] m_ratio = {1};
    private boolean m_showUnsuccessfulReactions = false;
    private boolean m_single = false;
    /**
     * Each ignore flag relaxes one rule group of the reaction; execute folds all three into one
     * integer for the Reactor.
     */
    private boolean m_ignoreReactivity = false;
    private boolean m_ignoreSelectivity = false;
    private boolean m_ignoreTolerance = false;

    /**
     * When set, every product or reaction column gets a string column after it holding a code
     * built from a reaction-table value, a reactant identifier and the result indices.
     */
    private boolean m_synthesisCode = false;
    /**
     * Column of the reaction table whose value heads each synthesis code; the reactant-table
     * column below supplies the part in parentheses.
     */
    private String m_reactionPropertiesColumn = null;
    private String m_reactant1PropertiesColumn = null;
    /**
     * Base name of the synthesis code columns; in Product mode the product number is appended,
     * giving Synthesis Code1, Synthesis Code2 and so on.
     */
    private String m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;

    /**
     * Column choices for the reaction table and the reactant table, saved and loaded through their
     * own settings keys.
     */
    private final SettingsModelString m_reactionColumn = createReactionStructureColumnModel();
    private final SettingsModelString m_column = createStructureColumnModel();

    /*
     * Outgoing hilite handlers. Hilite events of the reactant input are
     * forwarded to them through the hilite translators, which map input
     * rows to the output rows created from them.
     */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();
    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();


    /**
     * Translators from the reactant input handler to the two out handlers; their mappers are set
     * in execute and loadInternals, cleared in reset, and the translators are rebuilt when the
     * input handler changes.
     */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

    /**
     * Internals file written by saveInternals and read by loadInternals, holding both hilite maps
     * under the keys below.
     */
    private static final String FILE_NAME = "unireactorHiLiteInternals.xml";
    
    private static final String CFGKEY_HILITE = "unireactorHiLite";
    private static final String CFGKEY_HILITE_0 = "unireactorHiLite0";
    private static final String CFGKEY_HILITE_1 = "unireactorHiLite1";
    
    static {
        // LinkedHashMap keeps insertion order, so iterating these maps yields the options in the
        // order they are put here.
        COMB_TYPES.put("Sequential", "seq");
        COMB_TYPES.put("Combinatorial", "comb");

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

    /**
     * Constructor for the node model.
     */
    UniReactorByInputNodeModel() {
        // Two inputs (reactions, reactants) and two outputs (reacted rows, unreacted rows).
        super(2, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        
        // Port 0 holds the reaction table and port 1 the reactants, one structure per row.
        BufferedDataTable dataTable0 = inData[0];
        DataTableSpec inSpec0 = dataTable0.getDataTableSpec();
        BufferedDataTable dataTable1 = inData[1];
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        
        // ----------------- check input column
        // reactions
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }


        // The first pass only checks that the selected reaction exists and takes exactly one
        // reactant; every exception inside, the InvalidSettingsExceptions thrown here included, is
        // rethrown as an InvalidSettingsException with the same message.
        RxnMolecule rxmol;
        
        // column index
        try {
            int index = StructureColumnUtil.findStructureColumnIndex(inSpec0,
                    m_reactionColumn.getStringValue());

            // reactionsCount advances for every row, including rows with a missing or unparsable
            // structure, so m_reactions is a row position: m_reactions 2 picks the third row.
            int reactionsCount = 0;
            rxmol = null;
            Molecule mol = null;
            for (DataRow row : dataTable0) {
                DataCell cell = row.getCell(index);
                if (!cell.isMissing()) {
                    try {
                        // A parse failure is logged and replaced by an empty Molecule, so the row
                        // still keeps its place in the position count.
                        mol = MoleculeFactory.create(cell, 2);
                    } catch (MolFormatException e) { // parse error
                        LOGGER.warn("Row "
                                + row.getKey().getString()
                                + " : " + e.getMessage(), e);
                        mol = new Molecule();
                    }
                } else {
                    mol = new Molecule();
                }
                // Every other column becomes a property named after it: structure cells as the
                // first string from MFileFormatUtil.convertToSmilingFormat, other cells via
                // toString; missing cells and failed conversions add nothing.
                for (DataColumnSpec cspec : inSpec0) {
                    String fieldName = cspec.getName();
                    int fieldIndex = inSpec0.findColumnIndex(fieldName);
                    if (index == fieldIndex) { // skip structure column
                        continue;
                    }

                    cell = row.getCell(fieldIndex);
                    if (!cell.isMissing()) {
                        if (StructureColumnUtil.isStructureType(cell.getType())) {
                            try {
                                mol.setProperty(fieldName,
                                        MFileFormatUtil.convertToSmilingFormat(
                                                MoleculeFactory.create(cell, 0))[0]);
                            } catch (MolFormatException e) { // parse error
                                LOGGER.warn("Row "
                                        + row.getKey().getString()
                                        + " : " + e.getMessage(), e);
                            } catch (MolExportException e) {
                                LOGGER.warn("Row "
                                        + row.getKey().getString()
                                        + " : " + e.getMessage(), e);
                            }
                        } else {
                            mol.setProperty(fieldName, cell.toString());
                        }
                    }
                }
                // Stop at the selected row; if the table has fewer rows rxmol stays null and the
                // check below fails.
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
                reactionsCount++;
            }
            
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }
            
            // With m_reverse the product side is the input side, so its count is the one that must
            // be one.
            int reactantCount = m_reverse ? rxmol.getProductCount() : rxmol
                    .getReactantCount();
            
            // Only one-input reactions pass: a count of 1 with Combinatorial is rejected, and any
            // other count is rejected regardless of type.
            if (reactantCount == 1) {
                if (m_combType.equals("Combinatorial")) {
                    throw new InvalidSettingsException("Number of reactant count from reaction and reactant combination type does not match.");
                }
            } else {
                throw new InvalidSettingsException("Number of reactant count from reaction does not match.");
            }
        } catch (Exception e) {
            throw new InvalidSettingsException(e.getMessage());
        }

        // Index of the reactant structure column in the second table, used for counting, reacting
        // and carrying cells.
        int indexes = StructureColumnUtil.findStructureColumnIndex(
                                                inSpec1,m_column.getStringValue());
        // properties column index
        int propertiesIndexes = 0;
        // findPropertiesColumnIndex throws when the name is unset or absent, so with synthesis
        // codes on, an unknown reactant properties column stops execution here.
        if (m_synthesisCode) {
            propertiesIndexes = findPropertiesColumnIndex(inSpec1, m_reactant1PropertiesColumn);
        }


        // The reacted spec has the carried reactant columns plus result columns; the unreacted
        // spec has only the carried reactant columns.
        DataTableSpec outSpec1 = createOutSpec(dataTable0, inSpec1, true);
        BufferedDataContainer container1 = exec.createDataContainer(outSpec1);
        DataTableSpec outSpec2 = createOutSpec(dataTable0, inSpec1, false);
        BufferedDataContainer container2 = exec.createDataContainer(outSpec2);         

        // The second pass repeats the same row scan, so it lands on the same row as the first, and
        // also reads the schema string for synthesis codes from that row.
        try {
            int index = StructureColumnUtil.findStructureColumnIndex(inSpec0, m_reactionColumn.getStringValue());
            
            int reactionsCount = 0;
            rxmol = null;
            Molecule mol = null;
            // for synthesis code
            String schema = null;
            for (DataRow row : dataTable0) {
                DataCell cell = row.getCell(index);
                if (!cell.isMissing()) {
                    try {
                        mol = MoleculeFactory.create(cell, 2);
                    } catch (MolFormatException e) { // parse error
                        LOGGER.warn("Row "
                                + row.getKey().getString()
                                + " : " + e.getMessage(), e);
                        mol = new Molecule();
                    }
                } else {
                    mol = new Molecule();
                }
                for (DataColumnSpec cspec : inSpec0) {
                    String fieldName = cspec.getName();
                    int fieldIndex = inSpec0.findColumnIndex(fieldName);
                    if (index == fieldIndex) { // skip structure column
                        continue;
                    }

                    cell = row.getCell(fieldIndex);
                    if (!cell.isMissing()) {
                        if (StructureColumnUtil.isStructureType(cell.getType())) {
                            try {
                                mol.setProperty(fieldName,
                                        MFileFormatUtil.convertToSmilingFormat(
                                                MoleculeFactory.create(cell, 0))[0]);
                            } catch (MolFormatException e) { // parse error
                                LOGGER.warn("Row "
                                        + row.getKey().getString()
                                        + " : " + e.getMessage(), e);
                            } catch (MolExportException e) {
                                LOGGER.warn("Row "
                                        + row.getKey().getString()
                                        + " : " + e.getMessage(), e);
                            }
                        } else {
                            mol.setProperty(fieldName, cell.toString());
                        }
                    }
                }
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    // get properties for synthesis code
                    if (m_synthesisCode) {
                        // A negative index would make the row key the schema; a missing cell gives
                        // an empty schema, so codes then start with the parenthesis.
                        int schemaIndex = findPropertiesColumnIndex(inSpec0, m_reactionPropertiesColumn); 
                        if (schemaIndex < 0) {
                            schema = row.getKey().getString();
                        } else {
                            DataCell schemaCell = row.getCell(schemaIndex);
                            if (!schemaCell.isMissing()) {
                                schema = schemaCell.toString();
                            } else {                                
                                schema = "";
                            }                            
                        }
                    }
                    break;
                } else {
                    reactionsCount++;
                    continue;
                }
            }
            
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }
            
            // Reactor configuration mirrors the stored settings; mapping style and reaction center
            // marking apply only when the output type is Reaction.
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
            // Ignore flags become a bitmask with reactivity as 1, selectivity as 2 and tolerance
            // as 4; for example, ignoring reactivity and tolerance gives 5, and all three give 7.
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
            // ------------------- set atributes
            if ((m_reactivity != null) && (m_reactivity.length() > 0)) {
                // Rule properties are set on the reaction molecule before setReaction, so they are
                // part of the reaction the Reactor receives.
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }
            if ((m_selectivity != null) && (m_selectivity.length() > 0)) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }
            if ((m_tolerance != null) && (m_tolerance.length() > 0)) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }
            if ((m_exclude != null) && (m_exclude.length() > 0)) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }

            // ------------------- set reaction
            reactor.setReaction(rxmol);


            // transMap0 maps each reactant row key to its rows in the reacted output and transMap1
            // to its row in the unreacted output; ordered sets keep output order.
            Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
            // Only rows with a non-missing structure are counted, the same rows executeSeqReact
            // counts in counters[2], so progress ends at 1.0.
            int rowCount = 0;


            for (DataRow row : dataTable1) {
                DataCell cell = row.getCell(indexes);
                if (!cell.isMissing()) {
                    rowCount++;
                }
            }


            // The first pass already rejected Combinatorial, so with the two defined types this
            // always takes the sequential path.
            if (COMB_TYPES.get(m_combType).equals("seq")) {
                executeSeqReact(inData, exec, container1, container2, reactor, rowCount, indexes, schema, 
                        propertiesIndexes, transMap0, transMap1);
            } 


            // Containers must be closed before getTable, and the maps are complete only after the
            // reaction loop, so the mappers are set here.
            container1.close();
            container2.close();
            
            // create the mapping between input and output hilites
            m_hiLiteTrans0.setMapper(
                    new DefaultHiLiteMapper(transMap0));
            m_hiLiteTrans1.setMapper(
                    new DefaultHiLiteMapper(transMap1));
            

            return new BufferedDataTable[] {container1.getTable(), container2.getTable()};
        } catch (ReactionException e) { // for reaction process
            // Library errors from setting up or running the reaction surface as
            // InvalidSettingsException carrying the original message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (MolFormatException e) { // for reaction process
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) { // for reaction process
            throw new InvalidSettingsException(e.getMessage());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Clearing the mappers stops hilite events from being relayed to output rows that no
        // longer exist; translators and out handlers stay connected.
        if (m_hiLiteTrans0 != null) {
            m_hiLiteTrans0.setMapper(null);
        }
        if (m_hiLiteTrans1 != null) {
            m_hiLiteTrans1.setMapper(null);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // The license is validated on every configure, so a missing license fails the node before
        // it can execute.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Reactor Category");

        // With no saved name, each structure column overwrites the choice, so the last one wins; a
        // warning is set once a second candidate appears, e.g. with structure columns A and B, B
        // is chosen and named in the warning.
        if (m_reactionColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(
                        columnSpec.getType())) {
                    m_reactionColumn.setStringValue(
                            columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage(
                                "Guessed reaction structure column name '"
                                        +
                                        m_reactionColumn.getStringValue()
                                        + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        // The index is discarded; the lookup is called so that its own validation of the chosen
        // name runs at configure time.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0],
                m_reactionColumn.getStringValue());

        // A reaction position must be set here as well as in validateSettings, since the default
        // -1 means none.
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // m_column
        if (m_column.getStringValue().length() == 0) {
            // Same guessing for the reactant table: the last structure column wins and later
            // candidates trigger a warning.
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(
                        columnSpec.getType())) {
                    m_column.setStringValue(
                            columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage(
                                "Guessed structure column name '"
                                        + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1],
                m_column.getStringValue());

        // properties column index check
        if (m_synthesisCode) {
            // With synthesis codes on, both property column names must be set and present in their
            // tables; each call throws otherwise.
            findPropertiesColumnIndex(inSpecs[0], m_reactionPropertiesColumn);
            findPropertiesColumnIndex(inSpecs[1], m_reactant1PropertiesColumn);           
        }


        // Output specs depend on the selected reaction's product count, known only by reading the
        // table, so both entries are left null until execute.
        return new DataTableSpec[2];
    }

    /**
     * Returns the index of a named column, throwing when the name was never set (null) or is
     * absent from the spec, so it never returns a negative value.
     */
    private int findPropertiesColumnIndex(DataTableSpec spec, String column)
            throws InvalidSettingsException {
        if (column == null) {
            throw new InvalidSettingsException("Not configured yet");
        }
        int columnIndex = spec.findColumnIndex(column);
        if (columnIndex < 0) {
            throw new InvalidSettingsException(
                    "No such column in input table: " + column);
        }
        
        return columnIndex;
    }
    

    /**
     * Builds one output spec: the carried reactant columns, then, if isReacted, the result
     * columns. It scans the reaction table as execute does to get the selected reaction's product
     * count; e.g. two products in Product mode with synthesis codes add Product molecule1,
     * Synthesis Code1, Product molecule2, Synthesis Code2.
     */
    private DataTableSpec createOutSpec(BufferedDataTable data,
                                        DataTableSpec spec,
                                        boolean isReacted) throws InvalidSettingsException { 
        DataTableSpec inSpec = data.getDataTableSpec();
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_reactionColumn.getStringValue());
        
        int reactionsCount = 0;
        RxnMolecule rxmol = null;
        Molecule mol = null;
        for (DataRow row : data) {
            DataCell cell = row.getCell(index);
            if (!cell.isMissing()) {
                try {
                    mol = MoleculeFactory.create(cell, 2);
                } catch (MolFormatException e) { // parse error
                    LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    mol = new Molecule();
                }
            } else {
                mol = new Molecule();
            }
            for (DataColumnSpec cspec : inSpec) {
                String fieldName = cspec.getName();
                int fieldIndex = inSpec.findColumnIndex(fieldName);
                if (index == fieldIndex) { // skip structure column
                    continue;
                }

                cell = row.getCell(fieldIndex);
                if (!cell.isMissing()) {
                    if (StructureColumnUtil.isStructureType(cell.getType())) {
                        try {
                            mol.setProperty(fieldName,
                                    MFileFormatUtil.convertToSmilingFormat(
                                            MoleculeFactory.create(cell, 0))[0]);
                        } catch (MolFormatException e) { // parse error
                            LOGGER.warn("Row "
                                    + row.getKey().getString()
                                    + " : " + e.getMessage(), e);
                        } catch (MolExportException e) {
                            LOGGER.warn("Row "
                                    + row.getKey().getString()
                                    + " : " + e.getMessage(), e);
                        }
                    } else {
                        mol.setProperty(fieldName, cell.toString());
                    }
                }
            }
            if (m_reactions == reactionsCount) {
                rxmol = RxnMolecule.getReaction(mol);
                break;
            }
            reactionsCount++;
        }
        
        // Same missing-reaction guard as in execute, since the result columns depend on the
        // reaction.
        if (rxmol == null) {
            throw new InvalidSettingsException("No reaction specified.");
        }
        
        // input column processing
        List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
        // Names and types are collected first so each carried name can be made unique against
        // those already added.
        List<String> columnNames = new ArrayList<String>();
        List<DataType> columnTypes = new ArrayList<DataType>();

        // input column
        for (DataColumnSpec cspec : spec) { 
            String fieldName = cspec.getName();
            // With keepProperties every reactant column is carried, otherwise only the column
            // named in m_column; executeSeqReact copies the same cells in the same table order, so
            // columns and cells line up.
            if (m_keepProperties) {
                columnNames.add(getUniqueColumnName(columnNames, fieldName));
                columnTypes.add(cspec.getType());
            } else {
                if (fieldName.equals(m_column.getStringValue())) {
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                }            
            }
        }
        assert columnNames.size() == columnTypes.size();
        for (int i = 0; i < columnNames.size(); i++) {
            outColSpecs.add(
                    new DataColumnSpecCreator(columnNames.get(i),
                                              columnTypes.get(i)).createSpec());
        }
        
        // reaction column
        if (isReacted) {
            if (m_outputType.equals("Product")) {
                // The output side's count: products normally, reactants in reverse mode.
                int productCount = m_reverse ? rxmol.getReactantCount() 
                                             : rxmol.getProductCount();
                for (int i = 0; i < productCount; i++) {
                    int count = i + 1;
                    // Product columns are numbered from 1, and each synthesis column below takes
                    // the same number as its product.
                    String columnName = "Product molecule" + count;
                    outColSpecs.add(new DataColumnSpecCreator(
                                            getUniqueColumnName(columnNames, columnName),
                                            MrvAdapterCell.RAW_TYPE).createSpec());
                    if (m_synthesisCode) {
                        String synthesisColumnName = m_synthesisCodeColumnName + count;
                        outColSpecs.add(new DataColumnSpecCreator(
                                                getUniqueColumnName(columnNames, synthesisColumnName), 
                                                StringCell.TYPE).createSpec());
                    }
                }
            } else {
                // Any output type other than Product yields one structure column for the whole
                // result, plus one synthesis column without a number.
                String columnName = "Reaction";
                outColSpecs.add(new DataColumnSpecCreator(
                                        getUniqueColumnName(columnNames, columnName),
                                        MrvAdapterCell.RAW_TYPE).createSpec());
                if (m_synthesisCode) {
                    String synthesisColumnName = m_synthesisCodeColumnName;
                    outColSpecs.add(new DataColumnSpecCreator(
                                            getUniqueColumnName(columnNames, synthesisColumnName), 
                                            StringCell.TYPE).createSpec());                    
                }
            }
        }
        DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
        return outSpec;
    }
    
    /**
     * Appends " (#n)" with the smallest n from 1 that makes the name absent from columnNames; e.g.
     * with Reaction and Reaction (#1) listed, Reaction becomes Reaction (#2). The list itself is
     * not changed.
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
     * Reacts each reactant row on its own: one reacted-output row per result set the Reactor
     * returns, or a single unreacted-output row when it returns none. Each output numbers its row
     * keys with its own counter, and transMap0/transMap1 collect input-to-output key links for
     * hiliting. Parse and reaction errors are logged and the row skipped; cancellation and license
     * errors end the run.
     */
    private void executeSeqReact(BufferedDataTable[] inData,
                                 ExecutionContext exec,
                                 BufferedDataContainer container1,
                                 BufferedDataContainer container2,
                                 Reactor reactor,
                                 int rowCount,
                                 int index,
                                 String schema,
                                 int propertiesIndex,
                                 Map<RowKey, Set<RowKey>> transMap0,
                                 Map<RowKey, Set<RowKey>> transMap1
                                ) throws Exception {

        // Separate counters keep row keys unique within each container; counters[2] counts
        // processed reactant rows for the progress fraction.
        int[] counters = new int[3]; // counters[0] = reacted rows, counters[1] = unreacted rows, counters[2] = progress

        BufferedDataTable dataTable;
        dataTable = inData[1];

        for (DataRow row : dataTable) {
            Molecule[] mols;
            
        
            DataCell structureCell = row.getCell(index);

            // Rows with a missing structure go to neither output and are not counted for progress,
            // matching rowCount.
            if (structureCell.isMissing()) {
                continue;
            }

            try {
                // A one-element reactant array matches the one-reactant check done in execute.
                mols = new Molecule[1];
                mols[0] = MoleculeFactory.create(structureCell, 0);
                reactor.setReactants(mols);
                
                int productListIndex = 0;
                Molecule[] products = null;
                boolean isReacted = false;
                // react() is called until it returns null; each call gives one result set,
                // numbered from 1 by productListIndex.
                while ((products = reactor.react()) != null) {
                    productListIndex++;
                    int productIndex = 0;
                    isReacted = true;
                    List<DataCell> cells = new ArrayList<DataCell>();
                    // products are returned as array of molecules
                    for (int i = 0; i < products.length; i++) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));
                        // Code layout is schema(id):set, plus /product in Product mode; e.g.
                        // schema R1, reactant property A, second result set, first product gives
                        // R1(A):2/1.
                        if (m_synthesisCode) {
                            productIndex++;
                            StringBuilder synthesisCode = new StringBuilder();
                            synthesisCode.append(schema);                            
                            synthesisCode.append("(");
                            if (propertiesIndex < 0) {
                                synthesisCode.append(row.getKey().getString());
                            } else {
                                synthesisCode.append(row.getCell(propertiesIndex));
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
                    
                    // preparation of mapping
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    // Carried cells follow the same column choice as createOutSpec, so tmpRow
                    // joined with the result cells matches outSpec1.
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row.getNumCells(); i++) {
                        if (m_keepProperties) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if (i == index) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }
                    // Both parts get the same rowId, since JoinedRow combines rows under a common
                    // key.
                    DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);
                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    // add row to container
                    container1.addRowToTable(allRow);
                    // A reactant with several result sets maps to several output keys, collected
                    // in one set under its input key.
                    if (transMap0.containsKey(row.getKey())) {
                        transMap0.get(row.getKey()).add(allRow.getKey());
                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap0.put(row.getKey(), set);
                    }

                    // process the row nr.
                    exec.setMessage("Processing row nr. "
                            + (++counters[0]));
                }
                // Only reactants with no result set at all reach the unreacted output; a reactant
                // with any result appears in the reacted output alone.
                if (!isReacted) {
                    // Unreacted rows are keyed by counters[1], read before it is incremented, so
                    // the first unreacted row uses 0.
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row.getNumCells(); i++) {
                        if (m_keepProperties) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if (i == index) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }

                    // create a new row
                    DataRow allRow = new DefaultRow(rowId, tmpCells);
                    // add it to the container and increase row nr.
                    container2.addRowToTable(allRow);
                    if (transMap1.containsKey(row.getKey())) {
                        transMap1.get(row.getKey()).add(allRow.getKey());
                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap1.put(row.getKey(), set);
                    }

                    // process the row nr.
                    exec.setMessage("Processing row nr. "
                            + (++counters[1]));
                }

                // check if the execution monitor was canceled
                exec.setProgress((double) counters[2]
                        / (double) rowCount);
                // A cancel raises CanceledExecutionException here, which the catch below rethrows
                // instead of logging.
                exec.checkCanceled();
            } catch (MolFormatException e) { // parse error
                LOGGER.warn("Row "
                        + row.getKey().getString()
                        + " : " + e.getMessage(), e);
            } catch (ReactionException e) { // reactor
                LOGGER.warn("Row "
                        + row.getKey().getString()
                        + " : " + e.getMessage(), e);
            } catch (CanceledExecutionException e) {
                // Cancellation and license failures abort the whole run; every other exception
                // only skips the current row after a warning.
                throw e;
            } catch (LicenseException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.warn("Row "
                        + row.getKey().getString()
                        + " : " + e.getMessage(), e);
            }

            // Incremented after the try, so rows that failed still advance progress.
            counters[2]++;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex,
                                      final HiLiteHandler hiLiteHdl) {
        // Only the reactant input (port 1) is translated, since output rows are keyed back to
        // reactant rows, not reaction rows.
        if (inIndex == 1) {
            if (m_hiLiteTrans0 != null) {
                m_hiLiteTrans0.removeAllToHiliteHandlers();
                m_hiLiteTrans0.setMapper(null);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
            }
            if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                m_hiLiteTrans1.setMapper(null);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl1);
            }
            // A new handler rebuilds both translators around it and reattaches the fixed out
            // handlers; the new translators have no mapper until execute or loadInternals sets
            // one.
            if (hiLiteHdl != null) {
                m_hiLiteTrans0.dispose();
                m_hiLiteTrans1.dispose();
                m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl1);
            }
            
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        // Out handlers are created once with the model, so downstream nodes keep the same handler
        // across executions.
        if (outIndex == 0) {
            return m_outHiLiteHdl0;
        } else if (outIndex == 1) {
            return m_outHiLiteHdl1;
        } else {
            // Any other index falls back to the NodeModel default.
            return super.getOutHiLiteHandler(outIndex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in loadValidatedSettingsFrom and
        // validateSettings.
        m_reactionColumn.saveSettingsTo(settings);
        settings.addInt("reactions", m_reactions);
        settings.addString("reactivity", m_reactivity);
        settings.addString("selectivity", m_selectivity);
        settings.addString("tolerance", m_tolerance);
        settings.addString("exclude", m_exclude);
        settings.addBoolean("reverse", m_reverse);
        settings.addBoolean("keepProperties", m_keepProperties);
        settings.addString("combType", m_combType);
        settings.addString("outputType", m_outputType);
        settings.addString("mappingStyle", m_mappingStyle);
        settings.addBoolean("reactionCenterMark", m_reactionCenterMark);
        settings.addIntArray("ratio", m_ratio);
        settings.addBoolean("showUnsuccessfulReactions", m_showUnsuccessfulReactions);
        settings.addBoolean("single", m_single);
        settings.addBoolean("ignoreReactivity", m_ignoreReactivity);
        settings.addBoolean("ignoreSelectivity", m_ignoreSelectivity);
        settings.addBoolean("ignoreTolerance", m_ignoreTolerance);
        settings.addBoolean("synthesisCode", m_synthesisCode);
        settings.addString("reaction_properties_column", m_reactionPropertiesColumn);
        settings.addString("reactant1_properties_column", m_reactant1PropertiesColumn);
        settings.addString("synthesisCodeColumnName", m_synthesisCodeColumnName);        
        
        
        m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Keys read with a default (rule strings, reactionCenterMark and the synthesis code
        // settings) may be absent; the others are required and absence throws
        // InvalidSettingsException.
        m_reactionColumn.loadSettingsFrom(settings);
        m_reactions = settings.getInt("reactions");
        m_reactivity = settings.getString("reactivity", null);
        m_selectivity = settings.getString("selectivity", null);
        m_tolerance = settings.getString("tolerance", null);
        m_exclude = settings.getString("exclude", null);
        m_reverse = settings.getBoolean("reverse");
        m_keepProperties = settings.getBoolean("keepProperties");
        m_combType = settings.getString("combType");
        m_outputType = settings.getString("outputType");
        m_mappingStyle = settings.getString("mappingStyle");
        m_reactionCenterMark = settings.getBoolean("reactionCenterMark", false);
        m_ratio = settings.getIntArray("ratio");
        m_showUnsuccessfulReactions = settings.getBoolean("showUnsuccessfulReactions");
        m_single = settings.getBoolean("single");
        m_ignoreReactivity = settings.getBoolean("ignoreReactivity");
        m_ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
        m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
        m_synthesisCode = settings.getBoolean("synthesisCode", false);        
        m_reactionPropertiesColumn = settings.getString("reaction_properties_column", null);
        m_reactant1PropertiesColumn = settings.getString("reactant1_properties_column", null);
        m_synthesisCodeColumnName = settings.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);

        
        
        m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads every key as loadValidatedSettingsFrom does, so a missing required key fails here
        // before any field is changed.
        m_reactionColumn.validateSettings(settings);
        int reactions = settings.getInt("reactions");
        // A negative reaction position is rejected here, matching the -1 meaning no reaction
        // chosen.
        if (reactions < 0) {
            throw new InvalidSettingsException("No reaction specified.");
        }
        String reactivity = settings.getString("reactivity", null);
        String selectivity = settings.getString("selectivity", null);
        String tolerance = settings.getString("tolerance", null);
        String exclude = settings.getString("exclude", null);
        boolean reverse = settings.getBoolean("reverse");
        boolean keepProperties = settings.getBoolean("keepProperties");
        String combType = settings.getString("combType");
        String outputType = settings.getString("outputType");
        String mappingStyle = settings.getString("mappingStyle");
        boolean reactionCenterMark = settings.getBoolean("reactionCenterMark", false);
        int[] ratio = settings.getIntArray("ratio");
        // Only the first ratio element is checked; zero is accepted.
        if (ratio[0] < 0) {
            throw new InvalidSettingsException(
            "Invalid ratio. Ratio must be a positive integer or 0.");
        }
        boolean showUnsuccessfulReactions = settings.getBoolean("showUnsuccessfulReactions");
        boolean single = settings.getBoolean("single");
        boolean ignoreReactivity = settings.getBoolean("ignoreReactivity");
        boolean ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
        boolean ignoreTolerance = settings.getBoolean("ignoreTolerance");
        boolean synthesisCode = settings.getBoolean("synthesisCode", false);
        String reactionPropertiesColumn = settings.getString("reaction_properties_column", null);
        String reactant1PropertiesColumn = settings.getString("reactant1_properties_column", null);
        String synthesisCodeColumnName = settings.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);        
        // An empty synthesis column name is rejected only when synthesis codes are on.
        if (synthesisCode
                && synthesisCodeColumnName != null
                        && synthesisCodeColumnName.length() == 0) {
            throw new InvalidSettingsException(
            "Synthesis code column name is invalid.");            
        }
        
        m_column.validateSettings(settings);
        
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Reads the file written by saveInternals; a missing sub-config raises
        // InvalidSettingsException, rethrown as IOException.
        File file = new File(internDir, FILE_NAME);
        FileInputStream fis = new FileInputStream(file);
        Config config = (Config)NodeSettings.loadFromXML(fis);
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
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // A sub-config is added for each output even when its mapper is null, so the file always
        // holds both keys, left empty in that case.
        Config config = new NodeSettings(CFGKEY_HILITE);
        
        Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        DefaultHiLiteMapper mapper0 =
            (DefaultHiLiteMapper)m_hiLiteTrans0.getMapper();
        if (mapper0 != null) {
            mapper0.save(hiLiteConfig0);
        }

        Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        DefaultHiLiteMapper mapper1 =
            (DefaultHiLiteMapper)m_hiLiteTrans1.getMapper();
        if (mapper1 != null) {
            mapper1.save(hiLiteConfig1);
        }        
        
        File file = new File(internDir, FILE_NAME);        
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);        
    }
}
