/*
 * Reads a document from a local file or a web location, extracts chemical structures with the
 * chemaxon MolImporter, and writes them to a single output table; the node has no input ports. The
 * import format is guessed from the document name and, if that fails, from the content type the
 * server reports, matched against MIME_TYPES. createDocumentExtractorParameter turns the node
 * settings into the importer's option string, and createOutSpec turns the same settings into the
 * output columns. Each row fills every non-structure column by reading the molecule property of
 * the same name. Settings pass through validateSettings, loadValidatedSettingsFrom and
 * saveSettingsTo, and loading also records the active source in a shared history.
 */
package jp.co.selnevio.cheminfo.jchem.documentextractor;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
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
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of DocumentExtractor.
 * Extracts chemical structures from a document file or web location
 * and writes them to an output data table.
 */
final class DocumentExtractorNodeModel extends NodeModel {

    // the logger instance
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(DocumentExtractorNodeModel.class);

    /** Identifier for file history. */
    private static final String FILE_HISTORY_ID = "DocumentExtractorFileHistory";
    /**
     * History key for web locations, kept apart from FILE_HISTORY_ID so that file paths and URLs
     * are stored in separate histories.
     */
    private static final String URL_HISTORY_ID = "DocumentExtractorURLHistory";

    /** Shared history of files in the dialog. */
    static final StringHistory FILE_HISTORY = StringHistory
            .getInstance(FILE_HISTORY_ID);
    /**
     * Shared history of web locations; loadValidatedSettingsFrom adds the loaded URL here whenever
     * the document type is not "file".
     */
    static final StringHistory URL_HISTORY = StringHistory
            .getInstance(URL_HISTORY_ID);

    /**
     * Maps a MIME type to the import format used when the document name gives no likely format.
     * Insertion order matters, because execute takes the first key found as a substring of the
     * content type. Entries from findFormats come first, then the fixed document types below. A
     * later put with an existing key replaces the value but keeps the key's original position.
     */
    static final Map<String, MFileFormat> MIME_TYPES = new LinkedHashMap<String, MFileFormat>();
    static {
        // Asks the library's format registry for formats using the flag arguments shown; only
        // formats that report a MIME type are mapped.
        MFileFormat []formats = MFileFormatUtil.findFormats(null, 2L, 258L);
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].getMIMEType() != null) {
                // If two formats report the same MIME type, the later one in the array wins, since
                // put overwrites the earlier value.
                MIME_TYPES.put(formats[i].getMIMEType(), formats[i]);
            }
        }
        // Plain text, markup and office document types all map to D2S. Matching uses indexOf, so a
        // header such as "text/html; charset=UTF-8" still matches the "text/html" key.
        MIME_TYPES.put("text/html", MFileFormat.D2S);
        MIME_TYPES.put("text/plain", MFileFormat.D2S);
        MIME_TYPES.put("text/xml", MFileFormat.D2S);
        MIME_TYPES.put("application/msword", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.ms-excel", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.ms-powerpoint", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.oasis.opendocument.text", MFileFormat.D2S);
    }

    /**
     * Maps the label stored in m_enableOSR to the keyword tested in createOutSpec,
     * createDocumentExtractorParameter and validateSettings. Every lookup calls equals on the
     * result, so the stored label has to be one of these keys.
     */
    static final Map<String, String> OSR_TOOLS = new LinkedHashMap<String, String>();
    static {
        OSR_TOOLS.put("Auto", "auto");
        OSR_TOOLS.put("OSRA", "osra");
        OSR_TOOLS.put("CLiDE", "clide");
        OSR_TOOLS.put("Imago", "imago");
        OSR_TOOLS.put("Off", "off");
    }


    /**
     * The value "file" selects m_fileName as the source; any other value selects m_webUrl.
     */
    private String m_documentType = "file";
    private String m_fileName = "";
    private String m_webUrl = "";

    /**
     * Master switch for text recognition. When it is false, the text options are replaced by a
     * single "-text" option, and the text, character, context and context index columns are left
     * out even if their own toggles are on.
     */
    private boolean m_enableText = true;
    private boolean m_enableCASnum = false;
    private boolean m_enableSmiles = true;
    private boolean m_enableInchi = true;
    private boolean m_enableAcronyms = false;
    private boolean m_enableSystematic = true;
    private boolean m_enableCommon = true;
    private boolean m_enableElements = false;
    private boolean m_enableIons = false;
    private boolean m_enableGroups = true;
    private boolean m_enableInsideTag = false;
    /**
     * Sent only when m_enableInsideTag is set; validateSettings rejects an empty value or one that
     * contains a comma.
     */
    private String m_insideTag = "";
    /**
     * The radius is sent only when this is enabled; validateSettings rejects a negative radius but
     * accepts zero.
     */
    private boolean m_enableContextRadius = false;
    private int m_contextRadiusNumber = 40;
    /**
     * Controls both the contextIndex importer option and, together with m_contextIndex, whether
     * the "context index" column exists.
     */
    private boolean m_enableContextIndex = false;
    private boolean m_enableOcr = true;
    /**
     * Holds an OSR_TOOLS label such as "Auto", not the lower-case keyword it maps to.
     */
    private String m_enableOSR = "Auto";
    private boolean m_enableFilterOSR = true;
    /**
     * One timeout value shared by whichever OSR tools are enabled; it must be at least 1 unless
     * OSR is "Off".
     */
    private int m_osrTimeout = 20;
    private boolean m_enableOLE = true;
    /**
     * Optional page range: each bound is sent only when its flag is on. When both are on,
     * validateSettings requires 1 <= start <= end.
     */
    private boolean m_enableStartPage = false;
    private int m_startPageNumber = 1;
    private boolean m_enableEndPage = false;
    private int m_endPageNumber = 1;

    /**
     * Column toggles; each one adds a column named after the molecule property that execute reads
     * to fill it (see createOutSpec).
     */
    private boolean m_type = true;
    private boolean m_text = true;
    private boolean m_confidence = false;
    private boolean m_character = false;
    private boolean m_context = true;
    private boolean m_contextIndex = false;
    private boolean m_page = true;
    private boolean m_section = false;
    private boolean m_document = false;

    /**
     * When this is false, the structure column is always called "Molecule" and uses the default
     * structure type, whatever m_structureName and m_structureType hold.
     */
    private boolean m_changeStructureOutput = false;
    private String m_structureName = "Molecule";
    private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

    /**
     * Constructor for the node model.
     */
    DocumentExtractorNodeModel() {
        // Zero input ports and one output port.
        super(0, 1);
    }

    /**
     * Streaming counterpart of the batch execute. It runs the same source check and format
     * detection, but reads the document only once and pushes each row to outData as soon as it is
     * built. Because no record count is known in advance, no progress fraction is reported.
     */
    private void execute(RowInput inData, RowOutput outData,
                       ExecutionContext exec) throws Exception {

        // Same source check as configure: a file path goes through CheckUtils, while a web
        // location is rejected only when it is empty.
        if (m_documentType.equals("file")) {
            CheckUtils.checkDocumentSourceFile(m_fileName);
        }else if (m_webUrl != null && m_webUrl.length() == 0) {
            throw new InvalidSettingsException("No web location specified.");
        }

        MolImporter importer = null;

        try {

            // The spec is rebuilt from the current settings, so the cells built below line up with
            // the columns that configure announced.
            DataTableSpec outSpec = createOutSpec();

            String document;
            if (m_documentType.equals("file")) {
                document = m_fileName;
            } else {
                document = m_webUrl;
            }

            // Guesses the format from the document name. It returns null when the name gives no
            // usable hint, and only then is the server asked for a content type.
            String formatName = MFileFormatUtil.getMostLikelyMolFormat(document);
            if (formatName == null) {
                // This connection is opened only to read the content type and is closed right
                // away. The document data itself is read through the separate connection opened
                // below.
                URLConnection urlConnection = FileUtil.toURL(document).openConnection();
                String contentType = urlConnection.getContentType();
                jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
                // The first MIME key contained in the content type wins. If the content type is
                // null or matches nothing, formatName stays null and is passed on unchanged.
                for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES.entrySet()) {
                    if (contentType != null && contentType.indexOf(mimeType.getKey()) >= 0) {
                        formatName = mimeType.getValue().getName();
                        break;
                    }
                }
            }

            // Produces the format name, a colon and the comma-separated option list that
            // MolImporter takes as its format argument.
            String format = createDocumentExtractorParameter(formatName);

            URLConnection urlConnection = FileUtil.toURL(document).openConnection();
            // Sends a User-Agent header naming KNIME and its version with the request for the
            // document.
            urlConnection.setRequestProperty("User-Agent", "KNIME/" + KNIMEConstants.VERSION);
            importer = new MolImporter(urlConnection.getInputStream(), format);
            int counter = 0;
            Molecule mol = null;
            // The loop ends only when read returns null. A MolFormatException on one record is
            // logged, and the loop moves on to the next read without emitting a row.
            while (true) {
                try {
                    if ((mol = importer.read()) == null) {
                        break;
                    }
                    // process structure fields
                    List<DataCell> cells = new ArrayList<DataCell>();
                    // Walks the output columns in order, so the cells match the columns that
                    // follow the structure column; the structure cell is built separately below.
                    for (DataColumnSpec cspec : outSpec) {
                        // the structure column is created separately
                        if (StructureColumnUtil.isStructureType(cspec.getType())) {
                            continue;
                        }
                        String propertyKey = cspec.getName();
                        // The column name doubles as the property key; for example, the "page"
                        // column reads the molecule's "page" property. An absent property becomes
                        // a missing cell.
                        String property = MPropHandler.convertToString(mol.properties(), propertyKey);
                        if (property == null) {
                            cells.add(DataType.getMissingCell());
                            continue;
                        }
                        try {
                            DataType type = cspec.getType();
                            // Parses according to the column type. The character, context index
                            // and page columns are IntCell, and confidence is DoubleCell. For
                            // example, "12" in the page column gives IntCell(12), while "12.5"
                            // there fails to parse, logs a warning and gives a missing cell.
                            if (type.isCompatible(IntValue.class)) {
                                cells.add(new IntCell(Integer.parseInt(property)));
                            } else if (type.isCompatible(DoubleValue.class)) {
                                cells.add(new DoubleCell(Double.parseDouble(property)));
                            } else {
                                cells.add(new StringCell(property));
                            }
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                            cells.add(DataType.getMissingCell());
                        }
                    }
                    // create structure rows
                    RowKey rowId = RowKey.createRowKey(counter);
                    DataRow molRow = null;
                    try {
                        // Uses the same choice of structure type as createOutSpec, so the cell
                        // type matches the declared column type.
                        if (m_changeStructureOutput){
                            molRow = new DefaultRow(rowId, new DataCell[]{StructureCellFactory.create(mol,
                                    StructureDataType.getType(m_structureType))});
                        }else{
                            molRow = new DefaultRow(rowId, new DataCell[]{StructureCellFactory.create(mol,
                                    StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))});
                        }
                    } catch (IOException e) {
                        // If the structure cell can't be created, the row is still emitted with a
                        // missing structure cell and its property cells.
                        LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                        molRow = new DefaultRow(rowId, new DataCell[]{DataType.getMissingCell()});
                    }
                    DataRow fldRow = new DefaultRow(rowId, cells);
                    // Both parts share rowId, and joining puts the structure cell first, matching
                    // the column order of createOutSpec.
                    DataRow allRow = new JoinedRow(molRow, fldRow);
                    outData.push(allRow);
                    counter++;
                    // Cancellation is checked after each pushed row. CanceledExecutionException is
                    // not caught here, so it leaves the method, with the importer still closed by
                    // finally.
                    exec.checkCanceled();
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            // Closing the output marks the end of the stream; this is reached only when the read
            // loop ends normally.
            outData.close();
        } catch (MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        }catch (InvalidPathException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (MalformedURLException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Runs on every exit path, including cancellation and rethrown errors, so the importer
            // stream is released.
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inDataTables,
            final ExecutionContext exec) throws Exception {
        // Batch execute makes two passes: it first counts records so that progress can be shown as
        // a fraction, then rereads the document to build the table. The source check here is the
        // same as in configure.
        if (m_documentType.equals("file")) {
            CheckUtils.checkDocumentSourceFile(m_fileName);
        }else if (m_webUrl != null && m_webUrl.length() == 0) {
            throw new InvalidSettingsException("No web location specified.");
        }

        MolImporter importer = null;

        try {
            DataTableSpec outSpec = createOutSpec();
            // Rows go into a container built on the same spec that configure returned.
            BufferedDataContainer container = exec.createDataContainer(outSpec);

            String document;
            if (m_documentType.equals("file")) {
                document = m_fileName;
            } else {
                document = m_webUrl;
            }

            // Same name-based guess with a content-type fallback as the streaming execute.
            String formatName = MFileFormatUtil.getMostLikelyMolFormat(document);
            if (formatName == null) {
                URLConnection urlConnection = FileUtil.toURL(document).openConnection();
                String contentType = urlConnection.getContentType();
                jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
                for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES.entrySet()) {
                    if (contentType != null && contentType.indexOf(mimeType.getKey()) >= 0) {
                        formatName = mimeType.getValue().getName();
                        break;
                    }
                }
            }

            String format = createDocumentExtractorParameter(formatName);

            URLConnection urlConnection = FileUtil.toURL(document).openConnection();
            urlConnection.setRequestProperty("User-Agent", "KNIME/" + KNIMEConstants.VERSION);
            // Opened for the counting pass; the importer is either rewound or replaced before the
            // rows are read.
            importer = new MolImporter(urlConnection.getInputStream(), format);
            // skipRecord advances without returning molecules, giving the total used as the
            // progress denominator. A record that throws MolFormatException is not counted, and
            // the loop continues.
            int recordCount = 0;
            while (true) {
                try {
                    if (!importer.skipRecord()) {
                        break;
                    }
                    recordCount++;
                    // Only a message is shown during counting, because no total is known yet.
                    exec.setProgress("Reading structures...");
                    exec.checkCanceled();
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            // The second pass needs the stream from its start again. A rewindable importer seeks
            // back to record 0; otherwise the importer is closed and a new connection is opened
            // with the same format and header, so the document is fetched a second time.
            if (importer.isRewindable()) {
                importer.seekRecord(0, null);
            } else {
                importer.close();
                urlConnection = FileUtil.toURL(document).openConnection();
                urlConnection.setRequestProperty("User-Agent", "KNIME/" + KNIMEConstants.VERSION);
                importer = new MolImporter(urlConnection.getInputStream(), format);
            }
            // Counts emitted rows; it serves both as the row key source and as the progress
            // numerator.
            int counter = 0;
            Molecule mol = null;
            while (true) {
                try {
                    if ((mol = importer.read()) == null) {
                        break;
                    }
                    // process structure fields
                    List<DataCell> cells = new ArrayList<DataCell>();
                    for (DataColumnSpec cspec : outSpec) {
                        // the structure column is created separately
                        if (StructureColumnUtil.isStructureType(cspec.getType())) {
                            continue;
                        }
                        String propertyKey = cspec.getName();
                        String property = MPropHandler.convertToString(mol.properties(), propertyKey);
                        if (property == null) {
                            cells.add(DataType.getMissingCell());
                            continue;
                        }
                        try {
                            DataType type = cspec.getType();
                            if (type.isCompatible(IntValue.class)) {
                                cells.add(new IntCell(Integer.parseInt(property)));
                            } else if (type.isCompatible(DoubleValue.class)) {
                                cells.add(new DoubleCell(Double.parseDouble(property)));
                            } else {
                                cells.add(new StringCell(property));
                            }
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                            cells.add(DataType.getMissingCell());
                        }
                    }
                    // create structure rows
                    RowKey rowId = RowKey.createRowKey(counter);
                    DataRow molRow = null;
                    try {
                        if (m_changeStructureOutput){
                            molRow = new DefaultRow(rowId, new DataCell[]{StructureCellFactory.create(mol,
                                    StructureDataType.getType(m_structureType))});
                        }else{
                            molRow = new DefaultRow(rowId, new DataCell[]{StructureCellFactory.create(mol,
                                    StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))});
                        }
                    } catch (IOException e) {
                        LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                        molRow = new DefaultRow(rowId, new DataCell[]{DataType.getMissingCell()});
                    }
                    DataRow fldRow = new DefaultRow(rowId, cells);
                    DataRow allRow = new JoinedRow(molRow, fldRow);
                    container.addRowToTable(allRow);
                    // The fraction uses counter before the increment and the message uses it
                    // after. With recordCount 4, the first row reports 0.0 and "Processing row nr.
                    // 1", and the fourth reports 0.75 and "Processing row nr. 4".
                    exec.setProgress((double)counter / (double)recordCount, "Processing row nr. " + (++counter));
                    exec.checkCanceled();
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            // The container has to be closed before getTable can return the finished table.
            container.close();
            BufferedDataTable[] outDatas = new BufferedDataTable[] {container.getTable()};
            return outDatas;
        } catch (MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        }catch (InvalidPathException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (MalformedURLException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // validate the license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs before the source checks and the spec creation.
        license.validate("Name to Structure Category");

        // Repeats the source check so that a missing file or an empty URL is reported at configure
        // time rather than only at execution.
        if (m_documentType.equals("file")) {
            CheckUtils.checkDocumentSourceFile(m_fileName);
        }else if (m_webUrl != null && m_webUrl.length() == 0) {
            throw new InvalidSettingsException("No web location specified.");
        }

        // The spec depends only on the settings; the node has no input specs to combine.
        DataTableSpec outSpec = createOutSpec();
        return new DataTableSpec[]{outSpec};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputPortRole[] getInputPortRoles() {
        // The node has no input ports, so there are no input roles.
        return new InputPortRole[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        // The single output is non-distributed, so one operator produces the whole output table
        // when the node is streamed.
        OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
        return new OutputPortRole[] {out};
    }

    /**
     * Builds the columns in a fixed order: structure, type, text, character, context, context
     * index, confidence, page, section, document. Each column after the structure column is named
     * after the molecule property that execute reads. With the default settings the columns are
     * Molecule, type, text, context and page.
     */
    private DataTableSpec createOutSpec() throws InvalidSettingsException {
        // add the out port structure column
        List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
        if (m_changeStructureOutput){
            outColSpecs.add(new DataColumnSpecCreator(m_structureName,
                    StructureDataType.getType(m_structureType)).createSpec());
        }else{
            outColSpecs.add(new DataColumnSpecCreator("Molecule",
                    StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec());
        }

        // add the out port information columns
        if (m_type){
            String columnName = "type";
            outColSpecs.add(new DataColumnSpecCreator(
                    columnName, StringCell.TYPE).createSpec());
        }
        // These four columns depend on text recognition being on, even if their own toggles are
        // set.
        if (m_enableText){
            if (m_text){
                String columnName = "text";
                outColSpecs.add(new DataColumnSpecCreator(
                        columnName, StringCell.TYPE).createSpec());
            }
            if (m_character){
                String columnName = "character";
                outColSpecs.add(new DataColumnSpecCreator(
                        columnName, IntCell.TYPE).createSpec());
            }
            if (m_context){
                String columnName = "context";
                outColSpecs.add(new DataColumnSpecCreator(
                        columnName, StringCell.TYPE).createSpec());
            }
            // Both flags are needed: the importer has to be asked for the context index, and the
            // column toggle has to be on.
            if (m_enableContextIndex && m_contextIndex){
                String columnName = "context index";
                outColSpecs.add(new DataColumnSpecCreator(
                        columnName, IntCell.TYPE).createSpec());
            }
        }
        // Confidence is offered only when an OSR tool may run, meaning the label does not map to
        // "off".
        if (!OSR_TOOLS.get(m_enableOSR).equals("off") && m_confidence){
            String columnName = "confidence";
            outColSpecs.add(new DataColumnSpecCreator(
                    columnName, DoubleCell.TYPE).createSpec());
        }
        if (m_page){
            String columnName = "page";
            outColSpecs.add(new DataColumnSpecCreator(
                    columnName, IntCell.TYPE).createSpec());
        }
        if (m_section){
            String columnName = "section";
            outColSpecs.add(new DataColumnSpecCreator(
                    columnName, StringCell.TYPE).createSpec());
        }
        if (m_document){
            String columnName = "document";
            outColSpecs.add(new DataColumnSpecCreator(
                    columnName, StringCell.TYPE).createSpec());
        }

        DataTableSpec outSpec = new DataTableSpec(
                outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
        return outSpec;
    }

    /**
     * Builds the importer format string: the format name, a colon, then comma-separated options.
     * Each text option is written explicitly in its on form or its "-" off form. Acronyms are sent
     * only when common names are enabled, and OCR is mentioned only when it is disabled. The OSR
     * choice decides which timeouts and tool switches are added.
     */
    private String createDocumentExtractorParameter(String format){
        StringBuffer formatBuffer = new StringBuffer();

        // A PDF format name is replaced by the D2S name; any other name is appended as it is.
        if (MFileFormat.PDF.equals(MFileFormatUtil.getFormat(format))) {
            formatBuffer.append(MFileFormat.D2S.getName());
        } else {
            formatBuffer.append(format);
        }

        // The colon separates the format name from the option list.
        formatBuffer.append(":");

        if (m_enableText){
            if (m_enableCASnum){
                formatBuffer.append("cas,");
            }else{
                formatBuffer.append("-cas,");
            }

            if (m_enableSmiles){
                formatBuffer.append("smiles,");
            }else{
                formatBuffer.append("-smiles,");
            }

            if (m_enableInchi){
                formatBuffer.append("inchi,");
            }else{
                formatBuffer.append("-inchi,");
            }

            if (m_enableSystematic){
                formatBuffer.append("systematic,");
            }else{
                formatBuffer.append("-systematic,");
            }

            // The acronym option is nested under common names; when common names are off, only
            // "-common" is sent and acronyms are not mentioned.
            if (m_enableCommon){
                formatBuffer.append("common,");

                if (m_enableAcronyms){
                    formatBuffer.append("acronyms,");
                }else{
                    formatBuffer.append("-acronyms,");
                }
            }else{
                formatBuffer.append("-common,");
            }

            if (m_enableElements){
                formatBuffer.append("elements,");
            }else{
                formatBuffer.append("-elements,");
            }

            if (m_enableIons){
                formatBuffer.append("ions,");
            }else{
                formatBuffer.append("-ions,");
            }

            if (m_enableGroups){
                formatBuffer.append("groups,");
            }else{
                formatBuffer.append("-groups,");
            }

            if (m_enableInsideTag){
                // The tag is appended verbatim, which is why validateSettings forbids commas: a
                // comma would split it into separate options.
                formatBuffer.append("insideTag=" + m_insideTag + ",");
            }

            if (m_enableContextRadius){
                formatBuffer.append("contextRadius=" + m_contextRadiusNumber + ",");
            }

            if (m_enableContextIndex){
                formatBuffer.append("contextIndex,");
            }else{
                formatBuffer.append("-contextIndex,");
            }

            // OCR is on unless told otherwise, so only the disabled case adds an option.
            if (!m_enableOcr){
                formatBuffer.append("-ocr,");
            }
        }else{
            // With text recognition off, all text options collapse into this single switch.
            formatBuffer.append("-text,");
        }

        // A single chosen tool gets its own timeout, is enabled with "+" and the other two tools
        // are disabled. With OSRA and timeout 20, this adds "osraTimeout=20,+osra,-clide,-imago,".
        if (OSR_TOOLS.get(m_enableOSR).equals("osra")){
            formatBuffer.append("osraTimeout=" + m_osrTimeout + ",");
            formatBuffer.append("+osra,");
            formatBuffer.append("-clide,");
            formatBuffer.append("-imago,");
        }else if (OSR_TOOLS.get(m_enableOSR).equals("clide")){
            formatBuffer.append("clideTimeout=" + m_osrTimeout + ",");
            formatBuffer.append("+clide,");
            formatBuffer.append("-osra,");
            formatBuffer.append("-imago,");
        }else if (OSR_TOOLS.get(m_enableOSR).equals("imago")){
            formatBuffer.append("imagoTimeout=" + m_osrTimeout + ",");
            formatBuffer.append("+imago,");
            formatBuffer.append("-osra,");
            formatBuffer.append("-clide,");
        }else if (OSR_TOOLS.get(m_enableOSR).equals("off")){
            formatBuffer.append("-osr,");
        }else{
            formatBuffer.append("osraTimeout=" + m_osrTimeout + ",");
            formatBuffer.append("clideTimeout=" + m_osrTimeout + ",");
            formatBuffer.append("imagoTimeout=" + m_osrTimeout + ",");
        }

        if (m_enableFilterOSR){
            formatBuffer.append("filterOSR,");
        }else{
            formatBuffer.append("-filterOSR,");
        }

        if (m_enableOLE){
            formatBuffer.append("OLE,");
        }else{
            formatBuffer.append("-OLE,");
        }

        // Page bounds are sent only when enabled, so either end of the range may be left open.
        if (m_enableStartPage){
            formatBuffer.append("startPage=" + m_startPageNumber + ",");
        }

        if (m_enableEndPage){
            formatBuffer.append("endPage=" + m_endPageNumber + ",");
        }

        // Every option is appended with a trailing comma, so the final one is removed here; the
        // string then ends, for example, in ",OLE" or ",endPage=5".
        if (formatBuffer.lastIndexOf(",") == formatBuffer.length() - 1) {
            formatBuffer.deleteCharAt(formatBuffer.length() - 1);
        }

        // With default settings the result is the format name followed by
        // ":-cas,smiles,inchi,systematic,common,-acronyms,-elements,-ions,groups,-contextIndex,osraTimeout=20,clideTimeout=20,imagoTimeout=20,filterOSR,OLE".
        return formatBuffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // The operator keeps no state between runs, so saveInternals has nothing to return.
        return new StreamableOperator() {
            /**
             * {@inheritDoc}
             */
            @Override
            public StreamableOperatorInternals saveInternals() {
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void runFinal(final PortInput[] inputs, final PortOutput[] outputs,
                                 final ExecutionContext exec) throws Exception {
                // The node has no input ports, so no row input exists to hand over.
                RowInput in = null;
                // The single output port is taken as a row output, which the private execute
                // pushes rows into and closes.
                RowOutput out = (RowOutput)outputs[0];
                // Delegates to the private streaming execute of the enclosing model, which reads
                // the current settings fields.
                DocumentExtractorNodeModel.this.execute(in, out, exec);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in loadValidatedSettingsFrom and
        // validateSettings.
        settings.addString("documentType", m_documentType);
        settings.addString("file_name", m_fileName);
        settings.addString("webUrl", m_webUrl);

        settings.addBoolean("enableText", m_enableText);
        settings.addBoolean("enableCASnum", m_enableCASnum);
        settings.addBoolean("enableSmiles", m_enableSmiles);
        settings.addBoolean("enableInchi", m_enableInchi);
        settings.addBoolean("enableAcronyms", m_enableAcronyms);
        settings.addBoolean("enableSystematic", m_enableSystematic);
        settings.addBoolean("enableCommon", m_enableCommon);
        settings.addBoolean("enableElements", m_enableElements);
        settings.addBoolean("enableIons", m_enableIons);
        settings.addBoolean("enableGroups", m_enableGroups);
        settings.addBoolean("enableInsideTag", m_enableInsideTag);
        settings.addString("insideTag", m_insideTag);
        settings.addBoolean("enableContextRadius", m_enableContextRadius);
        settings.addInt("contextRadiusNumber", m_contextRadiusNumber);
        settings.addBoolean("enableContextIndex", m_enableContextIndex);
        settings.addBoolean("enableOcr", m_enableOcr);
        settings.addString("enableOSR", m_enableOSR);
        settings.addBoolean("enableFilterOSR", m_enableFilterOSR);
        settings.addInt("osrTimeout", m_osrTimeout);
        settings.addBoolean("enableOLE", m_enableOLE);
        settings.addBoolean("enableStartPage", m_enableStartPage);
        settings.addInt("startPageNumber", m_startPageNumber);
        settings.addBoolean("enableEndPage", m_enableEndPage);
        settings.addInt("endPageNumber", m_endPageNumber);

        settings.addBoolean("type", m_type);
        settings.addBoolean("text", m_text);
        settings.addBoolean("confidence", m_confidence);
        settings.addBoolean("character", m_character);
        settings.addBoolean("context", m_context);
        settings.addBoolean("contextIndex", m_contextIndex);
        settings.addBoolean("page", m_page);
        settings.addBoolean("section", m_section);
        settings.addBoolean("document", m_document);

        settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
        settings.addString("structureName", m_structureName);
        settings.addString("structureType", m_structureType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // The first three keys and the last three are read without defaults, so a missing key
        // throws InvalidSettingsException. The other keys fall back to the same defaults as the
        // field initializers, except insideTag.
        m_documentType = settings.getString("documentType");
        m_fileName = settings.getString("file_name");
        m_webUrl = settings.getString("webUrl");

        m_enableText = settings.getBoolean("enableText", true);
        m_enableCASnum = settings.getBoolean("enableCASnum", false);
        m_enableSmiles = settings.getBoolean("enableSmiles", true);
        m_enableInchi = settings.getBoolean("enableInchi", true);
        m_enableAcronyms = settings.getBoolean("enableAcronyms", false);
        m_enableSystematic = settings.getBoolean("enableSystematic", true);
        m_enableCommon = settings.getBoolean("enableCommon", true);
        m_enableElements = settings.getBoolean("enableElements", false);
        m_enableIons = settings.getBoolean("enableIons", false);
        m_enableGroups = settings.getBoolean("enableGroups", true);
        m_enableInsideTag = settings.getBoolean("enableInsideTag", false);
        // The fallback is null, not the field's initial empty string.
        m_insideTag = settings.getString("insideTag", null);
        m_enableContextRadius = settings.getBoolean("enableContextRadius", false);
        m_contextRadiusNumber = settings.getInt("contextRadiusNumber", 40);
        m_enableContextIndex = settings.getBoolean("enableContextIndex", false);
        m_enableOcr = settings.getBoolean("enableOcr", true);
        m_enableOSR = settings.getString("enableOSR", "Auto");
        m_enableFilterOSR = settings.getBoolean("enableFilterOSR", true);
        m_osrTimeout = settings.getInt("osrTimeout", 20);
        m_enableOLE = settings.getBoolean("enableOLE", true);
        m_enableStartPage = settings.getBoolean("enableStartPage", false);
        m_startPageNumber = settings.getInt("startPageNumber", 1);
        m_enableEndPage = settings.getBoolean("enableEndPage", false);
        m_endPageNumber = settings.getInt("endPageNumber", 1);

        m_type = settings.getBoolean("type", true);
        m_text = settings.getBoolean("text", true);
        m_confidence = settings.getBoolean("confidence", false);
        m_character = settings.getBoolean("character", false);
        m_context = settings.getBoolean("context", true);
        m_contextIndex = settings.getBoolean("contextIndex", false);
        m_page = settings.getBoolean("page", true);
        m_section = settings.getBoolean("section", false);
        m_document = settings.getBoolean("document", false);

        m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
        m_structureName = settings.getString("structureName");
        m_structureType = settings.getString("structureType");

        // Adds only the active source to its shared history; the inactive path or URL is not
        // recorded.
        if (m_documentType.equals("file")){
            FILE_HISTORY.add(m_fileName);
        }else{
            URL_HISTORY.add(m_webUrl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Reads every key with the same defaults as loading, so required keys that are missing
        // fail here, before loadValidatedSettingsFrom runs, and then applies the range rules.
        String documentType = settings.getString("documentType");
        String fileName = settings.getString("file_name");
        String webUrl = settings.getString("webUrl");

        if (documentType.equals("file")){
            // Validation checks the file through checkDocumentFileFormat, whereas configure and
            // execute use checkDocumentSourceFile.
            CheckUtils.checkDocumentFileFormat(fileName);
        }else if (webUrl != null && webUrl.length() == 0) {
            throw new InvalidSettingsException("No web location specified.");
        }


        settings.getBoolean("enableText", true);
        settings.getBoolean("enableCASnum", false);
        settings.getBoolean("enableSmiles", true);
        settings.getBoolean("enableInchi", true);
        settings.getBoolean("enableAcronyms", false);
        settings.getBoolean("enableSystematic", true);
        settings.getBoolean("enableCommon", true);
        settings.getBoolean("enableElements", false);
        settings.getBoolean("enableIons", false);
        settings.getBoolean("enableGroups", true);

        boolean enableInsideTag = settings.getBoolean("enableInsideTag", false);
        String insideTag = settings.getString("insideTag", null);

        // An empty tag is rejected only when the tag is enabled; a null tag passes.
        if (enableInsideTag && insideTag != null && insideTag.length() == 0) {
            throw new InvalidSettingsException("Inside tag is invalid.");
        }

        // A comma would break the comma-separated option string built in
        // createDocumentExtractorParameter.
        if (enableInsideTag && insideTag != null && insideTag.indexOf(",") >= 0) {
            throw new InvalidSettingsException("Inside tag must not contain comma.");
        }

        boolean enableContextRadius = settings.getBoolean("enableContextRadius", false);
        int contextRadiusNumber = settings.getInt("contextRadiusNumber", 40);

        // Only negative radii are rejected; zero is allowed.
        if (enableContextRadius && contextRadiusNumber < 0) {
            throw new InvalidSettingsException("Context radius number is invalid.");
        }

        settings.getBoolean("enableContextIndex", false);
        settings.getBoolean("enableOcr", true);

        String enableOSR = settings.getString("enableOSR", "Auto");
        settings.getBoolean("enableFilterOSR", true);
        int osrTimeout = settings.getInt("osrTimeout", 20);

        // The timeout matters whenever OSR is not off. For example, Auto with timeout 0 fails,
        // while Off with timeout 0 passes.
        if (!OSR_TOOLS.get(enableOSR).equals("off") && osrTimeout < 1) {
            throw new InvalidSettingsException("OSR external tool timeout is invalid.");
        }

        settings.getBoolean("enableOLE", true);

        boolean enableStartPage = settings.getBoolean("enableStartPage", false);
        int startPageNumber = settings.getInt("startPageNumber", 1);

        if (enableStartPage && startPageNumber < 1) {
            throw new InvalidSettingsException("Start page number is invalid.");
        }

        boolean enableEndPage = settings.getBoolean("enableEndPage", false);
        int endPageNumber = settings.getInt("endPageNumber", 1);

        if (enableEndPage && endPageNumber < 1) {
            throw new InvalidSettingsException("End page number is invalid.");
        }

        // Checked only when both bounds are enabled. For example, start 5 with end 3 fails, while
        // start 3 with end 3 selects a single page.
        if (enableStartPage && enableEndPage && startPageNumber > endPageNumber) {
            throw new InvalidSettingsException("Start page number cannot be higher than end page number.");
        }

        settings.getBoolean("type", true);

        settings.getBoolean("text", true);
        settings.getBoolean("confidence", false);
        settings.getBoolean("character", false);

        settings.getBoolean("context", true);
        settings.getBoolean("contextIndex", false);

        settings.getBoolean("page", true);

        settings.getBoolean("section", false);
        settings.getBoolean("document", false);

        boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
        String structureName = settings.getString("structureName");

        // The column name is checked only when custom structure output is on, since otherwise the
        // fixed name "Molecule" is used.
        if (changeStructureOutput && structureName != null && structureName.length() == 0) {
            throw new InvalidSettingsException("Structure column name is invalid.");
        }

        settings.getString("structureType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }
}
