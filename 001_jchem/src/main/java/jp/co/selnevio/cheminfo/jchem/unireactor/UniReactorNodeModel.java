/*
 * Runs a chemical reaction with a single reactant, read from a reaction file, over each
 * non-missing structure in the input table. Sets of results go to output 0, and input rows that
 * yield none go to output 1. configure, both execute paths and createOutSpec each reopen the file
 * and pick the record at the configured index. Before processing, the reaction must have exactly
 * one reactant (one product when reversed) and the combination type must not be "Combinatorial".
 * The table-based execute also records which output keys came from each input key; these maps feed
 * the two hilite translators and are saved and reloaded as node internals. Settings live in plain
 * fields that are written to and read from the node settings by fixed keys.
 */
package jp.co.selnevio.cheminfo.jchem.unireactor;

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

final class UniReactorNodeModel extends NodeModel {
    private static final NodeLogger LOGGER =
    		NodeLogger.getLogger(UniReactorNodeModel.class);
    private static final String HISTORY_ID = "ReactorHistory";
	/**
	 * One history object shared by every instance of this node; loadValidatedSettingsFrom adds
	 * each loaded file name to it.
	 */
	static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);
	/**
	 * Port indexes used by the streamable operator to pick its single input and its two outputs.
	 */
	static final int IN_PORT  = 0;
    static final int OUT_PORT_0 = 0;
    static final int OUT_PORT_1 = 1;
    
    /**
     * Returns a new model on each call, stored under "structure_column"; the empty default makes
     * configure pick a structure column itself.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("structure_column", "");
    }
    
    /**
     * Keys are the labels stored in m_combType and compared directly; values are the codes that
     * execute checks. Only a "seq" code leads to executeSeqReact, and the "Combinatorial" label is
     * rejected during validation.
     */
    static final Map<String, String> COMB_TYPES = new LinkedHashMap<String, String>();
    static {
        COMB_TYPES.put("Sequential", "seq");
        COMB_TYPES.put("Combinatorial", "comb");
    }        
    /**
     * Keys are the labels stored in m_outputType; the mapped number goes to Reactor.setResultType.
     * The "Product" label also selects the column layout with one column per product and the "/n"
     * suffix in synthesis codes; any other label gives a single "Reaction" column.
     */
    static final Map<String, Integer> OUTPUT_TYPES = new LinkedHashMap<String, Integer>();
    static {
    	OUTPUT_TYPES.put("Product", 0);
    	OUTPUT_TYPES.put("Reaction", 1);
        OUTPUT_TYPES.put("Fused reaction", 4);
    }
    /**
     * The mapped number goes to setOutputReactionMappingStyle, which is called only when the
     * output type label is "Reaction", so this choice has no effect in other modes.
     */
    static final Map<String, Integer> MAPPING_STYLES = new LinkedHashMap<String, Integer>();
    static {
    	MAPPING_STYLES.put("none", 0);
    	MAPPING_STYLES.put("Changing", 1);
    	MAPPING_STYLES.put("Complete", 2);
    	MAPPING_STYLES.put("Matching", 3);
    }
    
    static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";
    
    /**
     * Path or URL of the reaction file. FileUtil.openInputStream opens it anew for each pass over
     * its records.
     */
    private String m_fileName = "";
    /**
     * Zero-based position of the chosen record in the reaction file. The value -1 means none has
     * been chosen, and configure and both execute paths reject any negative value.
     */
    private int m_reactions = -1;
    /**
     * A non-null, non-empty value is set on the reaction as the REACTIVITY property before the
     * reactor gets it; null or empty leaves the reaction's own property untouched. The next three
     * fields work the same way for SELECTIVITY, TOLERANCE and EXCLUDE.
     */
    private String m_reactivity = null;
    private String m_selectivity = null;
    private String m_tolerance = null;
    private String m_exclude = null;

    /**
     * When true, the reactor runs backwards. The product side must then hold exactly one molecule,
     * and the reactant count sets how many product columns createOutSpec adds.
     */
    private boolean m_reverse = false;
    /**
     * True copies every input column into both outputs; false copies only the structure column.
     */
    private boolean m_keepProperties = false;
    /**
     * Defaults are the first key of each LinkedHashMap in insertion order: "Sequential", "Product"
     * and "none".
     */
    private String m_combType = COMB_TYPES.keySet().iterator().next();
    private String m_outputType = OUTPUT_TYPES.keySet().iterator().next();
    private String m_mappingStyle = MAPPING_STYLES.keySet().iterator().next();
    private boolean m_reactionCenterMark = false;
    /**
     * Passed unchanged to Reactor.setRatio. validateSettings checks only its first element, which
     * must not be negative.
     */
    private int[] m_ratio = {1};
    private boolean m_showUnsuccessfulReactions = false;
    private boolean m_single = false;
    private boolean m_ignoreReactivity = false;
    private boolean m_ignoreSelectivity = false;
    private boolean m_ignoreTolerance = false;
    
    /**
     * When true, each product cell is followed by a string cell holding a synthesis code. Both
     * execute paths and configure then require m_reactant1PropertiesColumn to name an existing
     * input column.
     */
    private boolean m_synthesisCode = false;
    /**
     * Key of the reaction-record property whose value starts each synthesis code. When it is null,
     * or the property is absent, the prefix is empty.
     */
    private String m_reactionPropertiesColumn = null;
    private String m_reactant1PropertiesColumn = null;
    /**
     * Base name of the synthesis code columns. In Product mode the product number is appended,
     * e.g. "Synthesis Code1".
     */
    private String m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;

    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * The output handlers stay fixed for the life of the node. setInHiLiteHandler only changes
     * which translator feeds them.
     */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();
    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();
    /**
     * The mappers of these translators are filled at the end of the table-based execute, cleared
     * by reset, and saved and loaded through the internals file.
     */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();
    /**
     * File name and config keys under which saveInternals writes, and loadInternals reads, the two
     * key mappings.
     */
    private static final String FILE_NAME = "unireactorHiLiteInternals.xml";
    private static final String CFGKEY_HILITE = "unireactorHiLite";
    private static final String CFGKEY_HILITE_0 = "unireactorHiLite0";
    private static final String CFGKEY_HILITE_1 = "unireactorHiLite1";
    
    UniReactorNodeModel() {
        // One input port and two output ports.
        super(1, 2);
    }

    /**
     * Streaming counterpart of the table-based execute. It runs the same validation and reactor
     * setup, then pushes rows straight to the two outputs. It does not track progress or build
     * hilite mappings.
     */
    private void execute(PortObjectInput inData, RowOutput outData1, RowOutput outData2, ExecutionContext exec) throws Exception {
        // check input
        BufferedDataTable dataTable = (BufferedDataTable)inData.getPortObject();
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        
        // The file is checked before MolImporter opens it.
        CheckUtils.checkStructureSourceFile(m_fileName);
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }
        
        MolImporter importer = null;
        try {
            // This first pass only validates the chosen reaction; the reactor is built from a
            // second pass further down.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);
            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            // Records are counted from 0, so m_reactions = 2 stops at the third record. If the
            // file has fewer records, rxmol stays null and the next check throws.
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
                reactionsCount++;
            }
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            // When reversed, the product side is the one fed with input structures, so its count
            // must be 1.
            int reactantCount =
                    m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if ( reactantCount != 1 ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match.");
            }
            
            // This compares the display label rather than the mapped code; only the sequential
            // mode gets past this point.
            if ( m_combType.equals("Combinatorial") ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction and reactant combination type does not match.");
            }
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // A failure while closing is swallowed so that the outcome of validation decides the
            // result.
            try {
                if (importer != null) { importer.close(); }
            } catch(IOException e) {
            }
        }
        
        // The returned index is used both to read the reactant and to decide which cells are kept
        // when m_keepProperties is false.
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        int propertiesIndexes = 0;
        if ( m_synthesisCode ) {
            // The lookup runs only when synthesis codes are on; otherwise the 0 is never read.
            propertiesIndexes = findPropertiesColumnIndex(inSpec, m_reactant1PropertiesColumn);
        }
        
        try {
            // The file is reopened because the first importer was closed in the finally block
            // above.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);
            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            String schema = null;
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    // schema becomes the reaction property's value, or "" when the property key is
                    // null or the property is absent. With synthesis codes off it stays null but
                    // is never appended.
                    if ( m_synthesisCode ) {
                        if ( m_reactionPropertiesColumn != null ) {
                            String property = MPropHandler.convertToString(
                                    rxmol.properties(), m_reactionPropertiesColumn);
                            if ( property == null ) {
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
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            Reactor reactor = new Reactor();
            reactor.setReverse(m_reverse);
            // OUTPUT_TYPES.get needs m_outputType to be one of its labels; the number found is
            // handed to the reactor.
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
            // The mapping style and reaction-center marking are applied only for the "Reaction"
            // label.
            if ( m_outputType.equals("Reaction") ) {
                reactor.setOutputReactionMappingStyle(
                        MAPPING_STYLES.get(m_mappingStyle));
                reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            // The three ignore options are combined as bit flags: ignoring reactivity and
            // tolerance gives 1 | 4 = 5, and ignoring all three gives 7.
            int norules = 0;
            if ( m_ignoreReactivity ) {
            	norules |= 1;
            }
            if ( m_ignoreSelectivity ) {
            	norules |= 2;
            }
            if ( m_ignoreTolerance ) {
            	norules |= 4;
            }
            reactor.setIgnoreRules(norules);
            // These properties are set before setReaction, so the reactor receives the reaction
            // with the overrides already in place.
            if ( m_reactivity != null && m_reactivity.length() > 0 ) {
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }
            if ( m_selectivity != null && m_selectivity.length() > 0 ) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }
            if ( m_tolerance != null && m_tolerance.length() > 0 ) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }
            if ( m_exclude != null && m_exclude.length() > 0 ) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }
            reactor.setReaction(rxmol);
            
            // A code other than "seq" processes no rows, but the outputs are still closed below.
            if ( COMB_TYPES.get(m_combType).equals("seq") ) {
                executeSeqReact(inData, exec, outData1, outData2, reactor, 
                        index, schema, propertiesIndexes);
            }
            
            // Both outputs are closed only after every row has been pushed; an exception skips the
            // close.
            outData1.close();
            outData2.close();
        } catch(ReactionException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (importer != null) { importer.close(); }
        }
    }

    /**
     * Validates the settings, builds the two output tables row by row, then installs the key
     * mappings used for hiliting.
     */
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData,
            ExecutionContext exec) throws Exception {
        // check input
        BufferedDataTable dataTable = inData[0];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        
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
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
                reactionsCount++;
            }
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            int reactantCount =
                    m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if ( reactantCount != 1 ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match.");
            }
            
            if ( m_combType.equals("Combinatorial") ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction and reactant combination type does not match.");
            }
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) { importer.close(); }
            } catch(IOException e) {
            }
        }
        
        // Same column lookups as in configure, now against the actual input spec.
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        int propertiesIndexes = 0;
        if ( m_synthesisCode ) {
            propertiesIndexes = findPropertiesColumnIndex(inSpec, m_reactant1PropertiesColumn);
        }
        
        // The specs come from createOutSpec, which configure also uses, so the rows built in
        // executeSeqReact must match its column order.
        DataTableSpec outSpec1 = createOutSpec(inSpec, true);
        BufferedDataContainer container1 = exec.createDataContainer(outSpec1);

        // Output 1 gets only the kept input columns, with no result columns.
        DataTableSpec outSpec2 = createOutSpec(inSpec, false);
        BufferedDataContainer container2 = exec.createDataContainer(outSpec2);
        
        try {
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);
            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            String schema = null;
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    if ( m_synthesisCode ) {
                        if ( m_reactionPropertiesColumn != null ) {
                            String property = MPropHandler.convertToString(
                                    rxmol.properties(), m_reactionPropertiesColumn);
                            if ( property == null ) {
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
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            Reactor reactor = new Reactor();
            reactor.setReverse(m_reverse);
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
            if ( m_outputType.equals("Reaction") ) {
                reactor.setOutputReactionMappingStyle(
                        MAPPING_STYLES.get(m_mappingStyle));
                reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            int norules = 0;
            if ( m_ignoreReactivity ) {
            	norules |= 1;
            }
            if ( m_ignoreSelectivity ) {
            	norules |= 2;
            }
            if ( m_ignoreTolerance ) {
            	norules |= 4;
            }
            reactor.setIgnoreRules(norules);
            if ( m_reactivity != null && m_reactivity.length() > 0 ) {
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }
            if ( m_selectivity != null && m_selectivity.length() > 0 ) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }
            if ( m_tolerance != null && m_tolerance.length() > 0 ) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }
            if ( m_exclude != null && m_exclude.length() > 0 ) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }
            reactor.setReaction(rxmol);
            
            // Each map goes from an input row key to the output keys produced from that row, in
            // insertion order. Output 0 may receive several keys per input row; output 1 receives
            // at most one.
            Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
            Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
            
            // A separate pass counts non-missing structures so that progress can be reported as a
            // fraction; rows with a missing structure are skipped by executeSeqReact as well.
            int rowCount = 0;
            for ( DataRow row : dataTable ) {
                DataCell cell = row.getCell(index);
                if ( !cell.isMissing() ) {
                    rowCount++;
                }
            }
            
            if ( COMB_TYPES.get(m_combType).equals("seq") ) {
                executeSeqReact(inData, exec, container1, container2, reactor, 
                        rowCount, index, schema, propertiesIndexes, transMap0, transMap1);
            }
            
            // The containers are closed before getTable is called on them.
            container1.close();
            container2.close();
            // The mappers are installed only after all rows are written; reset later removes them.
            m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
            m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
            
            return new BufferedDataTable[] { container1.getTable(), 
                    container2.getTable() };
        } catch(ReactionException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (importer != null) { importer.close(); }
        }
    }
    
    /**
     * Drops both key mappings so that hiliting maps nothing until the node runs again or its
     * internals are loaded.
     */
    @Override
    protected void reset() {
        if ( m_hiLiteTrans0 != null ) {
            m_hiLiteTrans0.setMapper(null);
        }
        if ( m_hiLiteTrans1 != null ) {
            m_hiLiteTrans1.setMapper(null);
        }
    }

    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // configure fails first when the license check for "Reactor Category" does not pass.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Reactor Category");
        
        // configure repeats the checks from execute, so a bad file, index or reactant count is
        // reported before the node can run.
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
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
                reactionsCount++;
            }
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            int reactantCount =
                    m_reverse ? rxmol.getProductCount() : rxmol.getReactantCount();
            if ( reactantCount != 1 ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match.");
            }
            
            if ( m_combType.equals("Combinatorial") ) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction and reactant combination type does not match.");
            }
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) { importer.close(); }
            } catch(IOException e) {
            }
        }

        // An empty column setting is filled with a guess. Each structure-typed column overwrites
        // the previous choice, so the last one wins. The warning is set only from the second match
        // on: with structure columns "A" and "B", the setting becomes "B" and the warning names
        // 'B'.
        if ( m_column.getStringValue().length() == 0 ) {
            boolean isAmbiguous = false;
            for ( DataColumnSpec columnSpec :  inSpecs[0] ) {
                if ( StructureColumnUtil.isStructureType(columnSpec.getType()) ) {
                    m_column.setStringValue(columnSpec.getName());
                    if ( isAmbiguous ) {
                        setWarningMessage("Guessed structure column name '"
                                + m_column.getStringValue() 
                                + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // The return values are discarded; these calls only run the column lookups against the
        // input spec.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());
        if ( m_synthesisCode ) {
            findPropertiesColumnIndex(inSpecs[0], m_reactant1PropertiesColumn);
        }

        // Spec 0 has kept columns plus result columns; spec 1 has kept columns only.
        DataTableSpec outSpec1 = createOutSpec(inSpecs[0], true);
        DataTableSpec outSpec2 = createOutSpec(inSpecs[0], false);
        return new DataTableSpec[] { outSpec1, outSpec2 };
    }

    @Override
    public InputPortRole[] getInputPortRoles() {
        // The input is neither distributed nor streamed; the streaming path reads the whole table
        // from a PortObjectInput.
        InputPortRole in = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
        return new InputPortRole[] {in};
    }

    @Override
    public OutputPortRole[] getOutputPortRoles() {
        OutputPortRole out1 = OutputPortRole.NONDISTRIBUTED;
        OutputPortRole out2 = OutputPortRole.NONDISTRIBUTED;
        return new OutputPortRole[] {out1, out2};
    }
    
    /**
     * Returns the index of the named column. A null name, meaning synthesis codes are on without a
     * chosen column, and an absent name both raise InvalidSettingsException, so any returned index
     * is non-negative.
     */
    private int findPropertiesColumnIndex(DataTableSpec spec, String column)
            throws InvalidSettingsException {
        if ( column == null ) {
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
     * Builds the spec for output 0 when isReacted is true and for output 1 otherwise. It reads the
     * reaction file again because the product count sets how many result columns there are.
     */
    private DataTableSpec createOutSpec(DataTableSpec spec, boolean isReacted)
            throws InvalidSettingsException {
        MolImporter importer = null;
        try {
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);
            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            while ( (mol = importer.read()) != null ) {
                if ( m_reactions == reactionsCount ) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                }
                reactionsCount++;
            }
            if ( rxmol == null ) {
                throw new InvalidSettingsException(
                        "No reaction specified.");
            }
            
            List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
            List<String> columnNames = new ArrayList<String>();
            List<DataType> columnTypes = new ArrayList<DataType>();
            // Kept input columns come first, in input order, in both specs. The structure column
            // is kept even when m_keepProperties is false.
            for ( DataColumnSpec cspec : spec ) {
                String fieldName = cspec.getName();
                if ( m_keepProperties ) {
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                } else {
                    if ( fieldName.equals(m_column.getStringValue())) {
                        columnNames.add(getUniqueColumnName(columnNames, fieldName));
                        columnTypes.add(cspec.getType());
                    }
                }
            }
            // Both lists are filled in pairs, so their sizes match.
            assert (columnNames.size() == columnTypes.size());

            for ( int i = 0; i < columnNames.size(); i++ ) {
                outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i),
                                columnTypes.get(i)).createSpec());
            }
            // Only output 0 gets result columns.
            if ( isReacted ) {
                if ( m_outputType.equals("Product") ) {
                    // In Product mode there is one column per product of the chosen direction.
                    // With synthesis codes on, each is followed by its code column: "Product
                    // molecule1", "Synthesis Code1", "Product molecule2", and so on.
                    int productCount = m_reverse ?
                                        rxmol.getReactantCount() : rxmol.getProductCount();
                    for ( int i = 0; i < productCount; i++ ) {
                        // Column numbers start at 1, while the loop index starts at 0.
                        int count = i + 1;
                        String columnName = "Product molecule" + count;
                        // Result column names are checked against the kept input names only; they
                        // are not added to columnNames, so they are not checked against one
                        // another.
                        outColSpecs.add(new DataColumnSpecCreator(
                                getUniqueColumnName(columnNames, columnName),
                                MrvAdapterCell.RAW_TYPE).createSpec());
                        if ( m_synthesisCode ) {
                            String columnName1 = m_synthesisCodeColumnName + count;
                            outColSpecs.add(new DataColumnSpecCreator(
                                    getUniqueColumnName(columnNames, columnName1),
                                    StringCell.TYPE).createSpec());
                        }
                    }
                } else {
                    // Modes other than Product get a single "Reaction" column, optionally followed
                    // by one code column carrying the unnumbered base name.
                    String columnName = "Reaction";
                    outColSpecs.add(new DataColumnSpecCreator(
                            getUniqueColumnName(columnNames, columnName),
                            MrvAdapterCell.RAW_TYPE).createSpec());
                    if ( m_synthesisCode ) {
                        String columnName1 = m_synthesisCodeColumnName;
                        outColSpecs.add(new DataColumnSpecCreator(
                                getUniqueColumnName(columnNames, columnName1),
                                StringCell.TYPE).createSpec());
                    }
                }
            }
            
            DataTableSpec outSpec = new DataTableSpec(
                    outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
            return outSpec;
        } catch(MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) { importer.close(); }
            } catch(IOException e) {
            }
        }
    }
    
    /**
     * Appends " (#n)" with n counting up from 1 until the name is absent from the list. For
     * example, if "Reaction" and "Reaction (#1)" are both taken, the result is "Reaction (#2)". A
     * null name throws.
     */
    private String getUniqueColumnName(final List<String> columnNames,
            final String columnName) {
        if (columnName == null) {
            throw new NullPointerException(
                    "Column name must not be null.");
        }
        int uniquifier = 1;
        String result = columnName;
        while (columnNames.contains(result)) {
            result = columnName + " (#" + (uniquifier++) + ")";
        }
        return result;
    }
    
    /**
     * Feeds each non-missing structure to the reactor as its only reactant. Each set of results
     * from react() becomes one row of container1, and a structure with no results becomes one row
     * of container2. Output keys are recorded in transMap0 and transMap1 under the input row key.
     */
    private void executeSeqReact(BufferedDataTable[] inData, ExecutionContext exec, 
            BufferedDataContainer container1, BufferedDataContainer container2, 
            Reactor reactor, int rowCount, int index, String schema, 
            int propertiesIndex, Map<RowKey, Set<RowKey>> transMap0,
            Map<RowKey, Set<RowKey>> transMap1) throws Exception {
        // counters[0] numbers output 0 rows, counters[1] numbers output 1 rows, and counters[2]
        // counts processed non-missing rows for progress.
        int[] counters = new int[3];
        BufferedDataTable dataTable = inData[0];
        for ( DataRow row : dataTable) {
            DataCell structureCell = row.getCell(index);
            // Rows with a missing structure go to neither output and are left out of counters[2],
            // which matches how rowCount was counted.
            if ( structureCell.isMissing() ) {
                continue;
            }
            try {
                Molecule[] mols = new Molecule[1];
                // The input cell is turned into a Molecule and set as the single reactant; the
                // reactor keeps this reactant until the next row replaces it.
                mols[0] = MoleculeFactory.create(structureCell, 0);
                reactor.setReactants(mols);
                Molecule[] products = null;
                int productListIndex = 0;
                boolean isReacted = false;
                // react() is called until it returns null. Each call yields one array of
                // molecules, and productListIndex numbers these arrays from 1.
                while ((products = reactor.react()) != null) {
                    productListIndex++;
                    int productIndex = 0;
                    
                    isReacted = true;
                    List<DataCell> cells = new ArrayList<DataCell>();
                    // Cells are interleaved to match createOutSpec: a molecule cell, then its code
                    // cell when synthesis codes are on.
                    for ( int i = 0; i < products.length; i++ ) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));
                        if ( m_synthesisCode ) {
                            productIndex++;
                            // A code is built as schema + "(" + value + "):" + set number, plus
                            // "/" + product number in Product mode. For example, schema "S1",
                            // property cell "X" and the second product of the third set give
                            // "S1(X):3/2"; in other modes the same set gives "S1(X):3".
                            StringBuilder synthesisCode = new StringBuilder();
                            synthesisCode.append(schema);
                            synthesisCode.append("(");
                            if ( propertiesIndex < 0 ) {
                                synthesisCode.append(row.getKey().getString());
                            } else {
                                // The cell is appended through its string form. A negative index
                                // would use the input row key instead.
                                synthesisCode.append(row.getCell(propertiesIndex));
                            }
                            synthesisCode.append("):");
                            synthesisCode.append(productListIndex);
                            if ( m_outputType.equals("Product") ) {
                                synthesisCode.append("/");
                                synthesisCode.append(productIndex);
                            }
                            cells.add(new StringCell(synthesisCode.toString()));
                        }
                    }
                    // Output keys are generated from a running counter rather than taken from the
                    // input key, because one input row can produce several output rows.
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    // The kept cells mirror the column selection in createOutSpec, so the kept
                    // part of each row lines up with its spec.
                    for ( int i = 0; i < row.getNumCells(); i++ ) {
                        if ( m_keepProperties ) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if ( i == index ) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }
                    DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);
                    // Both halves carry the same key, and JoinedRow places the result cells after
                    // the kept cells as a single row.
                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    container1.addRowToTable(allRow);
                    // The new output key is added to the set for its input row, and the set is
                    // created on first use. These sets later become the DefaultHiLiteMapper for
                    // output 0.
                    if ( transMap0.containsKey(row.getKey()) ) {
                        transMap0.get(row.getKey()).add(allRow.getKey());
                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap0.put(row.getKey(), set);
                    }
                    // The pre-increment both advances the output 0 counter and shows the new
                    // count; the key above was built from the old value.
                    exec.setMessage("Processing row nr. " + (++counters[0]));
                }
                // A structure with no results is copied to output 1 with the same kept columns,
                // and its key is mapped for hiliting output 1.
                if ( !isReacted ) {
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for ( int i = 0; i < row.getNumCells(); i++ ) {
                        if ( m_keepProperties ) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if ( i == index ) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }
                    DataRow allRow = new DefaultRow(rowId, tmpCells);
                    container2.addRowToTable(allRow);
                    if ( transMap1.containsKey(row.getKey()) ) {
                        transMap1.get(row.getKey()).add(allRow.getKey());
                    } else {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap1.put(row.getKey(), set);
                    }
                    exec.setMessage("Processing row nr. " + (++counters[1]));
                }
                // Progress is set before counters[2] is incremented. With rowCount 4, the last row
                // reports 3/4, and completion is left to the framework.
                exec.setProgress((double)counters[2] / rowCount);
                // Checking for cancellation once per input row lets a long run stop between
                // structures.
                exec.checkCanceled();
            } catch(MolFormatException e) {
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
            // Reached for every non-missing row, including failed ones, so progress still advances
            // past rows that fail.
            counters[2]++;
        }
    }
    
    /**
     * Streaming variant of the method above. It builds the same rows and keys but pushes them to
     * RowOutput, with no hilite maps and no progress updates.
     */
    private void executeSeqReact(PortObjectInput inData, ExecutionContext exec, 
            RowOutput outData1, RowOutput outData2, 
            Reactor reactor, int index, String schema, int propertiesIndex) throws Exception {
        // counters[0] numbers output 0 rows and counters[1] numbers output 1 rows; they are
        // incremented after each push.
        int[] counters = new int[2];
        BufferedDataTable dataTable = (BufferedDataTable)inData.getPortObject();
        for ( DataRow row : dataTable) {
            DataCell structureCell = row.getCell(index);
            if ( structureCell.isMissing() ) {
                continue;
            }
            try {
                Molecule[] mols = new Molecule[1];
                mols[0] = MoleculeFactory.create(structureCell, 0);
                reactor.setReactants(mols);
                Molecule[] products = null;
                int productListIndex = 0;
                boolean isReacted = false;
                while ((products = reactor.react()) != null) {
                    productListIndex++;
                    int productIndex = 0;
                    
                    isReacted = true;
                    List<DataCell> cells = new ArrayList<DataCell>();
                    for ( int i = 0; i < products.length; i++ ) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));
                        if ( m_synthesisCode ) {
                            productIndex++;
                            StringBuilder synthesisCode = new StringBuilder();
                            synthesisCode.append(schema);
                            synthesisCode.append("(");
                            if ( propertiesIndex < 0 ) {
                                synthesisCode.append(row.getKey().getString());
                            } else {
                                synthesisCode.append(row.getCell(propertiesIndex));
                            }
                            synthesisCode.append("):");
                            synthesisCode.append(productListIndex);
                            if ( m_outputType.equals("Product") ) {
                                synthesisCode.append("/");
                                synthesisCode.append(productIndex);
                            }
                            cells.add(new StringCell(synthesisCode.toString()));
                        }
                    }
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for ( int i = 0; i < row.getNumCells(); i++ ) {
                        if ( m_keepProperties ) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if ( i == index ) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }
                    DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    DataRow rstRow = new DefaultRow(rowId, cells);
                    DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    // Rows are pushed one by one as they are built, in the same order the
                    // table-based path writes them.
                    outData1.push(allRow);
                    counters[0]++;
                }
                if ( !isReacted ) {
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for ( int i = 0; i < row.getNumCells(); i++ ) {
                        if ( m_keepProperties ) {
                            tmpCells.add(row.getCell(i));
                        } else {
                            if ( i == index ) {
                                tmpCells.add(row.getCell(i));
                            }
                        }
                    }
                    DataRow allRow = new DefaultRow(rowId, tmpCells);
                    outData2.push(allRow);
                    counters[1]++;
                }
                // Cancellation is checked once per input row, as in the table-based path.
                exec.checkCanceled();
            } catch(MolFormatException e) {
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
     * Detaches the old translators and clears their mapper. With a non-null handler, new
     * translators are built on it. With a null handler, the old translators are re-linked to the
     * output handlers and stay in place with no mapper.
     */
    @Override
    protected void setInHiLiteHandler(int inIndex, HiLiteHandler hiLiteHdl) {
        if ( null != m_hiLiteTrans0 ) {
            m_hiLiteTrans0.removeAllToHiliteHandlers();
            m_hiLiteTrans0.setMapper(null);
            if ( hiLiteHdl == null ) {
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
            }
        }
        if ( null != m_hiLiteTrans1 ) {
            m_hiLiteTrans1.removeAllToHiliteHandlers();
            m_hiLiteTrans1.setMapper(null);
            if ( hiLiteHdl == null ) {
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
        // New translators replace the old ones only after those have been detached from the output
        // handlers, so each output handler is fed by a single translator. The mappers of the new
        // translators are set later by execute or loadInternals.
        if ( hiLiteHdl != null ) {
            m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
            m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl1);
        }
    }

    /**
     * Ports 0 and 1 always get the same fixed handlers; other indexes fall back to NodeModel.
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(int outIndex) {
        if (outIndex == 0) {
            return m_outHiLiteHdl0;
        } else if (outIndex == 1) {
            return m_outHiLiteHdl1;
        } else {
            return super.getOutHiLiteHandler(outIndex);
        }
    }
    
    /**
     * The operator holds no state of its own; runFinal passes all work to the private streaming
     * execute.
     */
    @Override    
    public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, 
            final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        return new StreamableOperator() {
            
            @Override
            public StreamableOperatorInternals saveInternals() {
                // No internals are kept, so there is nothing to merge between runs.
                return null;
            }
            
            @Override
            public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, 
                    final ExecutionContext exec) throws Exception {

                // The ports are cast to the concrete kinds implied by the port roles: a
                // whole-table input and two row outputs.
                PortObjectInput in = (PortObjectInput)inputs[IN_PORT];
                RowOutput out1 = (RowOutput)outputs[OUT_PORT_0]; 
                RowOutput out2 = (RowOutput)outputs[OUT_PORT_1];

                UniReactorNodeModel.this.execute(in, out1, out2, exec);
            }
        };
    }
    
    /**
     * Every field is written under a fixed key. loadValidatedSettingsFrom and validateSettings
     * read the same keys, so renaming one means changing all three methods.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString("file_name", m_fileName);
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
     * Keys read with a default may be missing from stored settings without failing; keys read
     * without one must be present, which validateSettings checks first.
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        m_fileName = settings.getString("file_name");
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
        m_reactionPropertiesColumn = settings.getString(
                "reaction_properties_column", null);
        m_reactant1PropertiesColumn = settings.getString(
                "reactant1_properties_column", null);
        m_synthesisCodeColumnName = settings.getString(
                "synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
        
        // The column model reads its own "structure_column" key.
        m_column.loadSettingsFrom(settings);

        // The loaded file name is added to the shared history.
        FILE_HISTORY.add(m_fileName);
    }

    /**
     * Reads every key that loading needs so that a missing one fails here, before any field is
     * changed. Only the file format, the reaction index, the first ratio entry and the code column
     * name are checked further.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String fileName = settings.getString("file_name");
        // Only the file name's format is checked here; configure checks the file itself.
        CheckUtils.checkStructureFileFormat(fileName);

        int reactions = settings.getInt("reactions");
        if (reactions < 0) {
            throw new InvalidSettingsException(
                    "No reaction specified.");
        }
        
        // Values read only to make sure the keys exist; the results are discarded.
        settings.getString("reactivity", null);
        settings.getString("selectivity", null);
        settings.getString("tolerance", null);
        settings.getString("exclude", null);
        settings.getBoolean("reverse");
        settings.getBoolean("keepProperties");
        settings.getString("combType");
        settings.getString("outputType");
        settings.getString("mappingStyle");
        settings.getBoolean("reactionCenterMark", false);
        
        // Only the first element is checked. A ratio such as {0} passes, while {-1} fails.
        int[] ratio = settings.getIntArray("ratio");
        if ( ratio[0] < 0 ) {
            throw new InvalidSettingsException("Invalid ratio. " +
                    "Ratio must be a positive integer or 0.");
        }
        settings.getBoolean("showUnsuccessfulReactions");
        settings.getBoolean("single");
        settings.getBoolean("ignoreReactivity");
        settings.getBoolean("ignoreSelectivity");
        settings.getBoolean("ignoreTolerance");
        
        boolean synthesisCode = settings.getBoolean("synthesisCode", false);
        settings.getString("reaction_properties_column", null);
        settings.getString("reactant1_properties_column", null);
        String synthesisCodeColumnName = settings.getString(
                "synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
        // An empty code column name is rejected only when synthesis codes are on. A null name read
        // from the settings passes this check.
        if ( synthesisCode ) {
            if ( synthesisCodeColumnName != null ) {
                if ( synthesisCodeColumnName.length() == 0 ) {
                    throw new InvalidSettingsException("Synthesis code column name is invalid.");
                }
            }
        }
        
        // The column model checks its own key.
        m_column.validateSettings(settings);
    }

    /**
     * Restores both key mappings from the XML file written by saveInternals, one nested config per
     * output. A missing or malformed config is rethrown as an IOException.
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
            File file = new File(internDir, FILE_NAME);
            FileInputStream fis = new FileInputStream(file);
            Config config = (Config) NodeSettings.loadFromXML(fis);
            try {
                Config hiLiteConfig0 = 
                    config.getConfig(CFGKEY_HILITE_0);
                m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
                Config hiLiteConfig1 = 
                    config.getConfig(CFGKEY_HILITE_1);
                m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
            } catch (InvalidSettingsException e) {
                throw new IOException(e.getMessage());
            }    
    }

    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
            // Both nested configs are always created. When a mapper is absent, its config stays
            // empty, so loadInternals still finds both keys.
            Config config = new NodeSettings(CFGKEY_HILITE);
            Config hiLiteConfig0 = 
                config.addConfig(CFGKEY_HILITE_0);
            // The cast holds for the mappers set in this class, which are all DefaultHiLiteMapper
            // instances.
            DefaultHiLiteMapper mapper0 = 
                (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();
            if (mapper0 != null) {
                mapper0.save(hiLiteConfig0);
            }
            Config hiLiteConfig1 = 
                config.addConfig(CFGKEY_HILITE_1);
            DefaultHiLiteMapper mapper1 = 
                (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();
            if (mapper1 != null) {
                mapper1.save(hiLiteConfig1);
            }
            
            // Written to the same file name that loadInternals reads.
            File file = new File(internDir, FILE_NAME);
            FileOutputStream fos = new FileOutputStream(file);
            config.saveToXML(fos);
    }

}
