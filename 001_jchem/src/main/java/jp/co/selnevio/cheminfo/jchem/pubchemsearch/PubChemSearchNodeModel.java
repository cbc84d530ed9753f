/*
 * Implements a KNIME node that turns each structure in the input table's query column into a
 * SMILES string and submits the whole batch through a PowerUserGatewayConnection. It then polls
 * until the query finishes, polls again for a download, and reads the returned records into a
 * table of one structure column plus the chosen PubChem SD-tag columns. configure picks or checks
 * the query column and builds the output spec with createOutSpec, which execute reuses so both
 * produce the same columns. The static maps translate the display strings kept in the settings
 * fields into the values passed to the connection. The saveSettingsTo, validateSettings and
 * loadValidatedSettingsFrom methods must use the same keys.
 */
package jp.co.selnevio.cheminfo.jchem.pubchemsearch;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.formats.MolInputStream;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model for the node that searches PubChem.
 */
final class PubChemSearchNodeModel extends NodeModel {

    /** The node logger for this class. */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(PubChemSearchNodeModel.class);

    /** Input port. */
    static final int IN_PORT = 0;

    /**
     * Creates the settings model for the query column under the key "query_structure_column". The
     * empty default is what makes configure try to guess a structure column.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("query_structure_column", "");
    }

    /**
     * Search type display strings, also stored as-is in m_searchType and handed unmapped to the
     * connection constructor.
     */
    static final List<String> SEARCH_TYPES = new ArrayList<String>();

    /**
     * Maps each identity option label to a two-element string array that execute passes unchanged
     * to setIdentityOptions.
     */
    static final Map<String, String[]> IDENTITY_SEARCH_OPTIONS;

    /**
     * Maps threshold labels such as "95%" to the bare number string given to
     * setSimilarityThreshold.
     */
    static final Map<String, String> SIMILARITY_THRESHOLD;

    /**
     * Maps stereo labels to two-element arrays; "Ignore" maps to null, so null reaches
     * setMatchStereoOptions.
     */
    static final Map<String, String[]> STEREO_SEARCH_OPTIONS;

    /**
     * Maps time limit labels to values; "unlimited" maps to null, and labels with thousands
     * separators map to plain digits, e.g. "3,600" to "3600".
     */
    static final Map<String, String> TIME_LIMIT;

    /**
     * Maps result limit labels with thousands separators to plain digit strings, e.g. "2,000,000"
     * to "2000000".
     */
    static final Map<String, String> RESULT_LIMIT;

    /**
     * Property columns that can be produced, keyed by SD tag name with the cell type each value is
     * parsed into. The iteration order matters because m_fieldIndices selects entries by position.
     */
    static final Map<String, DataType> PUBCHEM_SDTAGS;

    static {
        SEARCH_TYPES.add("Identical Structures");
        SEARCH_TYPES.add("Similar Structures");
        SEARCH_TYPES.add("Substructure");
        SEARCH_TYPES.add("Superstructure");

        // LinkedHashMap keeps insertion order, so any list of these keys stays in the order
        // written here.
        IDENTITY_SEARCH_OPTIONS = new LinkedHashMap<String, String[]>();
        IDENTITY_SEARCH_OPTIONS.put("any tautomer", new String[] {
                "any-tautomer", "2" });
        IDENTITY_SEARCH_OPTIONS.put("same connectivity", new String[] {
                "same-connectivity", "1" });
        IDENTITY_SEARCH_OPTIONS.put("same stereoisomer", new String[] {
                "same-stereo", "3" });
        IDENTITY_SEARCH_OPTIONS.put("same isotopical labels", new String[] {
                "same-isotope", "4" });
        IDENTITY_SEARCH_OPTIONS.put("same stereochemistry and isotopes",
                new String[] { "same-stereo-isotope", "5" });
        IDENTITY_SEARCH_OPTIONS.put("non-conflicting stereochemistry",
                new String[] { "same-nonconflict-stereo", "6" });
        IDENTITY_SEARCH_OPTIONS.put(
                "same isotopes and non-conflicting stereoisomer", new String[] {
                        "same-isotope-nonconflict-stereo", "7" });

        SIMILARITY_THRESHOLD = new LinkedHashMap<String, String>();
        SIMILARITY_THRESHOLD.put("99%", "99");
        SIMILARITY_THRESHOLD.put("98%", "98");
        SIMILARITY_THRESHOLD.put("97%", "97");
        SIMILARITY_THRESHOLD.put("96%", "96");
        SIMILARITY_THRESHOLD.put("95%", "95");
        SIMILARITY_THRESHOLD.put("93%", "93");
        SIMILARITY_THRESHOLD.put("90%", "90");
        SIMILARITY_THRESHOLD.put("85%", "85");
        SIMILARITY_THRESHOLD.put("80%", "80");
        SIMILARITY_THRESHOLD.put("70%", "70");
        SIMILARITY_THRESHOLD.put("60%", "60");

        // A label missing from any of these maps would also yield null from get, which cannot be
        // told apart from the deliberate null for "Ignore".
        STEREO_SEARCH_OPTIONS = new LinkedHashMap<String, String[]>();
        STEREO_SEARCH_OPTIONS.put("Ignore", null);
        STEREO_SEARCH_OPTIONS.put("Exact", new String[] { "exact", "1" });
        STEREO_SEARCH_OPTIONS
                .put("Relative", new String[] { "relative", "2" });
        STEREO_SEARCH_OPTIONS.put("Nonconflicting", new String[] {
                "non-conflicting", "3" });

        // The null for "unlimited" is passed straight to the connection constructor in execute.
        TIME_LIMIT = new LinkedHashMap<String, String>();
        TIME_LIMIT.put("unlimited", null);
        TIME_LIMIT.put("30", "30");
        TIME_LIMIT.put("60", "60");
        TIME_LIMIT.put("90", "90");
        TIME_LIMIT.put("300", "300");
        TIME_LIMIT.put("600", "600");
        TIME_LIMIT.put("3,600", "3600");

        // Every label here has a non-null value, so a stored label found in this map always yields
        // a digit string.
        RESULT_LIMIT = new LinkedHashMap<String, String>();
        RESULT_LIMIT.put("10", "10");
        RESULT_LIMIT.put("50", "50");
        RESULT_LIMIT.put("100", "100");
        RESULT_LIMIT.put("500", "500");
        RESULT_LIMIT.put("1,000", "1000");
        RESULT_LIMIT.put("10,000", "10000");
        RESULT_LIMIT.put("100,000", "100000");
        RESULT_LIMIT.put("1,000,000", "1000000");
        RESULT_LIMIT.put("2,000,000", "2000000");

        // Inserting or reordering entries shifts the positions referenced by saved m_fieldIndices,
        // so older settings would select different columns.
        PUBCHEM_SDTAGS = new LinkedHashMap<String, DataType>();
        PUBCHEM_SDTAGS.put("PUBCHEM_COMPOUND_CID", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_COMPOUND_ID_TYPE", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_COORDINATE_TYPE", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_MOLECULAR_FORMULA", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_MOLECULAR_WEIGHT", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_MONOISOTOPIC_WEIGHT", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_EXACT_MASS", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_NONSTANDARDBOND", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_BONDANNOTATIONS", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_COMPOUND_CANONICALIZED", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_TOTAL_CHARGE", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_COMPONENT_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_HEAVY_ATOM_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_ISOTOPIC_ATOM_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_ATOM_DEF_STEREO_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_ATOM_UDEF_STEREO_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_BOND_DEF_STEREO_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_BOND_UDEF_STEREO_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_TAUTO_COUNT", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_HBOND_ACCEPTOR", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_HBOND_DONOR", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_ROTATABLE_BOND", IntCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_COMPLEXITY", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_SUBSKEYS", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_CACTVS_TPSA", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_XLOGP3", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_XLOGP3_AA", DoubleCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_INCHI", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_INCHIKEY", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_OPENEYE_CAN_SMILES", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_OPENEYE_ISO_SMILES", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_NAME", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_OPENEYE_NAME", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_CAS_NAME", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_TRADITIONAL_NAME", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_IUPAC_SYSTEMATIC_NAME", StringCell.TYPE);
        PUBCHEM_SDTAGS.put("PUBCHEM_OPENEYE_TAUTO_COUNT", IntCell.TYPE);
    }

    /** Model for query structures. */
    private final SettingsModelString m_column = createStructureColumnModel();

    /** search type. */
    private String m_searchType = "Identical Structures";

    /** identity search options. */
    private String m_identityOptions = "same connectivity";

    /** similar structure threshold. */
    private String m_similarityThreshold = "95%";

    /** stereo search options. */
    private String m_stereoOptions = "Ignore";

    /** match isotopes. */
    private boolean m_isotopes = false;

    /** match charges. */
    private boolean m_charges = false;

    /** match tautomers. */
    private boolean m_tautomers = false;

    /** match rings. */
    private boolean m_rings = false;

    /** match bonds. */
    private boolean m_bonds = true;

    /** match chains. */
    private boolean m_chains = true;

    /** match hydrogen. */
    private boolean m_hydrogen = false;

    /** time limit. */
    private String m_timeLimit = "unlimited";

    /** result limit. */
    private String m_resultLimit = "2,000,000";

    /** field indices. */
    private int[] m_fieldIndices = null;

    /** change structure output. */
    private boolean m_changeStructureOutput = false;

    /** output structure name. */
    private String m_structureName = "Molecule";

    /** output structure type. */
    private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

    /**
     * Constructor for the node model.
     */
    PubChemSearchNodeModel() {
        // One input port holding the query structures and one output port holding the hits.
        super(1, 1);
    }

    /** {@inheritDoc} */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // Only the first port exists, so index 0 is the same as IN_PORT.
        BufferedDataTable dataTable = inData[0];
        DataTableSpec inSpec = dataTable.getDataTableSpec();

        // find structure column
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_column.getStringValue());

        // search
        PowerUserGatewayConnection conn = null;
        // Declared outside the try so the finally block can close the importer whether a download
        // was reached or not.
        MolImporter importer = null;
        try {
            DataTableSpec outSpec = createOutSpec();
            BufferedDataContainer container = exec.createDataContainer(outSpec);

            // Missing cells and structures that fail conversion are skipped, so this list can be
            // shorter than the input or empty, and its order no longer matches the row order.
            List<String> mols = new ArrayList<String>();
            for (DataRow row : dataTable) {
                DataCell cell = row.getCell(index);

                // Missing cells produce no query and no warning.
                if (cell.isMissing()) {
                    continue;
                }

                // A MolFormatException here is logged with the row key and the row is dropped
                // instead of failing the whole run.
                try {
                    Molecule query = MoleculeFactory.create(cell, 0);
                    mols.add(MolExporter.exportToFormat(query, "smiles"));
                } catch (MolFormatException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : "
                            + e.getMessage(), e);
                }
            }

            // submit queries to PubChem
            conn = new PowerUserGatewayConnection(mols, m_searchType,
                    TIME_LIMIT.get(m_timeLimit), RESULT_LIMIT.get(m_resultLimit));

            // Each setting is looked up by its stored display label; option maps give arrays or
            // null, and the threshold map gives a number string.
            conn.setIdentityOptions(IDENTITY_SEARCH_OPTIONS
                    .get(m_identityOptions));
            conn.setSimilarityThreshold(SIMILARITY_THRESHOLD.get(m_similarityThreshold));
            conn.setMatchStereoOptions(STEREO_SEARCH_OPTIONS.get(m_stereoOptions));
            // Boolean flags are sent as the strings "true" or "false".
            conn.setMatchIsotopes(String.valueOf(m_isotopes));
            conn.setMatchCharges(String.valueOf(m_charges));
            conn.setMatchTautomers(String.valueOf(m_tautomers));
            conn.setMatchRings(String.valueOf(m_rings));
            conn.setMatchBonds(String.valueOf(m_bonds));
            conn.setMatchChains(String.valueOf(m_chains));
            conn.setMatchHydrogen(String.valueOf(m_hydrogen));

            exec.setProgress("Searching structures...");
            // Submits before polling; getRequestId, used in the progress text and the finally
            // block, is read only after this point.
            conn.submitQueryRequest();

            // Poll loop: each pass updates the progress text with the request ID and any message,
            // checks for cancellation, then calls refresh. Cancelling throws out of execute, and
            // the finally block still sends a cancel request.
            while (!conn.getQueryStatus()) {
                exec.setProgress("Your request ID is " + conn.getRequestId()
                        + (conn.getMessage() == null ? "" : " : "
                                + conn.getMessage()));

                exec.checkCanceled();

                conn.refresh();
            }

            // The error message from the connection becomes a RuntimeException, so the node fails
            // rather than producing an empty table.
            if (conn.isError()) {
                throw new RuntimeException(conn.getErrorMessage());
            }

            // With no hits, no download is requested and the output table has the full spec but no
            // rows.
            if (conn.isNotHit()) {
                exec.setProgress("No structures found");
            } else {
                // return values
                conn.submitDownloadRequest();

                // Same polling pattern as the query, now waiting for the download to be ready
                // before its URL is read.
                while (!conn.getDownloadStatus()) {
                    exec.setProgress("Your request ID is "
                            + conn.getRequestId()
                            + (conn.getMessage() == null ? "" : " : "
                                    + conn.getMessage()));

                    exec.checkCanceled();

                    conn.refresh();
                }

                // The download URL is opened once for counting and may be opened a second time for
                // reading if the stream cannot be rewound.
                URL url = new URL(conn.getDownloadURL());

                importer = new MolImporter(new MolInputStream(
                        new BufferedInputStream(url.openStream())));

                // First pass only counts records, so the second pass can report progress as a
                // fraction.
                int recordCount = 0;
                while (true) {
                    try {
                        // skipRecord returns false at end of input, which ends the loop. A record
                        // that throws MolFormatException is logged and not counted, so recordCount
                        // can be lower than the number of records the second pass reads.
                        if (!importer.skipRecord()) {
                            break;
                        }
                        recordCount++;

                        exec.setProgress("Reading structures...");

                        exec.checkCanceled();
                    } catch (MolFormatException e) {
                        LOGGER.warn("Record " + importer.getRecordCount()
                                + " : " + e.getMessage(), e);
                    }
                }

                // read values
                if (importer.isRewindable()) {
                    // Rewinding to record 0 avoids downloading again; otherwise the stream is
                    // closed and the same URL is reopened from the start.
                    importer.seekRecord(0, null);
                } else {
                    importer.close();
                    importer = new MolImporter(new MolInputStream(
                            new BufferedInputStream(url.openStream())));
                }

                // counter is both the next row key and the number of rows written so far; it is
                // incremented only inside the progress call below.
                int counter = 0;
                Molecule mol = null;
                while (true) {
                    try {
                        mol = importer.read();
                        if (mol == null) {
                            break;
                        }

                        List<DataCell> cells = new ArrayList<DataCell>();

                        // Walks the output spec in column order so the cells list lines up with
                        // the field columns of createOutSpec.
                        for (DataColumnSpec cspec : outSpec) {

                            // The structure column is filled separately from the molecule, so it
                            // is skipped here.
                            if (StructureColumnUtil.isStructureType(cspec.getType())) {
                                continue;
                            }

                            // Column names are the SD tag names from PUBCHEM_SDTAGS, so the column
                            // name also serves as the property key on the molecule.
                            String propertyKey = cspec.getName();
                            String property = MPropHandler.convertToString(
                                    mol.properties(), propertyKey);
                            // A record without this tag gets a missing cell, which keeps the cell
                            // count equal to the field column count.
                            if (property == null) {
                                cells.add(DataType.getMissingCell());
                                continue;
                            }

                            try {
                                DataType type = cspec.getType();
                                // IntCell's type is also compatible with DoubleValue, so the int
                                // check must come first or integer columns would receive
                                // DoubleCells that do not match their spec.
                                if (type.isCompatible(IntValue.class)) {
                                    cells.add(new IntCell(Integer
                                            .parseInt(property)));
                                } else if (type
                                        .isCompatible(DoubleValue.class)) {
                                    cells.add(new DoubleCell(Double
                                            .parseDouble(property)));
                                } else {
                                    cells.add(new StringCell(property));
                                }
                            } catch (NumberFormatException e) {
                                LOGGER.warn("Record "
                                        + importer.getRecordCount() + " : "
                                        + e.getMessage(), e);

                                // A value that fails to parse is logged with the record number and
                                // becomes a missing cell instead of dropping the row.
                                cells.add(DataType.getMissingCell());
                            }

                        }

                        // Keys come from counter before it is incremented, e.g. "Row0", "Row1" and
                        // so on. A record skipped by MolFormatException does not advance counter,
                        // so keys stay consecutive.
                        RowKey rowId = RowKey.createRowKey(counter);
                        DataRow molRow = null;
                        try {
                            // The chosen structure type must match the one used for the column
                            // spec in createOutSpec, which follows the same flag.
                            if (m_changeStructureOutput) {
                                molRow = new DefaultRow(rowId,
                                        StructureCellFactory.create(mol, StructureDataType.getType(m_structureType)));
                            } else {
                                molRow = new DefaultRow(rowId,
                                        StructureCellFactory.create(mol, StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)));
                            }
                        } catch (IOException e) {
                            LOGGER.warn("Record " + importer.getRecordCount()
                                    + " : " + e.getMessage(), e);

                            // If the structure cell cannot be built, the row is still written with
                            // a missing structure so its property values are kept.
                            molRow = new DefaultRow(rowId,
                                    DataType.getMissingCell());
                        }
                        DataRow fldRow = new DefaultRow(rowId, cells);
                        // The structure part comes first, matching the output spec built from
                        // molTableSpec followed by fieldTableSpec.
                        DataRow allRow = new JoinedRow(molRow, fldRow);

                        container.addRowToTable(allRow);

                        // Progress is the fraction of rows done before this row, and the label
                        // uses the incremented count. For example, with recordCount 4 the first
                        // row reports 0.0 and "Processing row nr. 1".
                        exec.setProgress((double) counter / recordCount,
                                "Processing row nr. " + (++counter));
                        exec.checkCanceled();
                    } catch (MolFormatException e) {
                        LOGGER.warn("Record " + importer.getRecordCount() + " : "
                                + e.getMessage(), e);
                    }
                }
            }

            // The container is closed only on the success path; the no-hit branch also reaches
            // here with zero rows.
            container.close();
            return new BufferedDataTable[] { container.getTable() };
        } catch (MolFormatException e) {
            // Structure format and I/O failures outside the per-record handlers are rethrown as
            // InvalidSettingsException carrying only the message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Runs on success, failure and cancellation alike: any request that got an ID receives
            // a cancel request. conn is null if the failure happened before the connection was
            // created.
            if (conn != null && conn.getRequestId() != null) {
                conn.submitCancelRequest();
            }

            // Closes whichever importer is current, including the reopened one when the stream
            // could not be rewound.
            if (importer != null) {
                importer.close();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void reset() {
        // NOOP
    }

    /** {@inheritDoc} */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // License validation runs before any spec work, so an unlicensed node fails at configure
        // time.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("JChem Base Category");

        // check structure column
        if (m_column.getStringValue().length() == 0) {
            // When no column is set, every structure-typed column in turn overwrites the setting,
            // so the last one wins. isAmbiguous becomes true after the first match, so the warning
            // appears only from the second match on. For example, with structure columns A and B,
            // the setting ends as B and the warning names 'B'.
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[PubChemSearchNodeModel.IN_PORT]) {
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
        // Its return value is unused here, so only its side effects or exceptions on the chosen
        // column name matter.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT],
                m_column.getStringValue());

        // The output spec depends only on settings, not on the input spec, so it is known before
        // execution.
        DataTableSpec outSpec = createOutSpec();

        return new DataTableSpec[] { outSpec };
    }

    /**
     * Creates output spec.
     *
     * @return the output table spec
     * @throws InvalidSettingsException
     */
    private DataTableSpec createOutSpec() throws InvalidSettingsException {
        // A custom structure column name and type apply only when m_changeStructureOutput is true;
        // otherwise the column is "Molecule" with the default type.
        DataColumnSpec molColSpec = null;
        if (m_changeStructureOutput) {
            molColSpec = new DataColumnSpecCreator(m_structureName,
                    StructureDataType.getType(m_structureType)).createSpec();
        } else {
            molColSpec = new DataColumnSpecCreator("Molecule",
                    StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
        }
        DataTableSpec molTableSpec = new DataTableSpec(
                new DataColumnSpec[] { molColSpec });

        // index counts positions in PUBCHEM_SDTAGS so they can be compared with m_fieldIndices.
        List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
        int index = 0;
        for (Map.Entry<String, DataType> pair : PUBCHEM_SDTAGS.entrySet()) {
            String propertyKey = pair.getKey();
            DataType propertyType = pair.getValue();

            // Null m_fieldIndices yields no property columns. Arrays.binarySearch assumes the
            // array is sorted ascending. For example, {0, 4} selects PUBCHEM_COMPOUND_CID as an
            // int column and PUBCHEM_MOLECULAR_WEIGHT as a double column.
            if (m_fieldIndices != null
                    && Arrays.binarySearch(m_fieldIndices, index) >= 0) {
                fieldColSpecs.add(new DataColumnSpecCreator(propertyKey,
                        propertyType).createSpec());
            }
            index++;
        }

        DataTableSpec fieldTableSpec = new DataTableSpec(
                fieldColSpecs
                        .toArray(new DataColumnSpec[fieldColSpecs.size()]));
        // Concatenates the single structure column with the field columns; execute relies on this
        // order when joining rows.
        DataTableSpec outSpec = new DataTableSpec(molTableSpec, fieldTableSpec);

        return outSpec;
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in validateSettings and
        // loadValidatedSettingsFrom, otherwise saved workflows fail validation.
        m_column.saveSettingsTo(settings);
        settings.addString("searchType", m_searchType);
        settings.addString("identityOptions", m_identityOptions);
        settings.addString("similarityThreshold", m_similarityThreshold);
        settings.addString("stereoOptions", m_stereoOptions);
        settings.addBoolean("isotopes", m_isotopes);
        settings.addBoolean("charges", m_charges);
        settings.addBoolean("tautomers", m_tautomers);
        settings.addBoolean("rings", m_rings);
        settings.addBoolean("bonds", m_bonds);
        settings.addBoolean("chains", m_chains);
        settings.addBoolean("hydrogen", m_hydrogen);
        settings.addString("timeLimit", m_timeLimit);
        settings.addString("resultLimit", m_resultLimit);
        settings.addIntArray("fieldIndices", m_fieldIndices);
        settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
        settings.addString("structureName", m_structureName);
        settings.addString("structureType", m_structureType);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Assigns every field with no checks of its own; it relies on validateSettings having
        // already confirmed that each key is present.
        m_column.loadSettingsFrom(settings);
        m_searchType = settings.getString("searchType");
        m_identityOptions = settings.getString("identityOptions");
        m_similarityThreshold = settings.getString("similarityThreshold");
        m_stereoOptions = settings.getString("stereoOptions");
        m_isotopes = settings.getBoolean("isotopes");
        m_charges = settings.getBoolean("charges");
        m_tautomers = settings.getBoolean("tautomers");
        m_rings = settings.getBoolean("rings");
        m_bonds = settings.getBoolean("bonds");
        m_chains = settings.getBoolean("chains");
        m_hydrogen = settings.getBoolean("hydrogen");
        m_timeLimit = settings.getString("timeLimit");
        m_resultLimit = settings.getString("resultLimit");
        m_fieldIndices = settings.getIntArray("fieldIndices");
        m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
        m_structureName = settings.getString("structureName");
        m_structureType = settings.getString("structureType");
    }

    /** {@inheritDoc} */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads every key so that a missing or wrongly typed entry throws before
        // loadValidatedSettingsFrom changes any field.
        m_column.validateSettings(settings);
        settings.getString("searchType");
        settings.getString("identityOptions");
        settings.getString("similarityThreshold");
        settings.getString("stereoOptions");
        settings.getBoolean("isotopes");
        settings.getBoolean("charges");
        settings.getBoolean("tautomers");
        settings.getBoolean("rings");
        settings.getBoolean("bonds");
        settings.getBoolean("chains");
        settings.getBoolean("hydrogen");
        settings.getString("timeLimit");
        settings.getString("resultLimit");
        settings.getIntArray("fieldIndices");

        // An empty custom structure name is rejected only while changeStructureOutput is on; a
        // null name passes this check.
        boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
        String structureName = settings.getString("structureName");
        if (changeStructureOutput && structureName != null
                && structureName.length() == 0) {
            throw new InvalidSettingsException(
                    "Structure column name is invalid.");
        }
        settings.getString("structureType");
    }

    /** {@inheritDoc} */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // NOOP
    }

    /** {@inheritDoc} */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // NOOP
    }
}
