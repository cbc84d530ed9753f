/*
 * Searches every query molecule from the first input table against every target molecule from the
 * second, sending matched target rows to the first output and never-matched target rows to the
 * second. Setting strings are held in fields and saved and loaded through the node settings. At
 * run time they are looked up in static maps to fill a MolSearchOptions and a hit display options
 * object. A matched row may have its structure cell replaced by a hit depiction and may gain
 * match-count, hit-atom-index and query columns, in the same order that createOutSpec declares
 * them. The table-based execute also records which input keys produced which output keys, so the
 * three HiLiteTranslators can link hilites between inputs and outputs; saveInternals and
 * loadInternals persist those mappings. The streaming path runs the same search through RowOutputs
 * but builds no such mappings.
 */
package jp.co.selnevio.cheminfo.jchem.molsearch;

import chemaxon.enumeration.supergraph.SupergraphException;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.sss.search.MolSearch;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.SearchException;
import chemaxon.sss.search.StandardizedMolSearch;
import chemaxon.sss.search.options.HomologyTranslationOption;
import chemaxon.struc.Molecule;
import chemaxon.util.ConfigTools;
import chemaxon.util.HitColoringAndAlignmentOptions;
import chemaxon.util.HitDisplayTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.RowIDsRowFilter;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.FileLocator;
import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.base.data.replace.ReplacedColumnsDataRow;
import org.knime.base.data.replace.ReplacedColumnsTable;
import org.knime.base.node.preproc.filter.row.RowFilterIterator;
import org.knime.base.node.preproc.filter.row.rowfilter.NegRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.RowFilter;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.SetCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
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

/**
 * Both inputs are read as whole tables: each query row scans the full target table, and a second
 * pass over the target table finds the rows that never matched.
 */
final class MolSearchNodeModel extends NodeModel {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(MolSearchNodeModel.class);

    /**
     * Index of the query input port, compared in setInHiLiteHandler; IN_PORT_1 is the target input
     * port.
     */
    static final int IN_PORT_0 = 0;

    static final int IN_PORT_1 = 1;

    /**
     * Output port indexes used by getOutHiLiteHandler: port 0 carries matched rows and port 1
     * carries target rows with no match.
     */
    static final int OUT_PORT_0 = 0;

    static final int OUT_PORT_1 = 1;

    /**
     * Each call returns a new model whose column name is empty; configure treats an empty name as
     * a request to guess the structure column.
     */
    static final /* default */SettingsModelString createQueryStructureColumnModel() {
        return new SettingsModelString("query_structure_column", "");
    }

    static final /* default */SettingsModelString createTargetStructureColumnModel() {
        return new SettingsModelString("target_structure_column", "");
    }

    /**
     * Search type names mapped to the integer codes passed to the MolSearchOptions constructor.
     * m_searchType must hold one of these exact keys. The "Duplicate" entry (5) is what both
     * execute methods test to switch to the separate stereo and tautomer settings.
     */
    static final /* default */Map<String, Integer> SEARCH_TYPES;
    static {
        Map<String, Integer> tmp = new LinkedHashMap<String, Integer>();
        SEARCH_TYPES = tmp;
        tmp.put("Substructure", 2);
        tmp.put("Superstructure", 6);
        tmp.put("Full", 4);
        tmp.put("Full fragment", 7);
        tmp.put("Duplicate", 5);
    }

    /**
     * Stereo setting strings mapped to the values given to setStereoSearchType; execute reads this
     * map with m_pStereochem for duplicate search and with m_stereochem otherwise.
     */
    private static final Map<String, Integer> STEREOCHEM_OPTIONS;
    static {
        STEREOCHEM_OPTIONS = new LinkedHashMap<String, Integer>();
        
        STEREOCHEM_OPTIONS.put("On", 0);
        STEREOCHEM_OPTIONS.put("Exact", 2);
        STEREOCHEM_OPTIONS.put("Diast", 3);
        STEREOCHEM_OPTIONS.put("Enant", 4);
        STEREOCHEM_OPTIONS.put("Off", 1);
    }

    /**
     * Double bond stereo matching modes keyed by the strings stored in m_dbsc.
     */
    private static final Map<String, Integer> DBSC_OPTIONS;
    static {
        DBSC_OPTIONS = new LinkedHashMap<String, Integer>();
        
        DBSC_OPTIONS.put("All", 0);
        DBSC_OPTIONS.put("Marked", 1);
        DBSC_OPTIONS.put("Off", 2);
    }

    /**
     * Charge matching levels; the isotope and radical maps below use the same three keys with the
     * same values.
     */
    private static final Map<String, Integer> CHARGE_OPTIONS;
    static {
        CHARGE_OPTIONS = new LinkedHashMap<String, Integer>();
        
        CHARGE_OPTIONS.put("On", 0);
        CHARGE_OPTIONS.put("Exact", 1);
        CHARGE_OPTIONS.put("Ignore", 2);
    }

    private static final Map<String, Integer> ISOTOPE_OPTIONS;
    static {
        ISOTOPE_OPTIONS = new LinkedHashMap<String, Integer>();
        
        ISOTOPE_OPTIONS.put("On", 0);
        ISOTOPE_OPTIONS.put("Exact", 1);
        ISOTOPE_OPTIONS.put("Ignore", 2);
    }

    private static final Map<String, Integer> RADICAL_OPTIONS;
    static {
        RADICAL_OPTIONS = new LinkedHashMap<String, Integer>();
        
        RADICAL_OPTIONS.put("On", 0);
        RADICAL_OPTIONS.put("Exact", 1);
        RADICAL_OPTIONS.put("Ignore", 2);
    }

    /**
     * Unlike the other tables, valence matching is a plain flag, so "On" maps to true and "Ignore"
     * to false for setValenceMatching.
     */
    private static final Map<String, Boolean> VALENCE_OPTIONS;
    static {
        VALENCE_OPTIONS = new LinkedHashMap<String, Boolean>();
        
        VALENCE_OPTIONS.put("On", true);
        VALENCE_OPTIONS.put("Ignore", false);
    }

    /**
     * Vague bond levels keyed by m_vagueBond. Lookups must use the key exactly as spelled here,
     * including "AmbigousAromaticity", which is also the field default.
     */
    private static final Map<String, Integer> VAGUEBOND_OPTIONS;
    static {
        VAGUEBOND_OPTIONS = new LinkedHashMap<String, Integer>();
        
        VAGUEBOND_OPTIONS.put("Off", 0);
        VAGUEBOND_OPTIONS.put("AmbigousAromaticity", 5);
        VAGUEBOND_OPTIONS.put("SingleLigands", 1);
        VAGUEBOND_OPTIONS.put("RingBonds", 2);
        VAGUEBOND_OPTIONS.put("AllBonds", 3);
        VAGUEBOND_OPTIONS.put("Ignore", 4);
    }

    /**
     * Turns the boolean narrow-homology setting into a translation option: true gives ALL, false
     * gives NONE. The broad map below has the same two entries.
     */
    private static final Map<Boolean, HomologyTranslationOption> HOMOLOGY_NARROW_TRANS;
    static {
        HOMOLOGY_NARROW_TRANS = new LinkedHashMap<Boolean, HomologyTranslationOption>();

        HOMOLOGY_NARROW_TRANS.put(true, HomologyTranslationOption.ALL);
        HOMOLOGY_NARROW_TRANS.put(false, HomologyTranslationOption.NONE);
    }

    private static final Map<Boolean, HomologyTranslationOption> HOMOLOGY_BROAD_TRANS;
    static {
        HOMOLOGY_BROAD_TRANS = new LinkedHashMap<Boolean, HomologyTranslationOption>();

        HOMOLOGY_BROAD_TRANS.put(true, HomologyTranslationOption.ALL);
        HOMOLOGY_BROAD_TRANS.put(false, HomologyTranslationOption.NONE);
    }

    /**
     * Tautomer search modes used with m_tautomer, or with m_pTautomer when the search type is
     * "Duplicate".
     */
    private static final Map<String, Integer> TAUTOMER_OPTIONS;
    static {
        TAUTOMER_OPTIONS = new LinkedHashMap<String, Integer>();
        
        TAUTOMER_OPTIONS.put("On", 1);
        TAUTOMER_OPTIONS.put("OnIgnoreStereo", 3);
        TAUTOMER_OPTIONS.put("Off", 0);
    }

    /**
     * Undefined R-atom matching modes keyed by m_undefinedRAtom; loadValidatedSettingsFrom falls
     * back to "group" when that key is absent.
     */
    private static final Map<String, Integer> UNDEF_R_MATCHING;
    static {
        UNDEF_R_MATCHING = new LinkedHashMap<String, Integer>();
        
        UNDEF_R_MATCHING.put("group", 2);
        UNDEF_R_MATCHING.put("any", 0);
        UNDEF_R_MATCHING.put("grouph", 3);
        UNDEF_R_MATCHING.put("undefined", 1);
        UNDEF_R_MATCHING.put("grouphe", 4);
    }

    /**
     * Named Chemical Terms filter expressions read once, when the class loads, from the plugin's
     * config directory, in file order. If the file is absent, or reading it raises an IOException
     * or DocumentException, the map stays empty.
     */
    static final Map<String, String> FILTERS = new LinkedHashMap<String, String>();
    static {
        FileInputStream in = null;
        try {
            // Resolves the bundle root entry to a file-system path so the config file can be
            // opened with java.io.File.
            URL pluginLocation = JChemNodePlugin.getDefault().getBundle().getEntry("/"); //$NON-NLS-1$
            String pluginDirectory = FileLocator.resolve(pluginLocation).getPath();
            String pluginConfigDirectory = pluginDirectory + File.separator + "config"; //$NON-NLS-1$
            File configDir = new File(pluginConfigDirectory);

            File configFile = new File(configDir, "ChemicalTermsFilters.xml"); //$NON-NLS-1$
            // The placeholder and the filters are added only when the file exists.
            if (configFile.exists()) {
                in = new FileInputStream(configFile);
                // The entries are read before the placeholder is added, so a read failure leaves
                // no placeholder behind either.
                List filters = ConfigTools.readChemicalTermFilters(in);
                // Added first so it leads the iteration order. It maps to an empty expression, and
                // execute applies no filter when m_chemTerms is empty.
                FILTERS.put(" -- Select filter -- ", ""); //$NON-NLS-1$ //$NON-NLS-2$
                for (int i = 0; i < filters.size(); i++) {
                    // Each list element is a String[] holding the filter name at index 0 and the
                    // expression at index 1. A repeated name replaces the earlier expression but
                    // keeps the earlier position.
                    String[] filter = (String[]) filters.get(i);
                    FILTERS.put(filter[0], filter[1]);
                }
            }
        } catch (IOException e) {
            // IGNORE
        } catch (DocumentException e) {
            // IGNORE
        } finally {
            // Closed in finally so the stream is released whether or not parsing failed; a failure
            // while closing is ignored as well.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // IGNORE
            }
        }
    }

    /**
     * Base name of the appended count column; createOutSpec passes it through getUniqueColumnName,
     * so the actual name may differ when a target column already uses it.
     */
    private static final String MATCH_COUNT = "Match count";

    private static final String HIT_ATOM_INDEXES = "Hit atom indexes";

    /**
     * Name of the structure column in the query table. saveSettingsTo and
     * loadValidatedSettingsFrom handle it through the model rather than a separate key.
     */
    private final SettingsModelString m_queryColumn = createQueryStructureColumnModel();

    private final SettingsModelString m_targetColumn = createTargetStructureColumnModel();

    /**
     * Key into SEARCH_TYPES; the code used decides whether the p-prefixed stereo and tautomer
     * fields apply.
     */
    private String m_searchType = "Substructure";

    /**
     * If any of m_colored, m_rotated or m_markushReduction is true, each matched target structure
     * is rebuilt as a hit depiction and its column type changes to the adapter cell type.
     */
    private boolean m_colored = false;

    private boolean m_rotated = false;

    private boolean m_markushReduction = false;

    private String m_stereochem = "On";

    /**
     * Used instead of m_stereochem only when the search type code is 5 ("Duplicate"); m_pTautomer
     * plays the same role for m_tautomer.
     */
    private String m_pStereochem = "Exact";

    private String m_dbsc = "Marked";

    private String m_charge = "On";

    private String m_isotope = "On";

    private String m_radical = "On";

    private String m_valence = "On";

    private boolean m_exactQueryAtomMatch = false;

    private String m_vagueBond = "AmbigousAromaticity";

    private boolean m_homologyNarrowTrans = false;

    private boolean m_homologyBroadTrans = false;

    private String m_tautomer = "Off";

    private String m_pTautomer = "Off";

    private String m_undefinedRAtom = "group";

    private boolean m_sameRAtomSameGroup = false;

    private boolean m_sameRGroupSameStructure = true;

    /**
     * Chemical Terms filter expression; null or empty means no filter is set on the search
     * options. validateSettings parses any non-empty value before it can be loaded.
     */
    private String m_chemTerms = null;

    /**
     * Appends an integer column holding the match count for the query and target pair.
     */
    private boolean m_addMatchCount = false;

    /**
     * Appends a set column of the target atom indexes in the first hit, each shifted up by one.
     */
    private boolean m_addHitAtomIndexes = false;

    /**
     * When false, a target row that matches a second query is dropped; when true, it is emitted
     * again under a suffixed key.
     */
    private boolean m_allowDup = false;

    /**
     * Appends all columns of the matching query row after the other added columns.
     */
    private boolean m_addQuery = false;

    /**
     * Hilite handlers for output ports 0 and 1; they are final, so translators created later can
     * always be pointed at them.
     */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();

    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();

    /**
     * Translators from input hilite handlers to output ones. They are not final because
     * setInHiLiteHandler replaces them when a new input handler arrives; execute and loadInternals
     * give them their key mappers.
     */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();

    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

    private HiLiteTranslator m_hiLiteTrans2 = new HiLiteTranslator();

    /**
     * Two input ports (query, target) and two output ports (hits, no hits).
     */
    MolSearchNodeModel() {
        super(2, 2);
    }

    /**
     * Streaming form of the search, called from runFinal. It pushes each hit to outData1 as soon
     * as it is found, then pushes the unmatched target rows to outData2. It sets no progress and
     * records no hilite mappings.
     */
    private void execute(final PortObjectInput[] inData, final RowOutput outData1,
            final RowOutput outData2, final ExecutionContext exec) throws Exception {
        // The inputs arrive as whole port objects because getInputPortRoles declares both ports
        // non-streamable.
        final BufferedDataTable dataTable1 = (BufferedDataTable) inData[0].getPortObject();
        final DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        final BufferedDataTable dataTable2 = (BufferedDataTable) inData[1].getPortObject();
        final DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // Input table
        final int queryIndex = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_queryColumn
                .getStringValue());
        final int targetIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2,
                m_targetColumn.getStringValue());

        // MolSearch
        final StandardizedMolSearch molsearch = new StandardizedMolSearch();
        // The search options are filled from the setting strings the same way the table-based
        // execute fills them.
        final MolSearchOptions searchOptions = new MolSearchOptions(SEARCH_TYPES.get(m_searchType));
        searchOptions.setKeepQueryOrder(true);
        searchOptions.setMarkushEnabled(true);
        if (m_chemTerms != null && m_chemTerms.length() > 0) {
            searchOptions.setChemTermsFilter(m_chemTerms);
        }
        if (searchOptions.getSearchType() == 5) {
            searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_pStereochem));
            searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_pTautomer));
        } else {
            searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_stereochem));
            searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_tautomer));
        }
        searchOptions.setDoubleBondStereoMatchingMode(DBSC_OPTIONS.get(m_dbsc));
        searchOptions.setChargeMatching(CHARGE_OPTIONS.get(m_charge));
        searchOptions.setIsotopeMatching(ISOTOPE_OPTIONS.get(m_isotope));
        searchOptions.setRadicalMatching(RADICAL_OPTIONS.get(m_radical));
        searchOptions.setValenceMatching(VALENCE_OPTIONS.get(m_valence));
        searchOptions.setExactQueryAtomMatching(m_exactQueryAtomMatch);
        searchOptions.setVagueBondLevel(VAGUEBOND_OPTIONS.get(m_vagueBond));
        searchOptions.setHomologyNarrowTranslation(HOMOLOGY_NARROW_TRANS.get(m_homologyNarrowTrans));
        searchOptions.setHomologyBroadTranslation(HOMOLOGY_BROAD_TRANS.get(m_homologyBroadTrans));
        searchOptions.setUndefinedRAtom(UNDEF_R_MATCHING.get(m_undefinedRAtom));
        searchOptions.setBridgingRAllowed(m_sameRAtomSameGroup);
        searchOptions.setRLigandEqualityCheck(m_sameRGroupSameStructure);
        molsearch.setSearchOptions(searchOptions);

        // Display options
        final HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setSimilarityScoreDisplay(1);
        options.setColoringEnabled(m_colored);
        if (m_rotated) {
            options.setAlignmentMode(1);
        }
        if (m_markushReduction) {
            options.setMarkushDisplayMode(1);
        }

        // Loop
        final Map<RowKey, Integer> hitMap = new LinkedHashMap<RowKey, Integer>();

        for (final DataRow queryRow : dataTable1) {
            final DataCell queryCell = queryRow.getCell(queryIndex);
            // A missing query cell contributes nothing, and no target row is visited for it.
            if (queryCell.isMissing()) {
                // Skip the row
                continue;
            }

            // Set source
            final Molecule query;
            try {
                query = MoleculeFactory.create(queryCell, 0);
            } catch (final MolFormatException e) {
                LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
                continue;
            } catch (final LicenseException e) {
                // License failures are rethrown so that the whole run stops, while any other parse
                // failure only skips the row.
                throw e;
            } catch (final Exception e) {
                LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
                continue;
            }
            molsearch.setQuery(query);

            for (final DataRow targetRow : dataTable2) {
                final DataCell targetCell = targetRow.getCell(targetIndex);
                // The cancel check also runs for skipped targets, so a target column full of
                // missing cells can still be cancelled.
                if (targetCell.isMissing()) {
                    // Skip the row
                    exec.checkCanceled();
                    continue;
                }

                // Set target
                final Molecule target;
                try {
                    target = MoleculeFactory.create(targetCell, 0);
                } catch (final MolFormatException e) {
                    LOGGER.warn("Row " + targetRow.getKey().getString() + " : " + e.getMessage(),
                            e);
                    continue;
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + targetRow.getKey().getString() + " : " + e.getMessage(),
                            e);
                    continue;
                }
                molsearch.setTarget(target);

                // Search
                try {
                    if (molsearch.isMatching()) {
                        DataRow newRow = targetRow;
                        RowKey key = newRow.getKey();
                        // The hit bookkeeping is the same as in the table-based execute: the first
                        // hit keeps the key, and later hits are either suffixed or dropped.
                        if (hitMap.containsKey(key)) {
                            if (m_allowDup) {
                                int i = hitMap.get(key) + 1;
                                hitMap.put(key, i);
                                key = new RowKey(newRow.getKey().getString() + "_" + i);
                                newRow = new DefaultRow(key, newRow);
                            } else {
                                continue;
                            }
                        } else {
                            hitMap.put(key, 0);
                        }

                        // Output
                        int[] iatom = null;
                        // The depiction also supplies the hit atom indexes when they are
                        // requested, which saves a second search further down.
                        if (m_colored || m_rotated || m_markushReduction) {
                            DataCell cell = null;
                            try {
                                final Molecule mol = MoleculeFactory.create(targetCell, 2);
                                final HitDisplayTool hdt = new HitDisplayTool(options,
                                        searchOptions, query, null);
                                final Molecule result = hdt.getHit(mol);
                                if (m_addHitAtomIndexes) {
                                    final ArrayList<int[]> hitIndexes = hdt.getHitIndexes();
                                    if (hitIndexes != null) {
                                        iatom = hitIndexes.get(0);
                                    }
                                }
                                cell = MrvCellFactory.createAdapterCell(result);
                            } catch (final SearchException e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                cell = DataType.getMissingCell();
                            } catch (final SupergraphException e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                cell = DataType.getMissingCell();
                            } catch (final LicenseException e) {
                                throw e;
                            } catch (final Exception e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                cell = DataType.getMissingCell();
                            }
                            // The structure cell is replaced before any column is appended, so
                            // targetIndex still points at the target structure column.
                            newRow = new ReplacedColumnsDataRow(newRow, cell, targetIndex);
                        }
                        if (m_addMatchCount) {
                            final DataRow addRow = new DefaultRow(key, new DataCell[] {
                                new IntCell(molsearch.getMatchCount())
                            });
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        if (m_addHitAtomIndexes) {
                            final Set<IntCell> sets = new LinkedHashSet<IntCell>();
                            if (iatom == null) {
                                // Without a depiction, the indexes come from the first match that
                                // molsearch finds for the current query and target.
                                iatom = molsearch.findFirst();
                            }
                            for (int i = 0; i < iatom.length; i++) {
                                sets.add(new IntCell(iatom[i] + 1));
                            }
                            final DataRow addRow = new DefaultRow(key, new DataCell[] {
                                CollectionCellFactory.createSetCell(sets)
                            });
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        if (m_addQuery) {
                            final DataRow addRow = new DefaultRow(key, queryRow);
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        // Pushed in the same column order that createOutSpec declares.
                        outData1.push(newRow);
                    }
                } catch (final SearchException e) {
                    LOGGER.warn("Row " + queryRow.getKey().getString() + ", Row "
                            + targetRow.getKey().getString() + " : " + e.getMessage(), e);
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + queryRow.getKey().getString() + ", Row "
                            + targetRow.getKey().getString() + " : " + e.getMessage(), e);
                }
                exec.checkCanceled();
            }
        }
        // The hit output is closed before the unmatched rows are read, so downstream consumers of
        // port 0 can finish first.
        outData1.close();

        // No Hit
        RowFilter hitFilter = new RowIDsRowFilter(hitMap.keySet());
        RowFilter noHitFilter = new NegRowFilter((RowFilter) hitFilter.clone());
        RowFilterIterator it;
        try {
            it = new RowFilterIterator(dataTable2, noHitFilter, exec);
            while (it.hasNext()) {
                DataRow row = it.next();
                outData2.push(row);
            }
        } catch (final RowFilterIterator.RuntimeCanceledExecutionException e) {
            // The iterator wraps cancellation in a runtime exception; its cause is rethrown so the
            // run ends as cancelled rather than as a generic error.
            throw (Exception) e.getCause();
        } finally {
            // Closed in finally so port 1 is closed even when iteration fails or is cancelled.
            outData2.close();
        }
    }

    /**
     * Table-based run. It writes hits and non-hits into two buffered containers, reports progress
     * per query and target pair, and builds the three key maps that back hilite translation.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        final BufferedDataTable dataTable1 = inData[0];
        final DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        final BufferedDataTable dataTable2 = inData[1];
        final DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // Input table
        final int queryIndex = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_queryColumn
                .getStringValue());
        final int targetIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2,
                m_targetColumn.getStringValue());

        // Output table
        final DataTableSpec outSpec1 = createOutSpec(inSpec1, inSpec2);
        // The no-hit table keeps the target spec unchanged, because its rows are copied as they
        // are.
        final DataTableSpec outSpec2 = inSpec2;
        final BufferedDataContainer container1 = exec.createDataContainer(outSpec1);
        final BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

        // MolSearch
        final StandardizedMolSearch molsearch = new StandardizedMolSearch();
        // An unknown m_searchType string gives a null code here. The stored string must therefore
        // be one of the SEARCH_TYPES keys.
        final MolSearchOptions searchOptions = new MolSearchOptions(SEARCH_TYPES.get(m_searchType));
        // Query order is kept and Markush structures are enabled on every run; no setting controls
        // these two options.
        searchOptions.setKeepQueryOrder(true);
        searchOptions.setMarkushEnabled(true);
        if (m_chemTerms != null && m_chemTerms.length() > 0) {
            searchOptions.setChemTermsFilter(m_chemTerms);
        }
        // With the "Duplicate" code, the p-prefixed settings choose the stereo and tautomer modes.
        // For example, searchType "Duplicate" and pStereochem "Exact" give STEREOCHEM_OPTIONS
        // value 2, whatever m_stereochem holds.
        if (searchOptions.getSearchType() == 5) {
            searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_pStereochem));
            searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_pTautomer));
        } else {
            searchOptions.setStereoSearchType(STEREOCHEM_OPTIONS.get(m_stereochem));
            searchOptions.setTautomerSearch(TAUTOMER_OPTIONS.get(m_tautomer));
        }
        searchOptions.setDoubleBondStereoMatchingMode(DBSC_OPTIONS.get(m_dbsc));
        searchOptions.setChargeMatching(CHARGE_OPTIONS.get(m_charge));
        searchOptions.setIsotopeMatching(ISOTOPE_OPTIONS.get(m_isotope));
        searchOptions.setRadicalMatching(RADICAL_OPTIONS.get(m_radical));
        searchOptions.setValenceMatching(VALENCE_OPTIONS.get(m_valence));
        searchOptions.setExactQueryAtomMatching(m_exactQueryAtomMatch);
        searchOptions.setVagueBondLevel(VAGUEBOND_OPTIONS.get(m_vagueBond));
        searchOptions.setHomologyNarrowTranslation(HOMOLOGY_NARROW_TRANS.get(m_homologyNarrowTrans));
        searchOptions.setHomologyBroadTranslation(HOMOLOGY_BROAD_TRANS.get(m_homologyBroadTrans));
        searchOptions.setUndefinedRAtom(UNDEF_R_MATCHING.get(m_undefinedRAtom));
        searchOptions.setBridgingRAllowed(m_sameRAtomSameGroup);
        searchOptions.setRLigandEqualityCheck(m_sameRGroupSameStructure);
        molsearch.setSearchOptions(searchOptions);

        // Display options
        final HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        // The display options matter only when a depiction is built, that is, when one of the
        // colored, rotated or Markush reduction flags is set.
        options.setSimilarityScoreDisplay(1);
        options.setColoringEnabled(m_colored);
        if (m_rotated) {
            options.setAlignmentMode(1);
        }
        if (m_markushReduction) {
            options.setMarkushDisplayMode(1);
        }

        // Loop
        final Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
        // Target key mapped to every output key made from that target, including suffixed
        // duplicates.
        final Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
        // Each no-hit target key mapped to itself, because output 1 keeps the input keys.
        final Map<RowKey, Set<RowKey>> transMap2 = new LinkedHashMap<RowKey, Set<RowKey>>();
        // Original target key mapped to a duplicate counter. For example, with m_allowDup, row
        // "T3" hit by three queries is output as "T3", "T3_1" and "T3_2".
        final Map<RowKey, Integer> hitMap = new LinkedHashMap<RowKey, Integer>();

        // Count of query rows finished; together with counter2 it gives the fraction of query and
        // target pairs processed.
        int counter1 = 0;
        for (final DataRow queryRow : dataTable1) {
            final DataCell queryCell = queryRow.getCell(queryIndex);
            if (queryCell.isMissing()) {
                // Skip the row
                counter1++;
                continue;
            }

            // Set source
            final Molecule query;
            try {
                // The mode value 0 here differs from the 2 used later when rebuilding a structure
                // for display; both are passed to MoleculeFactory as they stand.
                query = MoleculeFactory.create(queryCell, 0);
            } catch (final MolFormatException e) {
                LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
                counter1++;
                continue;
            } catch (final LicenseException e) {
                throw e;
            } catch (final Exception e) {
                LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
                counter1++;
                continue;
            }
            molsearch.setQuery(query);

            // Restarted for each query row; it counts the target rows visited for this query.
            int counter2 = 0;
            for (final DataRow targetRow : dataTable2) {
                final DataCell targetCell = targetRow.getCell(targetIndex);
                if (targetCell.isMissing()) {
                    // Skip the row
                    exec.setProgress((counter1 + (double) counter2++ / dataTable2.getRowCount())
                            / dataTable1.getRowCount());
                    exec.checkCanceled();
                    continue;
                }

                // Set target
                final Molecule target;
                try {
                    target = MoleculeFactory.create(targetCell, 0);
                } catch (final MolFormatException e) {
                    LOGGER.warn("Row " + targetRow.getKey().getString() + " : " + e.getMessage(),
                            e);
                    // Unparsable targets advance the counter but skip the progress update and the
                    // cancel check.
                    counter2++;
                    continue;
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + targetRow.getKey().getString() + " : " + e.getMessage(),
                            e);
                    counter2++;
                    continue;
                }
                molsearch.setTarget(target);

                // Search
                try {
                    // Matching uses the query set on molsearch for this outer row and the target
                    // set just above.
                    if (molsearch.isMatching()) {
                        DataRow newRow = targetRow;
                        RowKey key = newRow.getKey();
                        // A target already hit by an earlier query has its counter raised; the
                        // count is kept only while m_allowDup is true.
                        if (hitMap.containsKey(key)) {
                            if (m_allowDup) {
                                int i = hitMap.get(key) + 1;
                                hitMap.put(key, i);
                                // The suffix keeps output keys unique. DefaultRow copies the cells
                                // of the row under the new key.
                                key = new RowKey(newRow.getKey().getString() + "_" + i);
                                newRow = new DefaultRow(key, newRow);
                            } else {
                                // The continue jumps past the progress update at the end of the
                                // loop body, so the counter is advanced here instead.
                                counter2++;
                                continue;
                            }
                        } else {
                            hitMap.put(key, 0);
                        }

                        // Output
                        int[] iatom = null;
                        // The depiction is built from a fresh molecule made from the same cell,
                        // rather than from the target already given to molsearch.
                        if (m_colored || m_rotated || m_markushReduction) {
                            DataCell cell = null;
                            try {
                                final Molecule mol = MoleculeFactory.create(targetCell, 2);
                                final HitDisplayTool hdt = new HitDisplayTool(options,
                                        searchOptions, query, null);
                                // Builds the hit molecule under the display options. Coloring,
                                // alignment and Markush display follow the three flags.
                                final Molecule result = hdt.getHit(mol);
                                if (m_addHitAtomIndexes) {
                                    final ArrayList<int[]> hitIndexes = hdt.getHitIndexes();
                                    if (hitIndexes != null) {
                                        // Only the first hit's atom indexes are kept, matching
                                        // what findFirst gives when no depiction is built.
                                        iatom = hitIndexes.get(0);
                                    }
                                }
                                cell = MrvCellFactory.createAdapterCell(result);
                            } catch (final SearchException e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                // A depiction failure leaves a missing cell in the structure
                                // column, but the row is still emitted as a hit.
                                cell = DataType.getMissingCell();
                            } catch (final SupergraphException e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                cell = DataType.getMissingCell();
                            } catch (final LicenseException e) {
                                throw e;
                            } catch (final Exception e) {
                                LOGGER.warn("Row " + newRow.getKey().getString() + " : "
                                        + e.getMessage(), e);
                                cell = DataType.getMissingCell();
                            }
                            newRow = new ReplacedColumnsDataRow(newRow, cell, targetIndex);
                        }
                        // The added cells are wrapped in a row under the same key as newRow, so
                        // the joined parts carry matching keys.
                        if (m_addMatchCount) {
                            final DataRow addRow = new DefaultRow(key, new DataCell[] {
                                new IntCell(molsearch.getMatchCount())
                            });
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        // Each index is written into an insertion-ordered set. Because it is a
                        // set, repeated indexes collapse.
                        if (m_addHitAtomIndexes) {
                            final Set<IntCell> sets = new LinkedHashSet<IntCell>();
                            if (iatom == null) {
                                iatom = molsearch.findFirst();
                            }
                            for (int i = 0; i < iatom.length; i++) {
                                // Shifted by one: hit atoms [0, 3, 4] become the set {1, 4, 5}.
                                sets.add(new IntCell(iatom[i] + 1));
                            }
                            final DataRow addRow = new DefaultRow(key, new DataCell[] {
                                CollectionCellFactory.createSetCell(sets)
                            });
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        // The query row's cells are rekeyed to the output key; createOutSpec gave
                        // them unique names after the target and added columns.
                        if (m_addQuery) {
                            final DataRow addRow = new DefaultRow(key, queryRow);
                            newRow = new JoinedRow(newRow, addRow);
                        }
                        container1.addRowToTable(newRow);

                        // Links the query key to the new output key, so hiliting a query row
                        // lights all of its hits.
                        if (transMap0.containsKey(queryRow.getKey()) == true) {
                            transMap0.get(queryRow.getKey()).add(newRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(newRow.getKey());
                            transMap0.put(queryRow.getKey(), set);
                        }
                        // Recorded under the original target key, so a suffixed duplicate output
                        // row is still reached from its target row.
                        if (transMap1.containsKey(targetRow.getKey()) == true) {
                            transMap1.get(targetRow.getKey()).add(newRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(newRow.getKey());
                            transMap1.put(targetRow.getKey(), set);
                        }
                    }
                } catch (final SearchException e) {
                    // A search error for a single pair is logged with both row keys, and the scan
                    // goes on to the next target.
                    LOGGER.warn("Row " + queryRow.getKey().getString() + ", Row "
                            + targetRow.getKey().getString() + " : " + e.getMessage(), e);
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + queryRow.getKey().getString() + ", Row "
                            + targetRow.getKey().getString() + " : " + e.getMessage(), e);
                }
                // Reached after every visited pair, including pairs that failed in the search, and
                // it also checks for cancellation.
                exec.setProgress((counter1 + (double) counter2++ / dataTable2.getRowCount())
                        / dataTable1.getRowCount());
                exec.checkCanceled();
            }
            // Advanced after the inner loop, so the next query starts its progress from counter1 /
            // queryRows.
            counter1++;
        }
        // The hit container is closed before the second pass, and getTable is read from it only at
        // the end.
        container1.close();

        // No Hit
        RowFilter hitFilter = new RowIDsRowFilter(hitMap.keySet());
        RowFilter noHitFilter = new NegRowFilter((RowFilter) hitFilter.clone());
        RowFilterIterator it;
        try {
            // The iterator is given exec, so it can report cancellation while it filters.
            it = new RowFilterIterator(dataTable2, noHitFilter, exec);
            while (it.hasNext()) {
                DataRow row = it.next();
                container2.addRowToTable(row);

                // Each row passes the filter once, so every key maps to a set holding only itself.
                if (transMap2.containsKey(row.getKey()) == true) {
                    transMap2.get(row.getKey()).add(row.getKey());
                } else {
                    final Set<RowKey> set = new LinkedHashSet<RowKey>();
                    set.add(row.getKey());
                    transMap2.put(row.getKey(), set);
                }
            }
        } catch (final RowFilterIterator.RuntimeCanceledExecutionException e) {
            // The original cancellation exception is recovered from the runtime wrapper and
            // rethrown.
            throw (Exception) e.getCause();
        } finally {
            container2.close();
        }

        // The mappers are set only after both tables are complete, replacing any mapping from an
        // earlier run.
        m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
        m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
        m_hiLiteTrans2.setMapper(new DefaultHiLiteMapper(transMap2));

        // Port 0 gets the hits and port 1 gets the non-hits, matching the specs returned by
        // configure.
        return new BufferedDataTable[] {
            container1.getTable(), container2.getTable()
        };
    }

    /**
     * Clears the key mappers so that no hilite is translated through mappings from an earlier run;
     * handler wiring is left unchanged.
     */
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
    }

    /**
     * Returns the output specs without reading any data. It may also fill empty column settings by
     * guessing.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // LICENSE CHECK>>
        LicenseManager license = LicenseManager.getInstance();
        // The license is checked before column guessing and before any spec is built, on every
        // configure call.
        license.validate("JChem Base Category");
        // <<LICENSE CHECK

        // Guessing
        if (m_queryColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_queryColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed query structure column name '"
                                + m_queryColumn.getStringValue() + "'.");
                    }
                    // Each structure column found overwrites the previous guess, so the last one
                    // wins, and a warning is set from the second one on. For example, columns
                    // A(structure), B(string) and C(structure) give "C" with a warning.
                    isAmbiguous = true;
                }
            }
        }
        if (m_targetColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_targetColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed target structure column name '"
                                + m_targetColumn.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // Validate column name
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_queryColumn.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_targetColumn.getStringValue());

        // Create output spec (not create table spec)
        final DataTableSpec outSpec1 = createOutSpec(inSpecs[0], inSpecs[1]);
        final DataTableSpec outSpec2 = inSpecs[1];

        return new DataTableSpec[] {
            outSpec1, outSpec2
        };
    }

    /**
     * Both inputs are non-streamable because the target table is scanned once per query row and
     * read again for the no-hit pass.
     */
    @Override
    public InputPortRole[] getInputPortRoles() {
        // Inputs are not streamable
        InputPortRole in1 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
        InputPortRole in2 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;

        return new InputPortRole[] {
            in1, in2
        };
    }

    /**
     * The outputs are non-distributed, so a single operator writes each whole output.
     */
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        OutputPortRole out1 = OutputPortRole.NONDISTRIBUTED;
        OutputPortRole out2 = OutputPortRole.NONDISTRIBUTED;

        return new OutputPortRole[] {
            out1, out2
        };
    }

    /**
     * Builds the hit table spec in the order execute joins the cells: target columns first
     * (structure possibly replaced), then match count, then hit atom indexes, then the query
     * columns. Changing the order here requires the same change in both execute methods.
     */
    private DataTableSpec createOutSpec(final DataTableSpec inSpec1, final DataTableSpec inSpec2)
            throws InvalidSettingsException {
        DataTableSpec outSpec = inSpec2;

        // A depiction replaces the target structure column in place, under the same name but with
        // the adapter cell type.
        if (m_colored || m_rotated || m_markushReduction) {
            final int index = StructureColumnUtil.findStructureColumnIndex(inSpec2,
                    m_targetColumn.getStringValue());
            final DataColumnSpec cspec = new DataColumnSpecCreator(m_targetColumn
                    .getStringValue(), MrvAdapterCell.RAW_TYPE).createSpec();
            outSpec = ReplacedColumnsTable.createTableSpec(inSpec2, cspec, index);
        }

        if (m_addMatchCount) {
            final List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
            // The name is made unique against the spec built so far, so an existing "Match count"
            // column forces a different name.
            appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(outSpec,
                    MATCH_COUNT), IntCell.TYPE).createSpec());
            final DataColumnSpec[] newColSpecs = appendSpecs
                    .toArray(new DataColumnSpec[appendSpecs.size()]);
            outSpec = AppendedColumnTable.getTableSpec(outSpec, newColSpecs);
        }

        if (m_addHitAtomIndexes) {
            final List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
            // The column type is a set collection of IntCell, matching the set cell built in
            // execute.
            appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(outSpec,
                    HIT_ATOM_INDEXES), SetCell.getCollectionType(IntCell.TYPE))
                    .createSpec());
            final DataColumnSpec[] newColSpecs = appendSpecs
                    .toArray(new DataColumnSpec[appendSpecs.size()]);
            outSpec = AppendedColumnTable.getTableSpec(outSpec, newColSpecs);
        }

        if (m_addQuery) {
            final List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
            // Each query column keeps its type, and its name is made unique against all columns
            // added before it. For example, a query column "ID" next to a target column "ID" gets
            // a different name.
            for (final DataColumnSpec cspec : inSpec1) {
                final String columnName = cspec.getName();
                final DataType columnType = cspec.getType();
                appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(
                        outSpec, columnName), columnType).createSpec());
            }
            final DataColumnSpec[] newColSpecs = appendSpecs
                    .toArray(new DataColumnSpec[appendSpecs.size()]);
            outSpec = AppendedColumnTable.getTableSpec(outSpec, newColSpecs);
        }

        return outSpec;
    }

    /**
     * Rewires the translators when the framework supplies or removes an input hilite handler.
     * Input 0 feeds only output 0. Input 1 feeds output 0 through m_hiLiteTrans1 and output 1
     * through m_hiLiteTrans2.
     */
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
        if (inIndex == IN_PORT_0) { // 1st in-port
            if (m_hiLiteTrans0 != null) {
                // The old translator is detached from its output handler and loses its mapper
                // before anything else happens.
                m_hiLiteTrans0.removeAllToHiliteHandlers();
                m_hiLiteTrans0.setMapper(null);
                // With no new input handler, the old translator is reattached to the output
                // handler.
                if (hiLiteHdl == null) {
                    m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
                }
            }
            if (hiLiteHdl != null) {
                // A new translator starts without a mapper; execute or loadInternals supplies one.
                m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
            }
        }
        // Input 1 has two translators because target rows reach both outputs: hits through
        // transMap1 and non-hits through transMap2.
        if (inIndex == IN_PORT_1) { // 2nd in-port
            if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                m_hiLiteTrans1.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
                }
            }
            if (m_hiLiteTrans2 != null) {
                m_hiLiteTrans2.removeAllToHiliteHandlers();
                m_hiLiteTrans2.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl1);
                }
            }
            // Both new translators listen to the same target handler but forward to different
            // output handlers.
            if (hiLiteHdl != null) {
                m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans2 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
    }

    /**
     * Returns the fixed handler for each of the two output ports.
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        if (outIndex == OUT_PORT_0) {
            return m_outHiLiteHdl0;
        } else if (outIndex == OUT_PORT_1) {
            return m_outHiLiteHdl1;
        }
        // Other port indexes are left to the base class.
        return super.getOutHiLiteHandler(outIndex);
    }

    /**
     * Wraps the private execute for streamed runs; its inputs are whole port objects because of
     * the non-streamable input roles.
     */
    @Override
    public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo,
            final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        return new StreamableOperator() {
            // No state is carried between runs, so null is returned.
            public StreamableOperatorInternals saveInternals() {
                // nothing to save
                return null;
            }

            public void runFinal(final PortInput[] inputs, final PortOutput[] outputs,
                    final ExecutionContext exec) throws Exception {
                // The casts rely on the non-streamable input roles and on the row outputs used for
                // both ports.
                final PortObjectInput in1 = (PortObjectInput) inputs[0];
                final PortObjectInput in2 = (PortObjectInput) inputs[1];
                final PortObjectInput[] in = {
                    in1, in2
                };
                final RowOutput out1 = (RowOutput) outputs[0];
                final RowOutput out2 = (RowOutput) outputs[1];
                execute(in, out1, out2, exec);
            }
        };
    }

    /**
     * Writes every option under a fixed key. loadValidatedSettingsFrom and validateSettings must
     * read the same keys.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        settings.addString("searchType", m_searchType);
        settings.addBoolean("colored", m_colored);
        settings.addBoolean("rotated", m_rotated);
        settings.addBoolean("markushReduction", m_markushReduction);
        settings.addString("stereochem", m_stereochem);
        settings.addString("pStereochem", m_pStereochem);
        settings.addString("dbsc", m_dbsc);
        settings.addString("charge", m_charge);
        settings.addString("isotope", m_isotope);
        settings.addString("radical", m_radical);
        settings.addString("valence", m_valence);
        settings.addBoolean("exactQueryAtomMatch", m_exactQueryAtomMatch);
        settings.addString("vagueBond", m_vagueBond);
        settings.addBoolean("homologyNarrowTrans", m_homologyNarrowTrans);
        settings.addBoolean("homologyBroadTrans", m_homologyBroadTrans);
        settings.addString("tautomer", m_tautomer);
        settings.addString("pTautomer", m_pTautomer);
        settings.addString("undefinedRAtom", m_undefinedRAtom);
        settings.addBoolean("sameRAtomSameGroup", m_sameRAtomSameGroup);
        settings.addBoolean("sameRGroupSameStructure", m_sameRGroupSameStructure);
        // The field may still be null at this point, because its default is null.
        settings.addString("chemTerms", m_chemTerms);
        settings.addBoolean("addMatchCount", m_addMatchCount);
        settings.addBoolean("addHitAtomIndexes", m_addHitAtomIndexes);
        settings.addBoolean("allowDup", m_allowDup);
        settings.addBoolean("addQuery", m_addQuery);
    }

    /**
     * Reads back the keys that saveSettingsTo wrote. Keys read with a default may be missing; the
     * others must be present.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        m_queryColumn.loadSettingsFrom(settings);
        m_targetColumn.loadSettingsFrom(settings);
        m_searchType = settings.getString("searchType");
        m_colored = settings.getBoolean("colored");
        m_rotated = settings.getBoolean("rotated");
        m_markushReduction = settings.getBoolean("markushReduction");
        m_stereochem = settings.getString("stereochem");
        m_pStereochem = settings.getString("pStereochem");
        m_dbsc = settings.getString("dbsc");
        m_charge = settings.getString("charge");
        m_isotope = settings.getString("isotope");
        m_radical = settings.getString("radical");
        m_valence = settings.getString("valence");
        // Defaults here fill in keys absent from older stored settings, and they equal the field
        // initial values.
        m_exactQueryAtomMatch = settings.getBoolean("exactQueryAtomMatch", false);
        m_vagueBond = settings.getString("vagueBond");
        m_homologyNarrowTrans = settings.getBoolean("homologyNarrowTrans", false);
        m_homologyBroadTrans = settings.getBoolean("homologyBroadTrans", false);
        m_tautomer = settings.getString("tautomer");
        m_pTautomer = settings.getString("pTautomer");
        // Falls back to "group", which is also the field default and a UNDEF_R_MATCHING key.
        m_undefinedRAtom = settings.getString("undefinedRAtom", "group");
        m_sameRAtomSameGroup = settings.getBoolean("sameRAtomSameGroup", false);
        m_sameRGroupSameStructure = settings.getBoolean("sameRGroupSameStructure", true);
        m_chemTerms = settings.getString("chemTerms");
        m_addMatchCount = settings.getBoolean("addMatchCount", false);
        m_addHitAtomIndexes = settings.getBoolean("addHitAtomIndexes", false);
        m_allowDup = settings.getBoolean("allowDup");
        m_addQuery = settings.getBoolean("addQuery");
    }

    /**
     * Reads every key without keeping the values, so a required key that is missing fails here
     * before any field changes.
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_queryColumn.validateSettings(settings);
        m_targetColumn.validateSettings(settings);
        settings.getString("searchType");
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
        settings.getString("vagueBond");
        settings.getBoolean("homologyNarrowTrans", false);
        settings.getBoolean("homologyBroadTrans", false);
        settings.getString("tautomer");
        settings.getString("pTautomer");
        settings.getString("undefinedRAtom", "group");
        settings.getBoolean("sameRAtomSameGroup", false);
        settings.getBoolean("sameRGroupSameStructure", true);
        // A non-empty filter expression is parsed up front; an expression that does not parse is
        // reported as invalid settings.
        final String chemTerms = settings.getString("chemTerms");
        if (chemTerms != null && chemTerms.length() > 0) {
            try {
                MolSearch.checkFilter(chemTerms);
            } catch (final ParseException e) {
                // The parser's message becomes the settings error, so the reason reaches the user.
                throw new InvalidSettingsException(e.getMessage());
            }
        }
        settings.getBoolean("addMatchCount", false);
        settings.getBoolean("addHitAtomIndexes", false);
        settings.getBoolean("allowDup");
        settings.getBoolean("addQuery");
    }

    /**
     * File inside the node's internals directory that holds the three key mappers.
     */
    private static final String FILE_NAME = "molSearchHiLiteInternals.xml";

    private static final String CFGKEY_HILITE = "molSearchHiLite";

    /**
     * The suffixes give "molSearchHiLite0", "molSearchHiLite1" and "molSearchHiLite2", one
     * sub-config for each translator.
     */
    private static final String CFGKEY_HILITE_0 = CFGKEY_HILITE + 0;

    private static final String CFGKEY_HILITE_1 = CFGKEY_HILITE + 1;

    private static final String CFGKEY_HILITE_2 = CFGKEY_HILITE + 2;

    /**
     * Restores the three key mappers that saveInternals wrote, so hiliting works after a saved
     * workflow is reopened without running execute again.
     */
    protected void loadInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        final File file = new File(internDir, FILE_NAME);
        final FileInputStream fis = new FileInputStream(file);
        // The whole XML file is parsed before any mapper is read, and each mapper comes from its
        // own sub-config key.
        final Config config = (Config) NodeSettings.loadFromXML(fis);
        try {
            final Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
            m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
            final Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
            m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
            final Config hiLiteConfig2 = config.getConfig(CFGKEY_HILITE_2);
            m_hiLiteTrans2.setMapper(DefaultHiLiteMapper.load(hiLiteConfig2));
        } catch (final InvalidSettingsException e) {
            // Settings errors are rethrown as IOException because that is what this method may
            // throw.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes the mapper of each translator into its own sub-config and saves them to one XML file.
     */
    protected void saveInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        final Config config = new NodeSettings(CFGKEY_HILITE);
        // Each sub-config is added even when its mapper is null, for example after reset, so it is
        // written empty.
        final Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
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
        // Written to the same file name that loadInternals reads.
        final File file = new File(internDir, FILE_NAME);
        final FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }

}
