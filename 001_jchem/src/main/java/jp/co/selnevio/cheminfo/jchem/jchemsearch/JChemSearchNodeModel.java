/*
 * Runs chemical structure searches against a JChem structure table in a database and emits the
 * hits, with their database fields, as a KNIME table. configure and execute both open a connection
 * from the database port's settings, confirm the structure table with checkStructureTable, and
 * derive the output columns from that table with createOutSpec. execute then either fetches every
 * record in one query-less search, or runs one search per non-missing query structure in the
 * chosen input column, converting each hit's molecule and field values into cells. The static
 * lookup maps turn the option labels held in settings into the codes and enums the search options
 * take. The input-to-output row-key map built during execute drives hiliting, and
 * saveInternals/loadInternals persist it.
 */
package jp.co.selnevio.cheminfo.jchem.jchemsearch;

import chemaxon.formats.MolFormatException;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.JChemSearch;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.sss.search.MolSearch;
import chemaxon.sss.search.options.HaltOnErrorOption;
import chemaxon.sss.search.options.HomologyTranslationOption;
import chemaxon.struc.Molecule;
import chemaxon.util.ConfigTools;
import chemaxon.util.ConnectionHandler;
import chemaxon.util.DatabaseTools;
import chemaxon.util.HitColoringAndAlignmentOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObject;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import oracle.sql.TIMESTAMP;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.FileLocator;
import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.core.data.BooleanValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.blob.BinaryObjectCellFactory;
import org.knime.core.data.blob.BinaryObjectDataCell;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.date.DateAndTimeCell;
import org.knime.core.data.date.DateAndTimeValue;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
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
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.KnimeEncryption;

/**
 * <code>JChemSearchNodeModel</code> is the model implementation of JChemSearch.
 *
 */
final class JChemSearchNodeModel extends NodeModel {
    // the logger instance
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(JChemSearchNodeModel.class);

    /**
     * Port 0 carries the database connection object and port 1 the query table, the same order as
     * the input PortTypes given to the constructor.
     */
    static final int IN_PORT_0 = 0;
    static final int IN_PORT_1 = 1;
    
    /**
     * Number of result ids fetched per getHitsAsMolecules call; with 1,234 hits the loops fetch
     * the slices [0,500), [500,1000) and [1000,1234).
     */
    private static final int FETCH_SIZE  = 500;

    /**
     * @return molecule column name model
     */
    static final SettingsModelString createStructureColumnModel() {
        // Stored under the key "structure_column" with an empty default; configure treats the
        // empty value as "not chosen yet" and picks a structure column itself.
        return new SettingsModelString("structure_column", "");
    }

    /**
     * Maps dialog label to the search-type code handed to JChemSearchOptions; LinkedHashMap keeps
     * the listed order for iteration. The code treats 3 (Similarity) as the case that adds a
     * dissimilarity column, and 5 (Duplicate) as the case that uses the separate stereo and
     * tautomer settings.
     */
    static final Map<String, Integer> SEARCH_TYPES = new LinkedHashMap<>();
    /**
     * Maps label to maximum hit count for setMaxResultCount; "unlimited" maps to 0.
     */
    static final Map<String, Integer> MAX_HITS;

    /**
     * Maps label to minutes; execute multiplies by 60000, so "3 min." becomes 180000 ms and
     * "unlimited" becomes 0 ms.
     */
    static final Map<String, Integer> MAX_TIME;

    /**
     * Stereo matching label to code; execute reads it with m_pStereochem for duplicate searches
     * and with m_stereochem for every other search type.
     */
    private static final Map<String, Integer> STEREOCHEM_OPTIONS;

    /**
     * Double-bond stereo matching label to the code passed to setDoubleBondStereoMatchingMode.
     */
    private static final Map<String, Integer> DBSC_OPTIONS;

    /**
     * Charge matching label to code; the isotope and radical maps below use the same three labels
     * and codes.
     */
    private static final Map<String, Integer> CHARGE_OPTIONS;

    /**
     * Isotope matching label to the code passed to setIsotopeMatching.
     */
    private static final Map<String, Integer> ISOTOPE_OPTIONS;

    /**
     * Radical matching label to the code passed to setRadicalMatching.
     */
    private static final Map<String, Integer> RADICAL_OPTIONS;

    /**
     * Valence matching as a boolean: "On" enables it and "Ignore" disables it.
     */
    private static final Map<String, Boolean> VALENCE_OPTIONS;

    /**
     * Label to the library's halt-on-error enum; "Default" is the value used when settings lack
     * the key.
     */
    private static final Map<String, HaltOnErrorOption> HALT_ON_ERROR;

    /**
     * Vague bond label to level code; the insertion order, which is the iteration order, differs
     * from the numeric order of the codes.
     */
    private static final Map<String, Integer> VAGUEBOND_OPTIONS;
    
    /**
     * Absolute stereo label to code; "Table" is the fallback label when settings lack the key.
     */
    private static final Map<String, Integer> ABS_STEREO_OPTIONS;
    
    /**
     * Keyed by the checkbox state: true selects translation of all homology groups and false
     * selects none; the broad map below is built the same way.
     */
    private static final Map<Boolean, HomologyTranslationOption> HOMOLOGY_NARROW_TRANS;
    
    /**
     * Same true/false mapping as the narrow translation map, applied to
     * setHomologyBroadTranslation.
     */
    private static final Map<Boolean, HomologyTranslationOption> HOMOLOGY_BROAD_TRANS;

    /**
     * Tautomer label to code ("Off" 0, "On" 1, "OnIgnoreStereo" 3); shared by m_tautomer and
     * m_pTautomer.
     */
    private static final Map<String, Integer> TAUTOMER_OPTIONS;

    /**
     * Undefined R-atom matching label to code; "group" is the default label.
     */
    private static final Map<String, Integer> UNDEF_R_MATCHING;

    /**
     * Name of the computed column holding each hit's dissimilarity; createOutSpec adds it only for
     * similarity searches, and execute leaves it out of the fields requested from the database.
     */
    private static final String DISSIMILARITY = "Dissimilarity";
    
    /**
     * Upper-case metric key kept in settings to the lower-case metric name passed to
     * setDissimilarityMetric, e.g. "TANIMOTO" to "tanimoto".
     */
    static final Map<String, String> SCREENING_CONFIG;
    
    /**
     * Chemical terms filter name to expression, filled from the plugin's config file in the static
     * block; it stays empty when the file is absent or cannot be read.
     */
    static final Map<String, String> FILTERS;

    static {
        // SEARCH_TYPES is created at its declaration, so only its entries are added here; every
        // other map is created in this block just before it is filled.
        SEARCH_TYPES.put("Substructure", 2);
        SEARCH_TYPES.put("Superstructure", 6);
        SEARCH_TYPES.put("Full", 4);
        SEARCH_TYPES.put("Full fragment", 7);
        SEARCH_TYPES.put("Similarity", 3);
        SEARCH_TYPES.put("Duplicate", 5);
        MAX_HITS = new LinkedHashMap<>();
        MAX_HITS.put("1", 1);
        MAX_HITS.put("2", 2);
        MAX_HITS.put("3", 3);
        MAX_HITS.put("4", 4);
        MAX_HITS.put("5", 5);
        MAX_HITS.put("10", 10);
        MAX_HITS.put("50", 50);
        MAX_HITS.put("100", 100);
        MAX_HITS.put("200", 200);
        MAX_HITS.put("500", 500);
        MAX_HITS.put("1000", 1000);
        MAX_HITS.put("2000", 2000);
        MAX_HITS.put("5000", 5000);
        MAX_HITS.put("unlimited", 0);
        MAX_TIME = new LinkedHashMap<>();
        MAX_TIME.put("1 min.", 1);
        MAX_TIME.put("2 min.", 2);
        MAX_TIME.put("3 min.", 3);
        MAX_TIME.put("4 min.", 4);
        MAX_TIME.put("5 min.", 5);
        MAX_TIME.put("10 min.", 10);
        MAX_TIME.put("20 min.", 20);
        MAX_TIME.put("unlimited", 0);
        STEREOCHEM_OPTIONS = new LinkedHashMap<>();
        STEREOCHEM_OPTIONS.put("On", 0);
        STEREOCHEM_OPTIONS.put("Exact", 2);
        STEREOCHEM_OPTIONS.put("Diast", 3);
        STEREOCHEM_OPTIONS.put("Enant", 4);
        STEREOCHEM_OPTIONS.put("Off", 1);
        DBSC_OPTIONS = new LinkedHashMap<>();
        DBSC_OPTIONS.put("All", 0);
        DBSC_OPTIONS.put("Marked", 1);
        DBSC_OPTIONS.put("Off", 2);
        CHARGE_OPTIONS = new LinkedHashMap<>();
        CHARGE_OPTIONS.put("On", 0);
        CHARGE_OPTIONS.put("Exact", 1);
        CHARGE_OPTIONS.put("Ignore", 2);
        ISOTOPE_OPTIONS = new LinkedHashMap<>();
        ISOTOPE_OPTIONS.put("On", 0);
        ISOTOPE_OPTIONS.put("Exact", 1);
        ISOTOPE_OPTIONS.put("Ignore", 2);
        RADICAL_OPTIONS = new LinkedHashMap<>();
        RADICAL_OPTIONS.put("On", 0);
        RADICAL_OPTIONS.put("Exact", 1);
        RADICAL_OPTIONS.put("Ignore", 2);
        VALENCE_OPTIONS = new LinkedHashMap<>();
        VALENCE_OPTIONS.put("On", true);
        VALENCE_OPTIONS.put("Ignore", false);
        HALT_ON_ERROR = new LinkedHashMap<>();
        HALT_ON_ERROR.put("Yes", HaltOnErrorOption.YES);
        HALT_ON_ERROR.put("No", HaltOnErrorOption.NO);
        HALT_ON_ERROR.put("Default", HaltOnErrorOption.DEFAULT);
        VAGUEBOND_OPTIONS = new LinkedHashMap<>();
        VAGUEBOND_OPTIONS.put("Off", 0);
        VAGUEBOND_OPTIONS.put("AmbigousAromaticity", 5);
        VAGUEBOND_OPTIONS.put("SingleLigands", 1);
        VAGUEBOND_OPTIONS.put("RingBonds", 2);
        VAGUEBOND_OPTIONS.put("AllBonds", 3);
        VAGUEBOND_OPTIONS.put("Ignore", 4);
        ABS_STEREO_OPTIONS = new LinkedHashMap<>();
        ABS_STEREO_OPTIONS.put("Table", 0);
        ABS_STEREO_OPTIONS.put("Chiral", 1);
        ABS_STEREO_OPTIONS.put("On", 2);
        HOMOLOGY_NARROW_TRANS = new LinkedHashMap<>();
        HOMOLOGY_NARROW_TRANS.put(true, HomologyTranslationOption.ALL);
        HOMOLOGY_NARROW_TRANS.put(false, HomologyTranslationOption.NONE);
        HOMOLOGY_BROAD_TRANS = new LinkedHashMap<>();
        HOMOLOGY_BROAD_TRANS.put(true, HomologyTranslationOption.ALL);
        HOMOLOGY_BROAD_TRANS.put(false, HomologyTranslationOption.NONE);
        TAUTOMER_OPTIONS = new LinkedHashMap<>();
        TAUTOMER_OPTIONS.put("On", 1);
        TAUTOMER_OPTIONS.put("OnIgnoreStereo", 3);
        TAUTOMER_OPTIONS.put("Off", 0);
        UNDEF_R_MATCHING = new LinkedHashMap<>();
        UNDEF_R_MATCHING.put("group", 2);
        UNDEF_R_MATCHING.put("any", 0);
        UNDEF_R_MATCHING.put("grouph", 3);
        UNDEF_R_MATCHING.put("undefined", 1);
        UNDEF_R_MATCHING.put("grouphe", 4);
        SCREENING_CONFIG = new LinkedHashMap<>();
        SCREENING_CONFIG.put("TANIMOTO", "tanimoto");
        SCREENING_CONFIG.put("TVERSKY", "tversky");
        SCREENING_CONFIG.put("DICE", "dice");
        SCREENING_CONFIG.put("EUCLIDEAN", "euclidean");
        SCREENING_CONFIG.put("NORMALIZED_EUCLIDEAN", "normalized_euclidean");
        SCREENING_CONFIG.put("SUBSTRUCTURE", "substructure");
        SCREENING_CONFIG.put("SUPERSTRUCTURE", "superstructure");
        FILTERS = new LinkedHashMap<>();
        // Declared outside the try so the finally block can close the stream on every path out.
        FileInputStream in = null;
        try {
            // Resolves the bundle root entry to a file-system path so the config directory can be
            // opened as a plain File.
            URL entry = JChemNodePlugin.getDefault().getBundle().getEntry("/");
            String pluginDirectory = FileLocator.resolve(entry).getPath();
            File configDir = new File(pluginDirectory + File.separator + "config");
            File configFile = new File(configDir, "ChemicalTermsFilters.xml");
            // When the file is absent nothing is added, not even the placeholder entry.
            if (configFile.exists()) {
                in = new FileInputStream(configFile);
                // Each element is taken to be a String array whose first item is the filter name
                // and second its expression; the cast in the loop relies on that shape.
                ArrayList filters = ConfigTools.readChemicalTermFilters(in);
                // Put first so it heads the iteration order; its expression is empty.
                FILTERS.put(" -- Select filter -- ", "");
                // A name that repeats overwrites the earlier expression but keeps the first
                // position, as LinkedHashMap does for existing keys.
                for (int i = 0; i < filters.size(); i++) {
                    String[] filter = (String[])filters.get(i);
                    FILTERS.put(filter[0], filter[1]);
                }
            }
        }
        catch (IOException e) {}
        catch (DocumentException ex) {}
        finally {
            // Errors from close are ignored so that class initialization itself never fails on
            // this file.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Name of the input column holding the query structures; execute resolves it to an index once
     * per run.
     */
    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * When true, execute runs one search with no query structure and no search options, and the
     * query-row options (m_addQuery, dissimilarity column, duplicate filter) do not apply.
     */
    private boolean m_retrieveall = false;

    /**
     * Loaded from settings; checkStructureTable may overwrite it with the database's own spelling
     * of the matching table, and that spelling is then used for the search, the filter SQL and
     * later saves.
     */
    private String m_structureTableName = null;

    /**
     * When true, createOutSpec adds every displayable database field except the JChem system
     * columns it lists.
     */
    private boolean m_defall = false;

    /**
     * Key into SEARCH_TYPES.
     */
    private String m_searchType = "Substructure";

    /**
     * Key into MAX_HITS.
     */
    private String m_maxhits = "200";

    /**
     * Key into MAX_TIME.
     */
    private String m_maxtime = "3 min.";

    /**
     * Passed to setReturnsNonHits for query searches.
     */
    private boolean m_nonhits = false;

    /**
     * Enables hit coloring in the options used when fetching hits of query searches.
     */
    private boolean m_colored = false;

    /**
     * When set, execute sets alignment mode 1 on the hit display options; otherwise the mode is
     * left unchanged.
     */
    private boolean m_rotated = false;

    /**
     * When set, execute sets Markush display mode 1 on the hit display options.
     */
    private boolean m_markushReduction = false;

    /**
     * Stereo label used for every search type except duplicate.
     */
    private String m_stereochem = "On";

    /**
     * Stereo label used only for duplicate searches.
     */
    private String m_pStereochem = "Exact";

    /**
     * Key into DBSC_OPTIONS.
     */
    private String m_dbsc = "Marked";

    /**
     * Key into CHARGE_OPTIONS.
     */
    private String m_charge = "On";

    /**
     * Key into ISOTOPE_OPTIONS.
     */
    private String m_isotope = "On";

    /**
     * Key into RADICAL_OPTIONS.
     */
    private String m_radical = "On";

    /**
     * Key into VALENCE_OPTIONS; only "On" and "Ignore" have entries.
     */
    private String m_valence = "On";

    /**
     * Passed to setExactQueryAtomMatching.
     */
    private boolean m_exactQueryAtomMatch = false;

    /**
     * Key into HALT_ON_ERROR.
     */
    private String m_haltOnError = "Default";

    /**
     * Key into VAGUEBOND_OPTIONS.
     */
    private String m_vagueBond = "AmbigousAromaticity";

    /**
     * Key into ABS_STEREO_OPTIONS.
     */
    private String m_absStereo = "Table";

    /**
     * Checkbox state looked up in HOMOLOGY_NARROW_TRANS.
     */
    private boolean m_homologyNarrowTrans = false;

    /**
     * Checkbox state looked up in HOMOLOGY_BROAD_TRANS.
     */
    private boolean m_homologyBroadTrans = false;

    /**
     * Tautomer label used for every search type except duplicate.
     */
    private String m_tautomer = "Off";

    /**
     * Tautomer label used only for duplicate searches.
     */
    private String m_pTautomer = "Off";

    /**
     * Key into UNDEF_R_MATCHING.
     */
    private String m_undefinedRAtom = "group";

    /**
     * Passed to setBridgingRAllowed.
     */
    private boolean m_sameRAtomSameGroup = false;

    /**
     * Passed to setRLigandEqualityCheck; defaults to true both here and when settings lack the
     * key.
     */
    private boolean m_sameRGroupSameStructure = true;

    /**
     * Threshold passed to setDissimilarityThreshold on every query search.
     */
    private float m_dissimilarityThreshold = 0.5F;

    /**
     * Key into SCREENING_CONFIG.
     */
    private String m_screeningConfig = "TANIMOTO";

    /**
     * Metric parameters passed unchanged to setDissimilarityMetricParameters; may be null.
     */
    private String m_screeningOptions = null;

    /**
     * Chemical terms expression; applied only when non-empty, and validateSettings parses it with
     * MolSearch.checkFilter before it is accepted.
     */
    private String m_chemTerms = null;
    
    /**
     * SQL condition placed after WHERE in a cd_id select over the structure table; e.g.
     * "cd_molweight > 300" on table T gives "SELECT cd_id FROM T WHERE cd_molweight > 300".
     */
    private String m_filterQuerys = null;

    /**
     * When false, ids already returned for earlier query rows are excluded from the searches of
     * later query rows.
     */
    private boolean m_allowDup = false;

    /**
     * When true (and not retrieving all), each output row also carries the cells of the query row
     * that produced it.
     */
    private boolean m_addQuery = false;

    /**
     * When true, createOutSpec adds the cd_id column, which the default field selection otherwise
     * skips.
     */
    private boolean m_addId = false;

    /**
     * When true, the structure output column uses m_structureName and m_structureType instead of
     * "Molecule" with the default type.
     */
    private boolean m_changeStructureOutput = false;

    /**
     * Output structure column name, used only when m_changeStructureOutput is set.
     */
    private String m_structureName = "Molecule";

    /**
     * Output structure type name, resolved through StructureDataType.getType when
     * m_changeStructureOutput is set.
     */
    private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

    /**
     * Handler for the single output port; getOutHiLiteHandler returns it for every port index.
     */
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

    /**
     * Translates hilite events between the input handler and m_outHiLiteHdl using the row-key map
     * built in execute; setInHiLiteHandler replaces it whenever a new input handler arrives.
     */
    private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

    /**
     * File in the internals directory holding the saved hilite mapping.
     */
    private static final String FILE_NAME = "jchemSearchHiLiteInternals.xml";

    /**
     * Root key of the config that saveInternals writes the hilite mapping into.
     */
    private static final String CFGKEY_HILITE = "jchemSearchHiLite";

    /**
     * One database port object and one data table in, one data table out.
     */
    JChemSearchNodeModel() {
        super(new PortType[] {
                JChemDatabasePortObject.TYPE, BufferedDataTable.TYPE
        },
                new PortType[] {
                        BufferedDataTable.TYPE
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData,
            final ExecutionContext exec) throws Exception {
        // Casts follow the constructor's port order: database connection first, query table
        // second.
        JChemDatabasePortObject dbObj = (JChemDatabasePortObject) inData[0];
        BufferedDataTable dataTable = (BufferedDataTable) inData[1];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        // Index of the query structure column, resolved once from the stored name and used for
        // every input row of the query loop.
        final int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_column.getStringValue());
        // Declared before the try so the finally block can stop the searcher and close the
        // connection.
        Connection conn = null;
        JChemSearch searcher = null;
        String driver = null;
        String url = null;
        String loginName = null;
        String password = null;
        String propertyTable = null;
        try {
            // Settings that carry no table name leave it null; fail here before any connection is
            // opened.
            if (m_structureTableName == null) {
                throw new InvalidSettingsException("No structure table name available.");
            }
            // Connection details come from the port object; driver, url and property_table are
            // read with getString, which throws when a key is absent.
            ConfigRO model = dbObj.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");
            // The presence of a credential name switches from the stored login and encrypted
            // password to the workflow's credentials.
            boolean useCredential = model.containsKey("credential_name");
            if (useCredential) {
                CredentialsProvider cp = getCredentialsProvider();
                String credName = model.getString("credential_name");
                ICredentials cred = cp.get(credName);
                loginName = cred.getLogin();
                password = cred.getPassword();
                // A credential without a password is still used, with an empty password, after a
                // warning.
                if (password == null) {
                    LOGGER.warn("Credentials/Password has not been set, using empty password.");
                    password = "";
                }
            }
            else {
                loginName = model.getString("login_name");
                // If the stored password cannot be decrypted, the node fails with the reason.
                try {
                    password = KnimeEncryption.decrypt(model.getString("password"));
                }
                catch (Exception e) {
                    LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }
            // This method owns the connection and closes it in the finally block.
            conn = JChemManagerNodeModel.createConnection(
                    driver, url, loginName, password
            );
            // Wraps the JDBC connection together with the JChem property table name for the JChem
            // API calls that follow.
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);
            // A handler that reports no connection ends the run with an InvalidSettingsException
            // carrying its error message.
            if (ch.isConnected()) {
                // Must run before createOutSpec and setStructureTable, because it may rewrite
                // m_structureTableName to the database's exact name.
                if (!checkStructureTable(ch)) {
                    throw new InvalidSettingsException(
                            "No such JChem table in the connected database: "
                            + m_structureTableName
                    );
                }
                // outSpecs[0] holds the structure column, the optional dissimilarity column and
                // the database fields; outSpecs[1] adds the appended query columns when enabled.
                // Rows go into a container of [1], while field types are looked up in [0].
                DataTableSpec[] outSpecs = createOutSpec(ch, inSpec);

                final BufferedDataContainer container = exec.createDataContainer(
                        outSpecs[1]
                );

                // Database field names requested with each hit batch; their order is the order of
                // the field cells built for each hit, which matches the columns of outSpecs[0].
                ArrayList<String> dataFieldNames = new ArrayList<>();
                // The structure column is skipped because getHitsAsMolecules returns the molecule
                // separately from the field values.
                for (final DataColumnSpec cspec : outSpecs[0]) {
                    if (StructureColumnUtil.isStructureType(cspec.getType())) {
                        continue;
                    }
                    String name = cspec.getName();
                    // the dissimilarity column is computed, not read from the database
                    if (m_retrieveall
                            || SEARCH_TYPES.get(m_searchType) != 3
                            || !name.equals(DISSIMILARITY)) {
                        // For a similarity search over fields A and B, outSpecs[0] is Molecule,
                        // Dissimilarity, A, B and the list requested here is A, B.
                        dataFieldNames.add(name);
                    }
                }
                // One searcher serves the whole run; after each run() call the loops below poll
                // isRunning to report progress and honour cancellation.
                searcher = new JChemSearch();
                searcher.setConnectionHandler(ch);
                searcher.setStructureTable(m_structureTableName);
                searcher.setRunMode(1);

                // Input row key to the keys of the output rows produced for it; only the query
                // loop fills it, so in retrieve-all mode the hilite mapper receives an empty map.
                Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<>();
                // The default time zone's offset is added to every date value before it becomes a
                // DateAndTimeCell.
                TimeZone timezone = TimeZone.getDefault();
                // Running count of output rows across all queries; row keys are built from it so
                // every output row gets a distinct key, and it also numbers rows in the progress
                // message.
                int counter = 0;
                if (m_retrieveall) {
                    // Retrieve-all passes a null query structure and sets no search options before
                    // running.
                    Molecule query = null;
                    searcher.setQueryStructure(query);
                    searcher.run();
                    // Polls once per second; a cancel makes checkCanceled throw, and the finally
                    // block then stops and clears the searcher.
                    while (searcher.isRunning()) {
                        String msg = searcher.getProgressMessage();
                        final int count = searcher.getResultCount();
                        exec.setProgress("Progress message: " + msg + ", result count: " + count);
                        Thread.sleep(1000);
                        exec.checkCanceled();
                    }
                    // Rethrows any error the search run recorded; a non-null cache error string is
                    // turned into a RuntimeException.
                    searcher.checkException();
                    String cacheError = searcher.getCacheError();
                    if (cacheError != null) {
                        throw new RuntimeException(cacheError);
                    }

                    // Zero results produce no rows, only a progress message.
                    if (searcher.getResultCount() == 0) {
                        exec.setProgress("No structures found");
                    }
                    else {
                        exec.setProgress("Search took "
                                + (searcher.getSearchTime()
                                / 1000.0)
                                + " seconds");
                        exec.setProgress("Hits " + searcher.getResultCount());
                        // Result ids are fetched in FETCH_SIZE slices so that each
                        // getHitsAsMolecules call handles at most 500 ids.
                        int[] idList = searcher.getResults();
                        for (int i = 0; i < idList.length; i += FETCH_SIZE) {
                            int[] id = null;
                            // The last slice is shortened: with 1,234 ids and i = 1000 the slice
                            // is [1000,1234).
                            if (idList.length < i + FETCH_SIZE) {
                                id = Arrays.copyOfRange(idList, i, idList.length);
                            }
                            else {
                                id = Arrays.copyOfRange(idList, i, i + FETCH_SIZE);
                            }

                            // getHitsAsMolecules fills this with one Object[] per returned
                            // molecule, values in dataFieldNames order; index j pairs each entry
                            // with mols[j].
                            ArrayList<Object[]> dataFieldValues = new ArrayList<>();
                            // Retrieve-all passes no coloring or alignment options.
                            Molecule[] mols = searcher.getHitsAsMolecules(id, null, dataFieldNames, dataFieldValues);

                            for (int j = 0; j < mols.length; j++) {
                                List<DataCell> cells = new ArrayList<>();
                                Molecule mol = mols[j];
                                Object[] dataFieldValue = dataFieldValues.get(j);
                                // One cell per requested field; the column type from outSpecs[0]
                                // decides how the value is converted, following the type mapping
                                // in createOutSpec.
                                for (int k = 0; k < dataFieldNames.size(); k++) {
                                    Object value = dataFieldValue[k];
                                    // A database NULL becomes a missing cell.
                                    if (value == null) {
                                        cells.add(DataType.getMissingCell());
                                    }
                                    else {
                                        try {
                                            String field = dataFieldNames.get(k);
                                            DataType type = outSpecs[0].getColumnSpec(field).getType();
                                            // Numeric and boolean values are converted through
                                            // their text form: "42" in an Integer column yields
                                            // IntCell(42), and text that does not parse raises
                                            // NumberFormatException, which the catch below
                                            // handles.
                                            if (type.isCompatible(BooleanValue.class)) {
                                                // Boolean.parseBoolean gives TRUE only for the text
                                                // "true" in any letter case; every other text gives
                                                // FALSE.
                                                cells.add(Boolean.parseBoolean(value.toString())
                                                        ? BooleanCell.TRUE : BooleanCell.FALSE);
                                            }
                                            else if (type.isCompatible(IntValue.class)) {
                                                cells.add(new IntCell(Integer.parseInt(value.toString())));
                                            }
                                            else if (type.isCompatible(LongValue.class)) {
                                                cells.add(new LongCell(Long.parseLong(value.toString())));
                                            }
                                            else if (type.isCompatible(DoubleValue.class)) {
                                                cells.add(new DoubleCell(Double.parseDouble(value.toString())));
                                            }
                                            else if (type.isCompatible(DateAndTimeValue.class)) {
                                                // java.sql.Time and java.sql.Timestamp extend
                                                // java.util.Date, not java.sql.Date, so each of
                                                // these instanceof tests catches only its own class.
                                                if (value instanceof Date) {
                                                    Date date = (Date) value;
                                                    // Adds the zone offset at that instant so the cell
                                                    // shows local wall-clock time: in a zone at UTC+9 a
                                                    // value at 00:00 UTC gains 32,400,000 ms and reads
                                                    // 09:00.
                                                    long corrDate = date.getTime() + timezone.getOffset(
                                                            date.getTime()
                                                    );
                                                    // Flags mark the date as present and the time and
                                                    // milliseconds as absent.
                                                    cells.add(new DateAndTimeCell(
                                                            corrDate,
                                                            true,
                                                            false,
                                                            false
                                                    ));
                                                }
                                                else if (value instanceof Time) {
                                                    Time time = (Time) value;
                                                    long corrTime = time.getTime() + timezone.getOffset(
                                                            time.getTime()
                                                    );
                                                    // Time values carry no date but do carry time and
                                                    // milliseconds.
                                                    cells.add(new DateAndTimeCell(
                                                            corrTime,
                                                            false,
                                                            true,
                                                            true
                                                    ));
                                                }
                                                else if (value instanceof Timestamp) {
                                                    Timestamp timestamp = (Timestamp) value;
                                                    long corrTime = timestamp.getTime() + timezone.getOffset(
                                                            timestamp.getTime()
                                                    );
                                                    // Timestamps carry date, time and milliseconds.
                                                    cells.add(new DateAndTimeCell(
                                                            corrTime,
                                                            true,
                                                            true,
                                                            true
                                                    ));
                                                }
                                                else if (value instanceof TIMESTAMP) {
                                                    // Values of the Oracle driver's TIMESTAMP class are
                                                    // converted through timestampValue() and then
                                                    // treated like a java.sql.Timestamp.
                                                    TIMESTAMP timestamp = (TIMESTAMP) value;
                                                    long corrTime;
                                                    corrTime = timestamp.timestampValue().getTime() + timezone.getOffset(
                                                            timestamp.timestampValue().getTime()
                                                    );
                                                    cells.add(new DateAndTimeCell(
                                                            corrTime,
                                                            true,
                                                            true,
                                                            true
                                                    ));
                                                }
                                                else {
                                                    // Any other object in a date-typed column becomes a
                                                    // missing cell.
                                                    cells.add(DataType.getMissingCell());
                                                }
                                            }
                                            else if (type.isCompatible(BinaryObjectDataValue.class)) {
                                                // Binary columns are expected to deliver a byte
                                                // array, which the factory wraps in a binary object
                                                // cell.
                                                cells.add(new BinaryObjectCellFactory().create((byte[]) value));
                                            }
                                            else {
                                                // Every other column type, including the string
                                                // fallback chosen by createOutSpec, uses the value's
                                                // toString.
                                                cells.add(new StringCell(value.toString()));
                                            }
                                        }
                                        catch (NumberFormatException e) {
                                            // A parse failure is logged and replaced by a missing
                                            // cell, so the row still has exactly one cell per
                                            // field.
                                            LOGGER.warn("Record " + id + " : " + e.getMessage(), e);
                                            cells.add(DataType.getMissingCell());
                                        }
                                    }
                                }
                                // The key uses the counter before the increment in the progress
                                // call below, so the first output row is built from 0.
                                RowKey rowId = RowKey.createRowKey(counter);
                                DataRow molRow = null;
                                // A null molecule from the fetch yields a missing structure cell
                                // and a warning instead of failing the run.
                                if (mol != null) {
                                    try {
                                        // The cell type follows the same choice createOutSpec made
                                        // for the column, so cell and column types agree.
                                        if (m_changeStructureOutput) {
                                            molRow = new DefaultRow(rowId, new DataCell[] {
                                                    StructureCellFactory.create(
                                                            mol, StructureDataType.getType(m_structureType)
                                                    )
                                            });
                                        }
                                        else {
                                            molRow = new DefaultRow(rowId, new DataCell[] {
                                                    StructureCellFactory.create(
                                                            mol, StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)
                                                    )
                                            });
                                        }
                                    }
                                    catch (IOException e) {
                                        // A failure while creating the structure cell is logged
                                        // and the row gets a missing structure cell.
                                        LOGGER.warn("Record " + id + " : " + e.getMessage(), e);
                                        molRow = new DefaultRow(rowId, new DataCell[] {
                                                DataType.getMissingCell()
                                        });
                                    }
                                }
                                else {
                                    LOGGER.warn("Record " + id + " : Structure is invalid.");
                                    molRow = new DefaultRow(rowId, new DataCell[] {
                                            DataType.getMissingCell()
                                    });
                                }
                                // Both parts share the row key; JoinedRow puts the structure cell
                                // first and the field cells after it, matching outSpecs[0], which
                                // has no dissimilarity column in retrieve-all mode.
                                DataRow fldRow = new DefaultRow(rowId, cells);
                                DataRow allRow = new JoinedRow(molRow, fldRow);
                                container.addRowToTable(allRow);
                                // Fraction done is (i + j) / total hits: with 1,000 hits, i = 500
                                // and j = 0 it reports 0.5.
                                exec.setProgress(
                                        ((double) (i + j)) / idList.length,
                                        "Processing row nr. " + (++counter)
                                );
                                exec.checkCanceled();
                            }
                        }
                    }
                }
                else {
                    // The search-type code comes from the label, e.g. "Similarity" gives 3.
                    JChemSearchOptions searchOptions = new JChemSearchOptions(
                            SEARCH_TYPES.get(m_searchType)
                    );
                    searchOptions.setMaxResultCount(MAX_HITS.get(m_maxhits));
                    // Minutes times 60000 gives milliseconds; "unlimited" yields 0.
                    searchOptions.setTimeoutLimitMilliseconds(60000 * MAX_TIME.get(m_maxtime));
                    searchOptions.setReturnsNonHits(m_nonhits);
                    searchOptions.setKeepQueryOrder(true);
                    // A null or empty chemical terms string is not applied.
                    if (m_chemTerms != null && m_chemTerms.length() > 0) {
                        searchOptions.setChemTermsFilter(m_chemTerms);
                    }
                    // The stored condition restricts hits to cd_id values selected from the
                    // structure table, whose name may already have been corrected by
                    // checkStructureTable.
                    if (m_filterQuerys != null && m_filterQuerys.length() > 0) {
                        StringBuilder sql = new StringBuilder(
                                "SELECT cd_id FROM "
                                + m_structureTableName
                                + " WHERE "
                        );
                        sql.append(m_filterQuerys);
                        searchOptions.setFilterQuery(sql.toString());
                    }
                    // duplicate search uses its own stereo and tautomer settings
                    if (searchOptions.getSearchType() == 5) {
                        searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_pStereochem));
                        searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_pTautomer));
                    }
                    else {
                        searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_stereochem));
                        searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_tautomer));
                    }
                    // Each stored label is looked up in its map and the value passed straight to
                    // the setter, so the labels in settings must be keys of these maps.
                    searchOptions.setDoubleBondStereoMatchingMode(DBSC_OPTIONS.get(m_dbsc));
                    searchOptions.setChargeMatching(CHARGE_OPTIONS.get(m_charge));
                    searchOptions.setIsotopeMatching(ISOTOPE_OPTIONS.get(m_isotope));
                    searchOptions.setRadicalMatching(RADICAL_OPTIONS.get(m_radical));
                    searchOptions.setValenceMatching(VALENCE_OPTIONS.get(m_valence));
                    searchOptions.setExactQueryAtomMatching(m_exactQueryAtomMatch);
                    searchOptions.setHaltOnError(HALT_ON_ERROR.get(m_haltOnError));
                    searchOptions.setVagueBondLevel(VAGUEBOND_OPTIONS.get(m_vagueBond));
                    searchOptions.setAbsoluteStereo(ABS_STEREO_OPTIONS.get(m_absStereo));
                    searchOptions.setHomologyNarrowTranslation(HOMOLOGY_NARROW_TRANS.get(m_homologyNarrowTrans));
                    searchOptions.setHomologyBroadTranslation(HOMOLOGY_BROAD_TRANS.get(m_homologyBroadTrans));
                    searchOptions.setUndefinedRAtom(UNDEF_R_MATCHING.get(m_undefinedRAtom));
                    searchOptions.setBridgingRAllowed(m_sameRAtomSameGroup);
                    searchOptions.setRLigandEqualityCheck(m_sameRGroupSameStructure);
                    // The dissimilarity threshold, metric and parameters are set for every search
                    // type; the metric key goes through SCREENING_CONFIG, e.g. "DICE" becomes
                    // "dice".
                    searchOptions.setDissimilarityThreshold(m_dissimilarityThreshold);
                    searchOptions.setDissimilarityMetric(SCREENING_CONFIG.get(m_screeningConfig));
                    searchOptions.setDissimilarityMetricParameters(m_screeningOptions);
                    searcher.setSearchOptions(searchOptions);
                    // Display options used when fetching hits: similarity score display 1 and
                    // coloring per m_colored on every query search; alignment and Markush display
                    // are changed only when their flags are set.
                    HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
                    options.setSimilarityScoreDisplay(1);
                    options.setColoringEnabled(m_colored);
                    if (m_rotated) {
                        options.setAlignmentMode(1);
                    }
                    if (m_markushReduction) {
                        options.setMarkushDisplayMode(1);
                    }
                    // ids already returned; excluded from later searches unless duplicates are allowed
                    int[] filter = new int[0];
                    // Input rows handled so far, including rows with missing or unparsable
                    // structures; it drives the overall progress fraction.
                    int recordCount = 0;
                    for (DataRow row : dataTable) {
                        // A missing query cell produces no output and no search, but the row is
                        // still counted below.
                        final DataCell cell = row.getCell(index);
                        if (!cell.isMissing()) {
                            Molecule query;
                            try {
                                // A structure that cannot be parsed is logged, counted and
                                // skipped; the search loop continues with the next row.
                                query = MoleculeFactory.create(cell, 0);
                            }
                            catch (MolFormatException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                recordCount++;
                                continue;
                            }
                            // The same searcher is reused for each query; the exclusion list is
                            // set before run so ids returned for earlier rows can be left out.
                            searcher.setQueryStructure(query);
                            searcher.setFilterIDNotList(filter);
                            searcher.run();
                            while (searcher.isRunning()) {
                                String msg = searcher.getProgressMessage();
                                final int count = searcher.getResultCount();
                                exec.setProgress("Progress message: " + msg + ", result count: " + count);
                                Thread.sleep(1000);
                                exec.checkCanceled();
                            }
                            searcher.checkException();
                            String cacheError = searcher.getCacheError();
                            if (cacheError != null) {
                                throw new RuntimeException(cacheError);
                            }

                            if (searcher.getResultCount() == 0) {
                                exec.setProgress("No structures found");
                            }
                            else {
                                // The limit messages are followed by further setProgress calls, so
                                // each shows only until the next message replaces it.
                                if (searcher.isMaxResultCountReached()) {
                                    exec.setProgress("Maximum hits reached");
                                }
                                if (searcher.isMaxTimeReached()) {
                                    exec.setProgress("Maximum time reached");
                                }
                                exec.setProgress("Search took "
                                        + (searcher.getSearchTime()
                                        / 1000.0)
                                        + " seconds");
                                exec.setProgress("Hits " + searcher.getResultCount());

                                // Result ids in the order the search returned them; positions in
                                // this array are also the indices used for getDissimilarity.
                                int[] idList = searcher.getResults();
                                // Same slicing as in retrieve-all mode: at most FETCH_SIZE ids per
                                // fetch, with a shorter last slice.
                                for (int i = 0; i < idList.length; i += FETCH_SIZE) {
                                    int[] id = null;
                                    if (idList.length < i + FETCH_SIZE) {
                                        id = Arrays.copyOfRange(idList, i, idList.length);
                                    }
                                    else {
                                        id = Arrays.copyOfRange(idList, i, i + FETCH_SIZE);
                                    }

                                    // Filled by the fetch with one Object[] per molecule, values
                                    // ordered like dataFieldNames.
                                    ArrayList<Object[]> dataFieldValues = new ArrayList<>();
                                    // Unlike retrieve-all, the coloring and alignment options are
                                    // passed here.
                                    Molecule[] mols = searcher.getHitsAsMolecules(id, options, dataFieldNames, dataFieldValues);

                                    for (int j = 0; j < mols.length; j++) {
                                        List<DataCell> cells = new ArrayList<>();
                                        Molecule mol = mols[j];
                                        Object[] dataFieldValue = dataFieldValues.get(j);

                                        // similarity search
                                        if (searchOptions.getSearchType() == 3) {
                                            // Dissimilarity is fetched by the hit's position i + j
                                            // in the full result list, so it stays aligned across
                                            // slices; e.g. the third hit of the second slice uses
                                            // index 502. It is added before the field cells,
                                            // matching the column order of outSpecs[0].
                                            cells.add(new DoubleCell(searcher.getDissimilarity(i + j)));
                                        }
                                        // Field conversion follows the same type rules as in
                                        // retrieve-all mode, so the two blocks must be changed
                                        // together.
                                        for (int k = 0; k < dataFieldNames.size(); k++) {
                                            Object value = dataFieldValue[k];
                                            if (value == null) {
                                                cells.add(DataType.getMissingCell());
                                            }
                                            else {
                                                try {
                                                    String field = dataFieldNames.get(k);
                                                    DataType type = outSpecs[0].getColumnSpec(field).getType();
                                                    if (type.isCompatible(BooleanValue.class)) {
                                                        cells.add(Boolean.parseBoolean(value.toString())
                                                                ? BooleanCell.TRUE : BooleanCell.FALSE);
                                                    }
                                                    else if (type.isCompatible(IntValue.class)) {
                                                        cells.add(new IntCell(Integer.parseInt(value.toString())));
                                                    }
                                                    else if (type.isCompatible(LongValue.class)) {
                                                        cells.add(new LongCell(Long.parseLong(value.toString())));
                                                    }
                                                    else if (type.isCompatible(DoubleValue.class)) {
                                                        cells.add(new DoubleCell(Double.parseDouble(value.toString())));
                                                    }
                                                    else if (type.isCompatible(DateAndTimeValue.class)) {
                                                        if (value instanceof Date) {
                                                            Date date = (Date) value;
                                                            long corrDate = date.getTime() + timezone.getOffset(
                                                                    date.getTime()
                                                            );
                                                            cells.add(new DateAndTimeCell(
                                                                    corrDate,
                                                                    true,
                                                                    false,
                                                                    false
                                                            ));
                                                        }
                                                        else if (value instanceof Time) {
                                                            Time time = (Time) value;
                                                            long corrTime = time.getTime() + timezone.getOffset(
                                                                    time.getTime()
                                                            );
                                                            cells.add(new DateAndTimeCell(
                                                                    corrTime,
                                                                    false,
                                                                    true,
                                                                    true
                                                            ));
                                                        }
                                                        else if (value instanceof Timestamp) {
                                                            Timestamp timestamp = (Timestamp) value;
                                                            long corrTime = timestamp.getTime() + timezone.getOffset(
                                                                    timestamp.getTime()
                                                            );
                                                            cells.add(new DateAndTimeCell(
                                                                    corrTime,
                                                                    true,
                                                                    true,
                                                                    true
                                                            ));
                                                        }
                                                        else if (value instanceof TIMESTAMP) {
                                                            TIMESTAMP timestamp = (TIMESTAMP) value;
                                                            long corrTime = timestamp.timestampValue().getTime() + timezone.getOffset(
                                                                    timestamp.timestampValue().getTime()
                                                            );
                                                            cells.add(new DateAndTimeCell(
                                                                    corrTime,
                                                                    true,
                                                                    true,
                                                                    true
                                                            ));
                                                        }
                                                        else {
                                                            cells.add(DataType.getMissingCell());
                                                        }
                                                    }
                                                    else if (type.isCompatible(BinaryObjectDataValue.class)) {
                                                        cells.add(new BinaryObjectCellFactory().create((byte[]) value));
                                                    }
                                                    else {
                                                        cells.add(new StringCell(value.toString()));
                                                    }
                                                }
                                                catch (NumberFormatException e) {
                                                    LOGGER.warn("Record " + id + " : " + e.getMessage(), e);
                                                    cells.add(DataType.getMissingCell());
                                                }
                                            }
                                        }
                                        // The key is built from the shared counter, so hits of
                                        // later queries continue the numbering instead of
                                        // restarting it.
                                        RowKey rowId = RowKey.createRowKey(counter);
                                        DataRow molRow = null;
                                        // A null molecule gives a missing structure cell; a
                                        // failing cell creation does the same after logging.
                                        if (mol != null) {
                                            try {
                                                if (m_changeStructureOutput) {
                                                    molRow = new DefaultRow(rowId, new DataCell[] {
                                                            StructureCellFactory.create(
                                                                    mol, StructureDataType.getType(m_structureType)
                                                            )
                                                    });
                                                }
                                                else {
                                                    molRow = new DefaultRow(rowId, new DataCell[] {
                                                            StructureCellFactory.create(
                                                                    mol, StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)
                                                            )
                                                    });
                                                }
                                            }
                                            catch (IOException e) {
                                                LOGGER.warn("Record " + id + " : " + e.getMessage(), e);
                                                molRow = new DefaultRow(rowId, new DataCell[] {
                                                        DataType.getMissingCell()
                                                });
                                            }
                                        }
                                        else {
                                            LOGGER.warn("Record " + id + " : Structure is invalid.");
                                            molRow = new DefaultRow(rowId, new DataCell[] {
                                                    DataType.getMissingCell()
                                            });
                                        }
                                        // Field cells share the key with the structure cell so the
                                        // joined row is well formed.
                                        DataRow fldRow = new DefaultRow(rowId, cells);
                                        DataRow allRow = new JoinedRow(molRow, fldRow);
                                        if (!m_retrieveall) {
                                            // Appends the query row's cells under the hit's key,
                                            // filling the extra columns of outSpecs[1]; every hit
                                            // of the same query repeats them.
                                            if (m_addQuery) {
                                                DataRow addRow = new DefaultRow(rowId, row);
                                                allRow = new JoinedRow(allRow, addRow);
                                            }
                                        }
                                        container.addRowToTable(allRow);
                                        // Records which output rows came from this input row; e.g.
                                        // input key Row3 with two hits ends up mapped to a set of
                                        // two output keys, in the order added.
                                        if (transMap.containsKey(row.getKey())) {
                                            transMap.get(row.getKey()).add(allRow.getKey());
                                        }
                                        else {
                                            Set<RowKey> set = new LinkedHashSet<>();
                                            set.add(allRow.getKey());
                                            transMap.put(row.getKey(), set);
                                        }
                                        // Overall progress adds the share of this query's hits to
                                        // the finished rows: with 4 input rows, recordCount 1 and
                                        // half the hits processed it reports (1 + 0.5) / 4 =
                                        // 0.375.
                                        exec.setProgress(
                                                (recordCount + ((double) (i + j)) / idList.length) / dataTable.getRowCount(),
                                                "Processing row nr. " + (++counter)
                                        );
                                        exec.checkCanceled();
                                    }
                                }
                                // Appends this query's ids to the exclusion list: an existing list
                                // of 3 ids plus 5 new ones becomes a new array of 8 with the old
                                // ids first.
                                if (!m_allowDup) {
                                    int[] tmpFilter = new int[filter.length + idList.length];
                                    System.arraycopy(filter, 0, tmpFilter, 0, filter.length);
                                    System.arraycopy(idList, 0, tmpFilter, filter.length, idList.length);
                                    filter = tmpFilter;
                                }
                            }
                        }
                        // Counts every input row that reaches here, including missing cells; rows
                        // skipped for parse errors were counted before their continue.
                        recordCount++;
                    }
                }
                // The container must be closed before getTable is called.
                container.close();
                // Installs the new row-key mapping so hiliting works for this result; reset clears
                // it again.
                m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));

                return new BufferedDataTable[] {
                        container.getTable()
                };
            }
            else {
                // A handler that is not connected ends the run with its own error message.
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
        }
        catch (SQLException e) {
            // SQL errors from any step of the run are rethrown as InvalidSettingsException
            // carrying the driver's message.
            throw new InvalidSettingsException(e.getMessage());
        }
        finally {
            // Stops and clears the searcher on every exit path, including cancellation and errors.
            if (searcher != null) {
                searcher.setRunning(false);
                searcher.cleanResults();
            }
            if (conn != null) {
                // A failing close here propagates its SQLException out of execute.
                conn.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Dropping the mapper discards the row-key mapping of the previous run, so no stale hilite
        // translation remains.
        if (m_hiLiteTrans != null) {
            m_hiLiteTrans.setMapper(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // The license check for the JChem Base category runs before any spec work.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("JChem Base Category");
        JChemDatabasePortObjectSpec dbSpec = (JChemDatabasePortObjectSpec) inSpecs[0];
        DataTableSpec dataSpec = (DataTableSpec) inSpecs[1];
        // With no stored column, each structure-typed column in turn replaces the choice, so the
        // last one wins; the warning is set only once a second such column is seen and names the
        // final choice.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : dataSpec) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed query structure column name '"
                                + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        StructureColumnUtil.findStructureColumnIndex(dataSpec, m_column.getStringValue());
        Connection conn = null;
        String driver = null;
        String url = null;
        String loginName = null;
        String password = null;
        String propertyTable = null;
        // Repeats the connection and table checks of execute so the output spec reflects the live
        // table columns; the database must therefore be reachable when the node is configured.
        try {
            if (m_structureTableName == null) {
                throw new InvalidSettingsException("No structure table name available.");
            }
            ConfigRO model = dbSpec.getConnectionModel();
            driver = model.getString("driver");
            url = model.getString("url");
            propertyTable = model.getString("property_table");
            boolean useCredential = model.containsKey("credential_name");
            // Credential handling matches execute: workflow credentials when a credential name
            // exists, otherwise the stored login and decrypted password.
            if (useCredential) {
                CredentialsProvider cp = getCredentialsProvider();
                String credName = model.getString("credential_name");
                ICredentials cred = cp.get(credName);
                loginName = cred.getLogin();
                password = cred.getPassword();
                if (password == null) {
                    LOGGER.warn("Credentials/Password has not been set, using empty password.");
                    password = "";
                }
            }
            else {
                loginName = model.getString("login_name");
                try {
                    password = KnimeEncryption.decrypt(model.getString("password"));
                }
                catch (Exception e) {
                    LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }
            // The connection serves only the spec lookup and is closed in the finally block.
            conn = JChemManagerNodeModel.createConnection(
                    driver, url, loginName, password
            );
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);
            if (ch.isConnected()) {
                // May rewrite m_structureTableName to the database's spelling before createOutSpec
                // reads the table.
                if (!checkStructureTable(ch)) {
                    throw new InvalidSettingsException(
                            "No such JChem table in the connected database: "
                            + m_structureTableName
                    );
                }
                // Only the second spec, which includes any appended query columns, is the port's
                // spec.
                DataTableSpec[] outSpecs = createOutSpec(ch, dataSpec);
                return new DataTableSpec[] {
                        outSpecs[1]
                };
            }
            else {
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
        }
        finally {
            // A failing close is turned into InvalidSettingsException.
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException e) {
                throw new InvalidSettingsException(e.getMessage());
            }
        }
    }

    /**
     * Create the output table specs from the columns of the structure table.
     *
     * @param ch
     *            ConnectionHandler
     * @param inSpec
     *            input DataTableSpec
     * @return DataTableSpec[] holding the result spec and the spec with the query columns appended
     * @throws InvalidSettingsException
     *             if the table columns cannot be read from the database
     */
    private DataTableSpec[] createOutSpec(ConnectionHandler ch, DataTableSpec inSpec)
            throws InvalidSettingsException {
        try {
            // Field names and JDBC type codes are read in two calls; the loop below pairs them by
            // index, so both must list the columns in the same order.
            java.util.List<String> typeList = new ArrayList<>();
            java.util.List<String> fieldList = DatabaseTools.getFieldNames(
                    ch, m_structureTableName, typeList
            );
            int[] fieldTypes = DatabaseTools.getFieldTypes(ch, m_structureTableName);

            DataTableSpec molAndDissTableSpec = null;
            DataColumnSpec molColSpec = null;

            // The structure column uses the custom name and type when output options are changed,
            // otherwise "Molecule" with the default type; execute makes the same choice for each
            // cell.
            if (m_changeStructureOutput) {
                molColSpec = new DataColumnSpecCreator(
                        m_structureName, StructureDataType.getType(m_structureType)
                ).createSpec();
            }
            else {
                molColSpec = new DataColumnSpecCreator(
                        "Molecule", StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)
                ).createSpec();
            }
            // A one-column spec holding only the structure column, the start of every output
            // layout.
            final DataTableSpec molTableSpec = new DataTableSpec(
                    new DataColumnSpec[] {
                            molColSpec
            });

            // only a similarity search adds the dissimilarity column
            if (m_retrieveall
                    || SEARCH_TYPES.get(m_searchType)
                    != 3) {
                // Retrieve-all mode and every non-similarity search get no dissimilarity column.
                molAndDissTableSpec = molTableSpec;
            }
            else {
                // The dissimilarity column is a double placed right after the structure column,
                // where execute adds its value ahead of the field cells.
                final DataColumnSpec dissColSpec = new DataColumnSpecCreator(
                        DISSIMILARITY,
                        DoubleCell.TYPE
                ).createSpec();
                molAndDissTableSpec = new DataTableSpec(
                        new DataColumnSpec[] {
                                molColSpec, dissColSpec
                        }
                );
            }
            // Field columns in database order, restricted by m_addId and m_defall below.
            List<DataColumnSpec> fieldColSpecs = new ArrayList<>();
            for (int i = 0; i < fieldList.size(); i++) {
                int type = fieldTypes[i];
                String field = fieldList.get(i);
                // Because isStringType returns true for every code, every field passes this test.
                boolean displayable = isBooleanType(type) || isIntType(type)
                        || isLongType(type) || isDoubleType(type)
                        || isDateType(type) || isBinaryType(type)
                        || isStringType(type);
                if (displayable) {
                    // cd_id is added only here, since the default-selection test below excludes
                    // it, so it appears at most once whatever m_defall is.
                    if (m_addId && field.toLowerCase().equals("cd_id")) {
                        DataType newType;
                        // Types are tested in the order boolean, int, long, double, date, binary,
                        // then string; e.g. Types.BIGINT becomes LongCell and any unlisted code
                        // becomes StringCell.
                        if (isBooleanType(type)) {
                            newType = BooleanCell.TYPE;
                        }
                        else if (isIntType(type)) {
                            newType = IntCell.TYPE;
                        }
                        else if (isLongType(type)) {
                            newType = LongCell.TYPE;
                        }
                        else if (isDoubleType(type)) {
                            newType = DoubleCell.TYPE;
                        }
                        else if (isDateType(type)) {
                            newType = DateAndTimeCell.TYPE;
                        }
                        else if (isBinaryType(type)) {
                            newType = BinaryObjectDataCell.TYPE;
                        }
                        else {
                            newType = StringCell.TYPE;
                        }
                        fieldColSpecs.add(new DataColumnSpecCreator(field, newType).createSpec());
                    }

                    // Case-insensitive exclusion of JChem system columns: any name starting with
                    // cd_fp and each listed cd_ name; e.g. "CD_FORMULA" is skipped while "cd_name"
                    // is kept.
                    if (m_defall
                            && !field.toLowerCase().startsWith("cd_fp")
                            && !field.toLowerCase().equals("cd_id")
                            && !field.toLowerCase().equals("cd_structure")
                            && !field.toLowerCase().equals("cd_smiles")
                            && !field.toLowerCase().equals("cd_smarts")
                            && !field.toLowerCase().equals("cd_markush")
                            && !field.toLowerCase().equals("cd_formula")
                            && !field.toLowerCase().equals("cd_sortable_formula")
                            && !field.toLowerCase().equals("cd_molweight")
                            && !field.toLowerCase().equals("cd_timestamp")
                            && !field.toLowerCase().equals("cd_hash")
                            && !field.toLowerCase().equals("cd_taut_hash")
                            && !field.toLowerCase().equals("cd_taut_frag_hash")
                            && !field.toLowerCase().equals("cd_screen_descriptor")
                            && !field.toLowerCase().equals("cd_flags")
                            && !field.toLowerCase().equals("cd_pre_calculated")) {
                        // Same type mapping as for cd_id above, so a column's cell type never
                        // depends on which branch added it.
                        DataType newType;
                        if (isBooleanType(type)) {
                            newType = BooleanCell.TYPE;
                        }
                        else if (isIntType(type)) {
                            newType = IntCell.TYPE;
                        }
                        else if (isLongType(type)) {
                            newType = LongCell.TYPE;
                        }
                        else if (isDoubleType(type)) {
                            newType = DoubleCell.TYPE;
                        }
                        else if (isDateType(type)) {
                            newType = DateAndTimeCell.TYPE;
                        }
                        else if (isBinaryType(type)) {
                            newType = BinaryObjectDataCell.TYPE;
                        }
                        else {
                            newType = StringCell.TYPE;
                        }
                        fieldColSpecs.add(new DataColumnSpecCreator(field, newType).createSpec());
                    }
                }
            }
            // Field specs become a table spec so they can be concatenated after the structure
            // part.
            DataTableSpec fieldTableSpec = new DataTableSpec(
                    fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs.size()])
            );

            DataTableSpec[] outSpecs = new DataTableSpec[2];
            // Structure (and dissimilarity) columns first, then field columns: the order in which
            // execute builds each row.
            outSpecs[0] = new DataTableSpec(molAndDissTableSpec, fieldTableSpec);
            if (!m_retrieveall) {
                if (m_addQuery) {
                    List<DataColumnSpec> appendSpecs = new ArrayList<>();
                    // Each input column is renamed if its name clashes with a result column, using
                    // getUniqueColumnName against outSpecs[0], so a query column named "Molecule"
                    // gets a distinct name.
                    for (DataColumnSpec cspec : inSpec) {
                        String columnName = cspec.getName();
                        DataType columnType = cspec.getType();
                        appendSpecs.add(new DataColumnSpecCreator(
                                DataTableSpec.getUniqueColumnName(outSpecs[0], columnName), columnType
                        ).createSpec());
                    }
                    DataColumnSpec[] newColSpecs = appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
                    // Appends the renamed query columns after the result columns, matching the
                    // JoinedRow built in execute.
                    outSpecs[1] = AppendedColumnTable.getTableSpec(outSpecs[0], newColSpecs);
                    return outSpecs;
                }
            }
            // Without appended columns both entries refer to the same spec.
            outSpecs[1] = outSpecs[0];
            return outSpecs;
        }
        catch (SQLException e) {
            // Failures reading field names or types surface as InvalidSettingsException.
            throw new InvalidSettingsException(e.getMessage());
        }
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of BIT or BOOLEAN type
     */
    private static boolean isBooleanType(int type) {
        // Every code not listed falls to default and yields false.
        boolean isType = false;
        switch (type) {
            case Types.BOOLEAN:
            case Types.BIT:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of INTEGER, SMALLINT or TINYINT type
     */
    private static boolean isIntType(int type) {
        // Every code not listed yields false, so BIGINT is left to isLongType.
        boolean isType = false;
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of BIGINT type
     */
    private static boolean isLongType(int type) {
        // Only BIGINT maps to long cells.
        boolean isType = false;
        switch (type) {
            case Types.BIGINT:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of NUMERIC, DECIMAL, FLOAT, DOUBLE, or REAL type
     */
    private static boolean isDoubleType(int type) {
        // NUMERIC and DECIMAL columns are treated as doubles, and execute parses their values with
        // Double.parseDouble.
        boolean isType = false;
        switch (type) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of DATE, TIME, or TIMESTAMP type
     */
    private static boolean isDateType(int type) {
        // Only these three codes count as dates; other temporal codes fall through to the string
        // type.
        boolean isType = false;
        switch (type) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return true if the column values are of BINARY, LONGVARBINARY, or BLOB type
     */
    private static boolean isBinaryType(int type) {
        // Codes not listed here, such as VARBINARY, fall through to the string type in
        // createOutSpec.
        boolean isType = false;
        switch (type) {
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                isType = true;
                break;
            default:
                break;
        }
        return isType;
    }

    /**
     * Check the jdbc sql type of a column of a database table.
     *
     * @param type
     *            the jdbc sql type code
     * @return always true; any type is treated as displayable as a string
     */
    private static boolean isStringType(int type) {
        // The listed cases and default share one branch, which is what makes the final else in
        // createOutSpec the string fallback.
        boolean isType = false;
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            default:
                isType = true;
                break;
        }
        return isType;
    }

    /**
     * Check the database table.
     *
     * @param ch
     *            ConnectionHandler holding a valid database connection
     * @return true if the given table name is a valid JChem structure table in the connected database.
     * @throws InvalidSettingsException
     *             if the table name is empty or the database cannot be queried
     */
    private boolean checkStructureTable(ConnectionHandler ch) throws InvalidSettingsException {
        boolean validTableName = false;
        try {
            // Null is not tested here; execute and configure reject a null name before calling
            // this.
            if (m_structureTableName.length() == 0) {
                throw new InvalidSettingsException("Structure table name is invalid.");
            }
            // A dot means the stored name is qualified and is compared with the full database
            // names; otherwise each database name is compared after dropping its prefix.
            int index = m_structureTableName.lastIndexOf(".");
            DatabaseProperties dbProp = new DatabaseProperties(ch, false);
            // Walks the JChem structure tables known to the property table; e.g. the stored name
            // "compounds" matches "SCHEMA.COMPOUNDS" and is replaced by it.
            for (final Object structureTableName : dbProp.getStructureTableNames()) {
                String tableName = (String) structureTableName;
                if (index != -1) {
                    if (tableName.equalsIgnoreCase(m_structureTableName)) {
                        // The database's spelling replaces the stored name, and saveSettingsTo
                        // later writes that spelling back.
                        m_structureTableName = tableName;
                        validTableName = true;
                        return validTableName;
                    }
                }
                else {
                    if (convertedTableName(tableName).equalsIgnoreCase(m_structureTableName)) {
                        m_structureTableName = tableName;
                        validTableName = true;
                        return validTableName;
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
        // Returns false when no structure table matched.
        return validTableName;
    }

    /**
     * Returns the part after the last dot, or the whole name: "A.B.C" gives "C" and "C" stays "C".
     */
    private String convertedTableName(String tableName) {
        int index = tableName.lastIndexOf(".");
        if (index != -1) {
            return tableName.substring(index + 1, tableName.length());
        }
        else {
            return tableName;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
        // The old translator is detached from the output handler and its mapping dropped before it
        // is replaced.
        if (m_hiLiteTrans != null) {
            m_hiLiteTrans.removeAllToHiliteHandlers();
            m_hiLiteTrans.setMapper(null);
        }
        if (hiLiteHdl != null) {
            // A new translator is created only for a non-null handler; with null, the old
            // translator is kept but has no target handler and no mapping.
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
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Each key written here must match the key read in loadValidatedSettingsFrom and
        // validateSettings.
        m_column.saveSettingsTo(settings);
        settings.addBoolean("retrieveall",
                m_retrieveall);
        // The stored table name may be the database-corrected spelling set by checkStructureTable.
        settings.addString("structure_table_name",
                m_structureTableName);
        settings.addBoolean("defall",
                m_defall);
        settings.addString("searchType",
                m_searchType);
        settings.addString("maxhits",
                m_maxhits);
        settings.addString("maxtime",
                m_maxtime);
        settings.addBoolean("nonhits",
                m_nonhits);
        settings.addBoolean("colored",
                m_colored);
        settings.addBoolean("rotated",
                m_rotated);
        settings.addBoolean("markushReduction",
                m_markushReduction);
        settings.addString("stereochem",
                m_stereochem);
        settings.addString("pStereochem",
                m_pStereochem);
        settings.addString("dbsc",
                m_dbsc);
        settings.addString("charge",
                m_charge);
        settings.addString("isotope",
                m_isotope);
        settings.addString("radical",
                m_radical);
        settings.addString("valence",
                m_valence);
        settings.addBoolean("exactQueryAtomMatch",
                m_exactQueryAtomMatch);
        settings.addString("haltOnError", m_haltOnError);
        settings.addString("vagueBond", m_vagueBond);
        settings.addString("absStereo", m_absStereo);
        settings.addBoolean("homologyNarrowTrans", m_homologyNarrowTrans);
        settings.addBoolean("homologyBroadTrans", m_homologyBroadTrans);
        settings.addString("tautomer",
                m_tautomer);
        settings.addString("pTautomer",
                m_pTautomer);
        settings.addString("undefinedRAtom", m_undefinedRAtom);
        settings.addBoolean("sameRAtomSameGroup", m_sameRAtomSameGroup);
        settings.addBoolean("sameRGroupSameStructure", m_sameRGroupSameStructure);
        settings.addFloat("dissimilarityThreshold", m_dissimilarityThreshold);
        settings.addString("screeningConfig", m_screeningConfig);
        // screeningOptions, chemTerms and filterQuerys may be null and are written as null.
        settings.addString("screeningOptions", m_screeningOptions);
        settings.addString("chemTerms", m_chemTerms);
        settings.addString("filterQuerys", m_filterQuerys);
        settings.addBoolean("allowDup",
                m_allowDup);
        settings.addBoolean("addQuery",
                m_addQuery);
        settings.addBoolean("addId",
                m_addId);
        settings.addBoolean("changeStructureOutput",
                m_changeStructureOutput);
        settings.addString("structureName",
                m_structureName);
        settings.addString("structureType",
                m_structureType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Keys read with a fallback (exactQueryAtomMatch, haltOnError, absStereo, homology flags,
        // undefinedRAtom, R-group flags, screeningConfig, screeningOptions, addId) may be absent
        // from settings; every other key is required and its absence throws.
        m_column.loadSettingsFrom(settings);
        m_retrieveall = settings.getBoolean("retrieveall");
        // May load null, which execute and configure reject with "No structure table name
        // available."
        m_structureTableName = settings.getString("structure_table_name");
        m_defall = settings.getBoolean("defall");
        m_searchType = settings.getString("searchType");
        m_maxhits = settings.getString("maxhits");
        m_maxtime = settings.getString("maxtime");
        m_nonhits = settings.getBoolean("nonhits");
        m_colored = settings.getBoolean("colored");
        m_rotated = settings.getBoolean("rotated");
        m_markushReduction = settings.getBoolean(
                "markushReduction"
        );
        m_stereochem = settings.getString("stereochem");
        m_pStereochem = settings.getString("pStereochem");
        m_dbsc = settings.getString("dbsc");
        m_charge = settings.getString("charge");
        m_isotope = settings.getString("isotope");
        m_radical = settings.getString("radical");
        m_valence = settings.getString("valence");
        m_exactQueryAtomMatch = settings.getBoolean("exactQueryAtomMatch", false);
        m_haltOnError = settings.getString("haltOnError", "Default");
        m_vagueBond = settings.getString("vagueBond");
        m_absStereo = settings.getString("absStereo", "Table");
        m_homologyNarrowTrans = settings.getBoolean("homologyNarrowTrans", false);
        m_homologyBroadTrans = settings.getBoolean("homologyBroadTrans", false);
        m_tautomer = settings.getString("tautomer");
        m_pTautomer = settings.getString("pTautomer");
        m_undefinedRAtom = settings.getString("undefinedRAtom", "group");
        m_sameRAtomSameGroup = settings.getBoolean("sameRAtomSameGroup", false);
        m_sameRGroupSameStructure = settings.getBoolean("sameRGroupSameStructure", true);
        // Read without a fallback, so settings lacking the threshold fail to load.
        m_dissimilarityThreshold = settings.getFloat("dissimilarityThreshold");
        m_screeningConfig = settings.getString("screeningConfig", "TANIMOTO");
        m_screeningOptions = settings.getString("screeningOptions", null);
        m_chemTerms = settings.getString("chemTerms");
        m_filterQuerys = settings.getString("filterQuerys");
        m_allowDup = settings.getBoolean("allowDup");
        m_addQuery = settings.getBoolean("addQuery");
        m_addId = settings.getBoolean("addId", false);
        m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
        m_structureName = settings.getString("structureName");
        m_structureType = settings.getString("structureType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads every key the same way loadValidatedSettingsFrom does, so a missing required key
        // fails here before any field changes.
        m_column.validateSettings(settings);
        settings.getBoolean("retrieveall");
        String structureTableName = settings.getString(
                "structure_table_name");
        // An empty table name fails here; a null one passes and is rejected later by execute or
        // configure.
        if (structureTableName != null && structureTableName.length() == 0) {
            throw new InvalidSettingsException(
                    "Structure table name is invalid."
            );
        }
        settings.getBoolean("defall");
        settings.getString("searchType");
        settings.getString("maxhits");
        settings.getString("maxtime");
        settings.getBoolean("nonhits");
        settings.getBoolean("colored");
        settings.getBoolean("rotated");
        settings.getBoolean("markushReduction");
        settings.getString("stereochem");
        settings.getString("pStereochem");
        settings.getString("dbsc");
        settings.getString("charge");
        settings.getString("isotope");
        settings.getString("radical");
        settings.getString("valence");
        settings.getBoolean("exactQueryAtomMatch", false);
        settings.getString("haltOnError", "Default");
        settings.getString("vagueBond");
        settings.getString("absStereo", "Table");
        settings.getBoolean("homologyNarrowTrans", false);
        settings.getBoolean("homologyBroadTrans", false);
        settings.getString("tautomer");
        settings.getString("pTautomer");
        settings.getString("undefinedRAtom", "group");
        settings.getBoolean("sameRAtomSameGroup", false);
        settings.getBoolean("sameRGroupSameStructure", true);
        settings.getFloat("dissimilarityThreshold");
        settings.getString("screeningConfig", "TANIMOTO");
        settings.getString("screeningOptions", null);
        // A non-empty chemical terms expression is parsed with MolSearch.checkFilter, and a syntax
        // error becomes InvalidSettingsException.
        String chemTerms = settings.getString("chemTerms");
        if (chemTerms != null && chemTerms.length() > 0) {
            try {
                MolSearch.checkFilter(chemTerms);
            }
            catch (ParseException e) {
                throw new InvalidSettingsException(e.getMessage());
            }
        }
        settings.getString("filterQuerys");
        settings.getBoolean("allowDup");
        settings.getBoolean("addQuery");
        settings.getBoolean("addId", false);
        boolean changeStructureOutput = settings.getBoolean(
                "changeStructureOutput"
        );
        String structureName = settings.getString("structureName");
        // An empty structure column name is rejected only when the custom structure output is
        // enabled.
        if (changeStructureOutput) {
            if (structureName != null && structureName.length() == 0) {
                throw new InvalidSettingsException("Structure column name is invalid.");
            }
        }
        settings.getString("structureType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
                    CanceledExecutionException {
        // Reads the mapping that saveInternals wrote; an absent file makes FileInputStream throw
        // FileNotFoundException, an IOException.
        File file = new File(internDir, FILE_NAME);
        FileInputStream fis = new FileInputStream(file);
        ConfigRO config = NodeSettings.loadFromXML(fis);
        try {
            // A mapping that cannot be loaded is reported as IOException with the original
            // message.
            m_hiLiteTrans.setMapper(
                    DefaultHiLiteMapper.load((Config) config)
            );
        }
        catch (InvalidSettingsException e) {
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
        // The config is written even when no mapper exists, so the file is always present for
        // loadInternals.
        Config config = new NodeSettings(CFGKEY_HILITE);
        // The cast expects a DefaultHiLiteMapper, the only mapper type that execute and
        // loadInternals install.
        DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans.getMapper();
        if (mapper != null) {
            mapper.save(config);
        }
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }

}
