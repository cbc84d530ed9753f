/*
 * Writes the chemical structures held in chosen columns of one input table to a single file
 * through ChemAxon's MolExporter, taking the output format from the file name's extension. The
 * settings fields are written by saveSettingsTo, checked by validateSettings and read back by
 * loadValidatedSettingsFrom, and configure fills an empty column list with every structure column.
 * The batch execute and the streaming execute build the export format string the same way: an
 * image option string, a CSV field list or the stored options, followed by any extra output
 * options. Each then opens an exporter on a local path or an HTTP PUT connection, turns each
 * selected cell into a Molecule, attaches the row's other columns as properties and writes it. The
 * node has one input port and no output, and the streaming operator only forwards to the private
 * execute.
 */
package jp.co.selnevio.cheminfo.jchem.molexporter;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.marvin.io.MolExportException;
import chemaxon.marvin.sketch.swing.modules.documentstyle.DocumentStyleAPI;
import chemaxon.struc.MProp;
import chemaxon.struc.Molecule;
import chemaxon.struc.prop.MDoubleArrayProp;
import chemaxon.struc.prop.MDoubleProp;
import chemaxon.struc.prop.MIntegerArrayProp;
import chemaxon.struc.prop.MIntegerProp;
import chemaxon.struc.prop.MStringProp;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.renderer.MarvinRenderer;
import jp.co.selnevio.cheminfo.marvin.renderer.MarvinRendererFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.collection.CollectionDataValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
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
 * <code>NodeModel</code> for the "MolExporter" node.
 */
final class MolExporterNodeModel extends NodeModel {

    /**
     * Used for per-row warnings when a cell cannot be turned into a molecule or into a property;
     * the row key is put in front of the message so the row can be found.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(MolExporterNodeModel.class);

    private static final String HISTORY_ID = "MolExporterHistory";

    /**
     * Static, so one history under HISTORY_ID is shared by every instance of this node in the JVM;
     * loadValidatedSettingsFrom adds each file name it loads.
     */
    static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

    /**
     * Position of the single input port; configure reads its spec through this constant.
     */
    static final int IN_PORT = 0;

    /**
     * Each call returns a new model under the key "structure_columns", so every caller works on
     * the same settings key without sharing one model object.
     */
    static final SettingsModelFilterString createStructureColumnsModel() {
        return new SettingsModelFilterString("structure_columns");
    }

    /**
     * Filled once by the static block; execute and validateSettings treat a format as an image
     * target when it is in this set or is PDF.
     */
    static final Set<MFileFormat> IMAGE_FORMATS = new LinkedHashSet<>();

    /**
     * Names of every charset the running JVM provides, ordered because availableCharsets returns a
     * sorted map.
     */
    static final Set<String> SUPPORTED_ENCODINGS;

    /**
     * The first entry, "Marvin Renderer Option", selects the renderer-based branch of
     * createImageExporterParameter; the others are document style names passed to
     * DocumentStyleAPI.
     */
    static final List<String> IMAGE_EXPORT_STYLES;

    /**
     * Destination path or URL. Its lower-cased extension also decides the output format at execute
     * time and in validateSettings.
     */
    private String m_fileName = "";

    /**
     * A format name, optionally followed by ":" and MolExporter options. execute replaces it with
     * the bare name guessed from the file name when the two differ.
     */
    private String m_formatAndOptions = MFileFormatUtil.getFormat("mrv").getName();

    /**
     * Chooses the output flags passed to MolExporter, and when false the exporter's thread count
     * is set to 0.
     */
    private boolean m_multiple = false;

    /**
     * Character encoding handed to MolExporter for both the local file and the PUT stream.
     */
    private String m_encoding = Charset.defaultCharset().name();

    private final SettingsModelFilterString m_columns = createStructureColumnsModel();

    /**
     * "exportCol" writes all molecules of one selected column before the next column; any other
     * value writes the row's selected columns one row at a time.
     */
    private String m_exportType = "exportCol";

    /**
     * When true, every other column of the row is attached to each written molecule as a property
     * named after that column.
     */
    private boolean m_includeProp = true;

    /**
     * Only read when m_includeProp is true: other structure columns become text properties
     * converted by convertToSmilingFormat; when false such columns are left out.
     */
    private boolean m_includeStruc = true;

    /**
     * When true, non-structure cells become typed properties through convertToMProp; when false
     * they are stored as their toString text.
     */
    private boolean m_includeDataType = false;

    /**
     * When false, molecules that report isEmpty are not written.
     */
    private boolean m_empty = true;

    /**
     * When true, a missing structure cell is written as a new empty Molecule instead of being
     * skipped.
     */
    private boolean m_missing = false;

    /**
     * Extra options appended after every other option of the format string; empty means nothing is
     * added.
     */
    private String m_outoption = "";

    /**
     * Width option for image output; it is only added when greater than 0, so the default -1
     * leaves it out.
     */
    private int m_imageWidth = -1;

    /**
     * Height option for image output, added under the same rule as m_imageWidth.
     */
    private int m_imageHeight = -1;

    private String m_imageExportStyle = "Marvin Renderer Option";

    static {
        // Collects the formats that MFileFormatUtil returns for these arguments and keeps every
        // one except OSRA.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 512L, 528L);
        for (int i = 0; i < formats.length; i++) {
            if (!formats[i].equals(MFileFormat.OSRA)) {
                IMAGE_FORMATS.add(formats[i]);
            }
        }

        // Taken once at class load, so charsets added later in the JVM's life are not listed.
        SUPPORTED_ENCODINGS = Charset.availableCharsets().keySet();

        IMAGE_EXPORT_STYLES = new ArrayList<>();
        // A DocumentStyleAPI is created here only to list style names;
        // createImageExporterParameter creates its own when it needs a style string.
        DocumentStyleAPI style = new DocumentStyleAPI();
        IMAGE_EXPORT_STYLES.add("Marvin Renderer Option");
        IMAGE_EXPORT_STYLES.addAll(style.getAvailableStyles());
    }

    /**
     * Constructor for the node model.
     */
    MolExporterNodeModel() {
        // One input port and zero output ports, which is why configure and execute return empty
        // arrays.
        super(1, 0);
    }

    /**
     * Streaming form of the batch execute below. It reads rows once through poll until it returns
     * null, and outData is not used because runFinal passes null. Since the input cannot be read
     * twice, exportCol mode writes the first selected column's molecules at once and keeps those
     * of later columns in memory until the input ends. In the end this gives the same
     * column-by-column order as the batch path.
     */
    private void execute(RowInput inData, RowOutput outData, ExecutionContext exec) throws Exception {
        // Checked before any format work or file opening, so a bad destination fails before
        // anything is created.
        CheckUtils.checkStructureDestinationFile(m_fileName);

        MolExporter exporter = null;
        try {
            // mrv:param
            String format = null;
            // Splits at the first colon; because the test is i > 0, a string that begins with ":"
            // is kept whole. For example "sdf:opt" gives i = 3 and format "sdf".
            int i = m_formatAndOptions.indexOf(":");
            if (i > 0) {
                format = m_formatAndOptions.substring(0, i);
            }
            else {
                format = m_formatAndOptions;
            }
            // The extension decides. When the guessed name differs, both the local format and the
            // field take the bare guessed name, so options stored with another format are dropped
            // and the changed field is what saveSettingsTo later writes.
            String fileFormat = MFileFormatUtil.getMostLikelyMolFormat(m_fileName.toLowerCase());
            if (!format.equals(fileFormat)) {
                format = fileFormat;
                m_formatAndOptions = fileFormat;
            }

            // Image Format
            if (IMAGE_FORMATS.contains(MFileFormatUtil.getFormat(format))
                    || MFileFormatUtil.getFormat(format).equals(MFileFormat.PDF)) {
                // Image and PDF targets get a full option string from the renderer settings or the
                // chosen document style; the whole stored string with its options is passed, not
                // just the name.
                format = createImageExporterParameter(m_formatAndOptions);
            }
            else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.CSV)) {
                // CSV output gets one field entry per input column, built from this table's spec.
                format = createCsvHeaderList(m_formatAndOptions, inData.getDataTableSpec());
            }
            else {
                // Any other format uses the stored name and options unchanged.
                format = m_formatAndOptions;
            }
            // m_outoption is joined with ":" when the format so far has no options and with ","
            // otherwise; for example "smiles" plus "u" gives "smiles:u", while "mrv:P" plus "u"
            // gives "mrv:P,u".
            StringBuffer formatBuffer = new StringBuffer();
            formatBuffer.append(format);
            if (m_outoption.length() > 0) {
                if (!format.contains(":")) {
                    formatBuffer.append(":");
                }
                else {
                    formatBuffer.append(",");
                }
                formatBuffer.append(m_outoption);
            }
            // The chosen value is passed straight to the MolExporter constructor; only m_multiple
            // selects between the two values.
            int outflags;
            if (m_multiple) {
                outflags = 3;
            }
            else {
                outflags = 1;
            }
            try {
                // A file name that resolves to a local Path is written directly with the flags and
                // encoding; when resolveToPath returns null the URL is written through
                // openPutExporter instead. Path and URL errors are rethrown below as
                // InvalidSettingsException carrying only their message.
                URL url = FileUtil.toURL(m_fileName);
                Path localPath = FileUtil.resolveToPath(url);
                if (localPath != null) {
                    exporter =
                            new MolExporter(localPath.toAbsolutePath().toString(), formatBuffer.toString(), outflags, null,
                                    m_encoding);
                }
                else {
                    exporter = openPutExporter(url, formatBuffer.toString());
                }

                if (!m_multiple) {
                    exporter.setThreadCount(0);
                }
            } catch (InvalidPathException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (MalformedURLException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (IOException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (URISyntaxException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            }

            DataTableSpec inSpec = inData.getDataTableSpec();
            // The order of this array sets j for each column, and j decides which molecules are
            // written at once and how the buffered groups are ordered.
            int[] indexes = StructureColumnUtil.findStructureColumnIndexes(inSpec, m_columns.getIncludeList());
            DataRow row;

            if (m_exportType.equals("exportCol")) {
                // Hold molecules which column are not first column.
                Map<Integer, List<Molecule>> deferredMols = new TreeMap<>();

                // poll returns null once the input is used up, which ends the loop.
                while ((row = inData.poll()) != null) {

                    for (int j = 0; j < indexes.length; j++) {
                        Molecule mol;
                        DataCell cell = row.getCell(indexes[j]);
                        // A missing cell is skipped unless m_missing is set. The empty molecule
                        // made in its place still passes through the m_empty check below.
                        if (cell.isMissing()) {
                            if (!m_missing) {
                                continue;
                            }
                            mol = new Molecule();
                        }
                        else {
                            try {
                                // A cell that cannot be parsed is logged and skipped; the row's
                                // other selected columns are still handled.
                                mol = MoleculeFactory.create(cell, 2);
                            } catch (MolFormatException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                continue;
                            }
                        }

                        if (!m_empty && mol.isEmpty()) {
                            continue;
                        }

                        // For each column other than the one being exported, the column is
                        // compared by index, so a structure column never becomes a property of its
                        // own molecule.
                        if (m_includeProp) {
                            for (DataColumnSpec cspec : inSpec) {
                                String fieldName = cspec.getName();
                                int fieldIndex = inSpec.findColumnIndex(fieldName);
                                if (indexes[j] != fieldIndex) {
                                    cell = row.getCell(fieldIndex);
                                    // Missing cells add no property at all rather than an empty
                                    // one.
                                    if (cell.isMissing()) {
                                        continue;
                                    }

                                    // Other structure columns are handled only here and are never
                                    // stored as plain text. The first string from
                                    // convertToSmilingFormat is used, and a conversion failure is
                                    // logged and leaves out just that property.
                                    if (StructureColumnUtil.isStructureType(cell.getType())) {
                                        if (m_includeStruc) {
                                            // Unable to add Mol/RXNFile to Property, replace SMILES
                                            try {
                                                mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                            } catch (MolFormatException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            } catch (MolExportException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            }
                                        }
                                        continue;
                                    }

                                    // convertToMProp returns null for NaN doubles or collections
                                    // containing NaN, and that null is passed on as the property
                                    // object.
                                    if (m_includeDataType) {
                                        mol.setPropertyObject(fieldName, convertToMProp(cell));
                                    }
                                    else {
                                        mol.setProperty(fieldName, cell.toString());
                                    }
                                }
                            }
                        }

                        // Molecules from later columns are grouped by j. The map keeps the groups
                        // sorted by column position, and the groups are written in that order.
                        if (j > 0) {
                            if (deferredMols.containsKey(j)) {
                                deferredMols.get(j).add(mol);
                            }
                            else {
                                List<Molecule> list = new ArrayList<>();
                                list.add(mol);
                                deferredMols.put(j, list);
                            }
                        }
                        else {
                            // First-column molecules go out at once in row order. With columns A
                            // and B and rows 1 and 2 the file gets A1, A2, then the buffered B1,
                            // B2.
                            exporter.write(mol);
                        }

                        // Only cells that reach this point check for cancellation; skipped cells
                        // do not.
                        exec.checkCanceled();
                    }
                }

                // write molecules which column are not first column.
                for (List<Molecule> mols : deferredMols.values()) {
                    // TreeMap iterates keys in ascending order, so groups are written in the order
                    // of their column position. Every deferred molecule stays in memory until
                    // here.
                    for (Molecule mol : mols) {
                        exporter.write(mol);

                        exec.checkCanceled();
                    }
                }
            }
            else {
                // Row-by-row mode writes each row's selected columns in index order. With columns
                // A and B and rows 1 and 2 the file gets A1, B1, A2, B2, and nothing needs to be
                // buffered.
                while ((row = inData.poll()) != null) {

                    for (int j = 0; j < indexes.length; j++) {
                        Molecule mol;
                        DataCell cell = row.getCell(indexes[j]);
                        if (cell.isMissing()) {
                            if (!m_missing) {
                                continue;
                            }
                            mol = new Molecule();
                        }
                        else {
                            try {
                                mol = MoleculeFactory.create(cell, 2);
                            } catch (MolFormatException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                continue;
                            }
                        }

                        if (!m_empty && mol.isEmpty()) {
                            continue;
                        }

                        if (m_includeProp) {
                            for (DataColumnSpec cspec : inSpec) {
                                String fieldName = cspec.getName();
                                int fieldIndex = inSpec.findColumnIndex(fieldName);
                                if (indexes[j] != fieldIndex) {
                                    cell = row.getCell(fieldIndex);
                                    if (cell.isMissing()) {
                                        continue;
                                    }

                                    if (StructureColumnUtil.isStructureType(cell.getType())) {
                                        if (m_includeStruc) {
                                            // Unable to add Mol/RXNFile to Property, replace SMILES
                                            try {
                                                mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                            } catch (MolFormatException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            } catch (MolExportException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            }
                                        }
                                        continue;
                                    }

                                    if (m_includeDataType) {
                                        mol.setPropertyObject(fieldName, convertToMProp(cell));
                                    }
                                    else {
                                        mol.setProperty(fieldName, cell.toString());
                                    }
                                }
                            }
                        }

                        // Written as soon as it is built; the property rules above are the same as
                        // in exportCol mode.
                        exporter.write(mol);

                        exec.checkCanceled();
                    }
                }
            }

            // Flushes and closes on the normal path; the input is closed only after a successful
            // export.
            exporter.flush();
            exporter.close();

            inData.close();
        } catch (MolExportException e) {
            // Export, I/O and argument errors are all reported as InvalidSettingsException
            // carrying only the original message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Runs on every exit, so the exporter and the file or stream under it are closed even
            // when a write or a cancellation throws.
            if (exporter != null) {
                exporter.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        // Batch form of the export. The table can be iterated more than once, so exportCol mode
        // loops over columns outside and rows inside, re-reading the table for each column instead
        // of buffering molecules. The format setup matches the streaming path.
        CheckUtils.checkStructureDestinationFile(m_fileName);

        MolExporter exporter = null;
        try {
            // mrv:param
            String format = null;
            int i = m_formatAndOptions.indexOf(":");
            if (i > 0) {
                format = m_formatAndOptions.substring(0, i);
            }
            else {
                format = m_formatAndOptions;
            }
            String fileFormat = MFileFormatUtil.getMostLikelyMolFormat(m_fileName.toLowerCase());
            if (!format.equals(fileFormat)) {
                format = fileFormat;
                m_formatAndOptions = fileFormat;
            }

            // Image Format
            if (IMAGE_FORMATS.contains(MFileFormatUtil.getFormat(format))
                    || MFileFormatUtil.getFormat(format).equals(MFileFormat.PDF)) {
                format = createImageExporterParameter(m_formatAndOptions);
            }
            else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.CSV)) {
                // The CSV field list is taken from the spec of the first input table.
                format = createCsvHeaderList(m_formatAndOptions, inData[0].getDataTableSpec());
            }
            else {
                format = m_formatAndOptions;
            }
            StringBuffer formatBuffer = new StringBuffer();
            formatBuffer.append(format);
            if (m_outoption.length() > 0) {
                if (!format.contains(":")) {
                    formatBuffer.append(":");
                }
                else {
                    formatBuffer.append(",");
                }
                formatBuffer.append(m_outoption);
            }
            int outflags;
            if (m_multiple) {
                outflags = 3;
            }
            else {
                outflags = 1;
            }
            try {
                URL url = FileUtil.toURL(m_fileName);
                Path localPath = FileUtil.resolveToPath(url);
                if (localPath != null) {
                    exporter =
                            new MolExporter(localPath.toAbsolutePath().toString(), formatBuffer.toString(), outflags, null,
                                    m_encoding);
                }
                else {
                    exporter = openPutExporter(url, formatBuffer.toString());
                }

                if (!m_multiple) {
                    exporter.setThreadCount(0);
                }
            } catch (InvalidPathException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (MalformedURLException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (IOException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            } catch (URISyntaxException e) {
                // TODO: context?
                throw new InvalidSettingsException(e.getMessage());
            }

            BufferedDataTable dataTable = inData[0];
            DataTableSpec inSpec = dataTable.getDataTableSpec();
            int[] indexes = StructureColumnUtil.findStructureColumnIndexes(inSpec, m_columns.getIncludeList());
            // counter goes up once for every visited cell, including skipped ones, so progress
            // reaches 1.0 when all cells are done.
            int counter = 0;
            // Together with indexes.length this sets the progress denominator. For example, 10
            // rows and 2 selected columns give 20, and a counter of 5 reports 0.25.
            int rowCount = dataTable.getRowCount();

            if (m_exportType.equals("exportCol")) {
                // The outer loop over columns gives the file all molecules of the first selected
                // column, then all of the second, and so on.
                for (int j = 0; j < indexes.length; j++) {
                    for (DataRow row : dataTable) {
                        Molecule mol;
                        DataCell cell = row.getCell(indexes[j]);
                        if (cell.isMissing()) {
                            if (!m_missing) {
                                // Skipped cells still advance the counter so progress stays in
                                // step with the cells visited.
                                counter++;
                                continue;
                            }
                            mol = new Molecule();
                        }
                        else {
                            try {
                                mol = MoleculeFactory.create(cell, 2);
                            } catch (MolFormatException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                counter++;
                                continue;
                            }
                        }

                        if (!m_empty && mol.isEmpty()) {
                            counter++;
                            continue;
                        }

                        if (m_includeProp) {
                            for (DataColumnSpec cspec : inSpec) {
                                String fieldName = cspec.getName();
                                int fieldIndex = inSpec.findColumnIndex(fieldName);
                                if (indexes[j] != fieldIndex) {
                                    cell = row.getCell(fieldIndex);
                                    if (cell.isMissing()) {
                                        continue;
                                    }

                                    if (StructureColumnUtil.isStructureType(cell.getType())) {
                                        if (m_includeStruc) {
                                            // Unable to add Mol/RXNFile to Property, replace SMILES
                                            try {
                                                mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                            } catch (MolFormatException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            } catch (MolExportException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            }
                                        }
                                        continue;
                                    }

                                    if (m_includeDataType) {
                                        mol.setPropertyObject(fieldName, convertToMProp(cell));
                                    }
                                    else {
                                        mol.setProperty(fieldName, cell.toString());
                                    }
                                }
                            }
                        }

                        exporter.write(mol);

                        counter++;
                        // The message shows the counter, which counts cells rather than rows when
                        // more than one column is selected.
                        exec.setProgress(((double)counter) / (rowCount * indexes.length), "Processing row nr. " + counter);
                        exec.checkCanceled();
                    }
                }
            }
            else {
                // The outer loop over rows writes each row's selected columns together, in index
                // order.
                for (DataRow row : dataTable) {

                    for (int j = 0; j < indexes.length; j++) {
                        Molecule mol;
                        DataCell cell = row.getCell(indexes[j]);
                        if (cell.isMissing()) {
                            if (!m_missing) {
                                counter++;
                                continue;
                            }
                            mol = new Molecule();
                        }
                        else {
                            try {
                                mol = MoleculeFactory.create(cell, 2);
                            } catch (MolFormatException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                counter++;
                                continue;
                            }
                        }

                        if (!m_empty && mol.isEmpty()) {
                            counter++;
                            continue;
                        }

                        if (m_includeProp) {
                            for (DataColumnSpec cspec : inSpec) {
                                String fieldName = cspec.getName();
                                int fieldIndex = inSpec.findColumnIndex(fieldName);
                                if (indexes[j] != fieldIndex) {
                                    cell = row.getCell(fieldIndex);
                                    if (cell.isMissing()) {
                                        continue;
                                    }

                                    if (StructureColumnUtil.isStructureType(cell.getType())) {
                                        if (m_includeStruc) {
                                            // Unable to add Mol/RXNFile to Property, replace SMILES
                                            try {
                                                mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                            } catch (MolFormatException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            } catch (MolExportException e) {
                                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                            }
                                        }
                                        continue;
                                    }

                                    if (m_includeDataType) {
                                        mol.setPropertyObject(fieldName, convertToMProp(cell));
                                    }
                                    else {
                                        mol.setProperty(fieldName, cell.toString());
                                    }
                                }
                            }
                        }

                        exporter.write(mol);

                        counter++;
                        exec.setProgress(((double)counter) / (rowCount * indexes.length), "Processing row nr. " + counter);
                        exec.checkCanceled();
                    }
                }
            }

            exporter.flush();
            exporter.close();

            // Empty because the node has no output port.
            return new BufferedDataTable[] {};
        } catch (MolExportException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (exporter != null) {
                exporter.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Check license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs on every configure, before the destination and the columns are
        // examined.
        license.validate("IO Category");

        // Checking the destination here reports a bad file name while the workflow is being
        // configured, not only when it runs.
        CheckUtils.checkStructureDestinationFile(m_fileName);

        // An empty include list is filled with every structure-typed column in spec order. This
        // changes the settings model itself, so the filled list is what gets saved.
        if (m_columns.getIncludeList().size() == 0) {
            Set<String> newValue = new LinkedHashSet<>();
            for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    newValue.add(columnSpec.getName());
                }
            }
            m_columns.setIncludeList(newValue);
        }

        // Resolves the include list against the current spec before execution; the returned
        // indexes are not kept and execute looks them up again.
        StructureColumnUtil.findStructureColumnIndexes(inSpecs[0], m_columns.getIncludeList());

        return new DataTableSpec[]{};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputPortRole[] getInputPortRoles() {
        // A non-distributed streamable input sends all rows to one operator, which the single
        // exporter and its single output file depend on.
        InputPortRole in = InputPortRole.NONDISTRIBUTED_STREAMABLE;
        return new InputPortRole[] {in};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        // No output ports, matching the constructor.
        return new OutputPortRole[] {};
    }

    /**
     * Builds the MolExporter format string for image and PDF output. With "Marvin Renderer Option"
     * it appends comma-ended tokens read from the shared renderer settings after ":" or ",";
     * otherwise it appends the parameter string of the chosen document style. Width and height are
     * added in both branches only when they are positive.
     */
    private String createImageExporterParameter(String format) {
        if (m_imageExportStyle.equals("Marvin Renderer Option")) {
            MarvinRenderer renderer = MarvinRendererFactory.createRenderer();
            StringBuffer formatBuffer = new StringBuffer();

            formatBuffer.append(format);
            // A format with no options gets ":" before the first token; one that already has
            // options gets ",". For example "png" becomes "png:H_" followed by the renderer's
            // implicit-hydrogen value.
            if (!format.contains(":")) {
                formatBuffer.append(":");
            }
            else {
                formatBuffer.append(",");
            }

            formatBuffer.append("H_" + renderer.getImplicitH() + ",");
            // Only the values 0, 1 and 2 add a chirality token; any other value adds nothing.
            switch (renderer.getChiralitySupport()) {
            case 0:
                formatBuffer.append("chiral_off,");
                break;
            case 1:
                formatBuffer.append("chiral_selected,");
                break;
            case 2:
                formatBuffer.append("chiral_all,");
                break;
            default:
                break;
            }

            if (!renderer.isRgroupsVisible()) {
                formatBuffer.append("noRGroups,");
            }
            if (!renderer.isRLogicVisible()) {
                formatBuffer.append("noRLogic,");
            }
            // Size tokens are "w" or "h" followed by the number; for example a width of 300 adds
            // "w300,". The default -1 adds nothing.
            if (m_imageWidth > 0) {
                formatBuffer.append("w");
                formatBuffer.append(m_imageWidth + ",");
            }
            if (m_imageHeight > 0) {
                formatBuffer.append("h");
                formatBuffer.append(m_imageHeight + ",");
            }
            // An explicit scale is added only when the auto-scale setting is not "Auto".
            if (!renderer.getAutoScale().equals("Auto")) {
                formatBuffer.append("scale" + renderer.getScale() + ",");
            }
            formatBuffer.append("atsiz" + renderer.getAtomSize() + ",");
            formatBuffer.append("bondl" + renderer.getBondLength() + ",");
            formatBuffer.append("bondw" + renderer.getBondSpacing() + ",");
            formatBuffer.append("wireThickness" + renderer.getWireThickness() + ",");
            formatBuffer.append("stickThickness" + renderer.getStickThickness() + ",");
            formatBuffer.append("ballRadius" + renderer.getBallRadius() + ",");

            // The background is written as "#RRGGBB"; for example Color(255, 0, 16) gives
            // "#FF0010".
            formatBuffer.append(colorToHexString(renderer.getBackgroundColor()) + ",");
            if (renderer.isTransparent()) {
                formatBuffer.append("transbg,");
            }
            formatBuffer.append(renderer.getColorScheme() + ",");
            if (renderer.isSetColoringEnabled()) {
                formatBuffer.append("setcolors,");
            }
            formatBuffer.append(renderer.getRendering() + ",");
            if (renderer.isAtomMappingVisible()) {
                formatBuffer.append("amap,");
            }
            if (renderer.getAtomNumberingType() > 0) {
                formatBuffer.append("atomNumberingType" + renderer.getAtomNumberingType() + ",");
            }

            // Lone pair tokens are added only when lone pairs are shown: "lpexpl" when they are
            // not auto-calculated, "lp" when they are, plus the line-style token if enabled.
            if (renderer.isLonePairsVisible()) {
                if (!renderer.isLonePairsAutoCalculated()) {
                    formatBuffer.append("lpexpl,");
                }
                else {
                    formatBuffer.append("lp,");
                }
                if (renderer.isLonePairAsLine()) {
                    formatBuffer.append("lonePairsAsLine,");
                }
            }

            formatBuffer.append("downwedge_" + renderer.getDownWedge() + ",");
            formatBuffer.append("anybond_" + renderer.getAnyBondStyles() + ",");

            if (!renderer.isAtomSymbolsVisible()) {
                formatBuffer.append("noatsym,");
            }
            if (renderer.isValencePropertyVisible()) {
                formatBuffer.append("valprop,");
            }
            if (renderer.isEZLabelsVisible()) {
                formatBuffer.append("ez,");
            }
            formatBuffer.append("cv_" + renderer.getCarbonVisibility() + ",");
            if (renderer.isGraphInvariantVisible()) {
                formatBuffer.append("grinvVisible,");
            }
            if (renderer.isBondLengthVisible()) {
                formatBuffer.append("bondLengthVisible,");
            }
            if (renderer.isValenceErrorvisible()) {
                formatBuffer.append("valenceErrorVisible,");
            }
            if (renderer.isAbsoluteLabelsVisible()) {
                formatBuffer.append("absLabelVisible,");
            }
            // The renderer value "showOnlyWithDefinition" is written as "withDef"; every other
            // value is appended unchanged.
            if (renderer.getLigandOrderVisibility().equals("showOnlyWithDefinition")) {
                formatBuffer.append("ligandOrderVisibility_withDef,");
            }
            else {
                formatBuffer.append("ligandOrderVisibility_" + renderer.getLigandOrderVisibility() + ",");
            }
            if (renderer.isAtomPropertiesVisible()) {
                formatBuffer.append("aprop,");
            }
            if (renderer.isLigandErrorVisible()) {
                formatBuffer.append("liganderr,");
            }
            formatBuffer.append("coordBondStyle_" + renderer.getCoordinateBondStyle() + ",");
            formatBuffer.append("coordBondStyleAtMulticenter_" + renderer.getCoordinateBondStyleAtMulticenter() + ",");
            if (renderer.isChargeWithCircle()) {
                formatBuffer.append("chargeWithCircle,");
            }
            if (renderer.isOneLetterPeptideDisplay()) {
                formatBuffer.append("oneLetterPeptideDisplay,");
            }
            if (!renderer.isAminoAcidBondColoringEnabled()) {
                formatBuffer.append("disableAminoAcidBondColoring,");
            }

            // Every token above ends with a comma, so the last character is a comma whenever any
            // token was added, and it is removed here.
            if (formatBuffer.lastIndexOf(",") == formatBuffer.length() - 1) {
                formatBuffer.deleteCharAt(formatBuffer.length() - 1);
            }

            return formatBuffer.toString();
        }

        // Style branch: a trailing ":" is removed first, and the style's parameter string is then
        // appended with no separator added here.
        StringBuffer formatBuffer = new StringBuffer();
        formatBuffer.append(format);
        if (formatBuffer.lastIndexOf(":") == formatBuffer.length() - 1) {
            formatBuffer.deleteCharAt(formatBuffer.length() - 1);
        }
        DocumentStyleAPI style = new DocumentStyleAPI();
        formatBuffer.append(style.getImageExportParameterStringForStyle(m_imageExportStyle));
        if (m_imageWidth > 0) {
            // Here the size tokens come after a leading comma, because the style string does not
            // end with one. For example width 300 with height -1 adds ",w300" only.
            formatBuffer.append(",w");
            formatBuffer.append(m_imageWidth);
        }
        if (m_imageHeight > 0) {
            formatBuffer.append(",h");
            formatBuffer.append(m_imageHeight);
        }

        return formatBuffer.toString();
    }

    /**
     * Opens an exporter that writes through an output connection opened with PUT. The stream is
     * closed when the exporter cannot be created on it.
     */
    private MolExporter openPutExporter(final URL url, final String format) throws IOException {
        // Opens the URL's output connection with the PUT method and writes to its output stream;
        // this path is taken only when the file name has no local path.
        OutputStream os = FileUtil.openOutputConnection(url, "PUT").getOutputStream();
        try {
            // The exporter writes to the stream with the node's encoding; unlike the local-file
            // branch, no output flags are passed.
            return new MolExporter(os, format, true, null, m_encoding);
        } catch (Throwable t) {
            // Closing the stream before rethrowing keeps a failed constructor from leaving the
            // connection open. Java's precise rethrow lets throwing t compile under the
            // IOException clause.
            os.close();
            throw t;
        }
    }

    /**
     * Convert Color to HexString
     *
     * @param c Color
     * @return HexString
     */
    private String colorToHexString(Color c) {
        // Alpha is ignored. For example Color(10, 200, 255) gives "#0AC8FF".
        return ("#" + intToHexString(c.getRed()) + intToHexString(c.getGreen()) + intToHexString(c.getBlue()));
    }

    /**
     * Hex String from int
     *
     * @param i int
     * @return HexString(Uppercase)
     */
    private String intToHexString(int i) {
        // Masking with 0xFF keeps the low 8 bits, and one-digit results are padded; for example 5
        // gives "05".
        String hexStr = Integer.toHexString(i & 0xFF);
        hexStr = hexStr.toUpperCase();
        if (hexStr.length() == 1) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    /**
     * Appends the CSV field list of all input columns to the format string.
     *
     * @param format format string with options
     * @param inSpec input table spec
     * @return format string with the CSV field list
     */
    private String createCsvHeaderList(String format, DataTableSpec inSpec) {
        // Every input column is listed, including structure columns and columns that are not
        // exported. For example format "csv" with columns Name and MW gives "csv:fName,fMW".
        StringBuffer formatBuffer = new StringBuffer();
        formatBuffer.append(format);

        // Same separator rule as elsewhere: ":" starts the options, "," extends options that are
        // already there.
        if (!format.contains(":")) {
            formatBuffer.append(":");
        }
        else {
            formatBuffer.append(",");
        }

        StringJoiner sj = new StringJoiner(",");
        for (DataColumnSpec cspec : inSpec) {
            String fieldName = cspec.getName();
            sj.add("f" + fieldName);
        }
        formatBuffer.append(sj.toString());

        return formatBuffer.toString();
    }

    /**
     * Convert DataCell value to Property
     *
     * @param cell DataCell
     * @return Property
     */
    private MProp convertToMProp(DataCell cell) {
        MProp mprop = null;
//        StringType, LongType, DateAndTimeType, BooleanType, NominalValue
        DataType type = cell.getType();
        // IntValue is tested before DoubleValue because KNIME integer cells are also
        // DoubleValue-compatible; the reverse order would turn integer columns into double
        // properties.
        if (type.isCompatible(IntValue.class)) {
            int i = ((IntValue)cell).getIntValue();
            mprop = new MIntegerProp(i);
        }
        else if (type.isCompatible(DoubleValue.class)) {
            double d = ((DoubleValue)cell).getDoubleValue();
            // A NaN double produces no property object at all, and the caller receives null.
            if (Double.isNaN(d)) {
                // Double Missing
                return null;
            }
            mprop = new MDoubleProp(d);
        }
        else if (type.isCompatible(CollectionDataValue.class)) {
            // The element type of the collection decides the array type; size is used to allocate
            // the array before the elements are copied in.
            DataType elementType = ((CollectionDataValue)cell).getElementType();
            int size = ((CollectionDataValue)cell).size();
            if (elementType.isCompatible(IntValue.class)) {
                int[] c = new int[size];
                int index = 0;
                for (DataCell elementCell : (CollectionDataValue)cell) {
                    int i = ((IntValue)elementCell).getIntValue();
                    c[index] = i;
                    index++;
                }
                mprop = new MIntegerArrayProp(c);
            }
            else if (elementType.isCompatible(DoubleValue.class)) {
                double[] c = new double[size];
                int index = 0;
                for (DataCell elementCell : (CollectionDataValue)cell) {
                    double d = ((DoubleValue)elementCell).getDoubleValue();
                    // A single NaN element makes the whole property null rather than a shortened
                    // array.
                    if (Double.isNaN(d)) {
                        // contains Double Missing
                        return null;
                    }
                    c[index] = d;
                    index++;
                }
                mprop = new MDoubleArrayProp(c);
            }
            else {
                // Collections of any other element type become one string property holding the
                // cell's text.
                mprop = new MStringProp(cell.toString());
            }
        }
        else {
            // Every remaining type is stored as its toString text.
            mprop = new MStringProp(cell.toString());
        }

        return mprop;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // The operator keeps no internals. runFinal casts input 0 to a RowInput and calls the
        // private streaming execute with a null output, since the node has no output ports.
        return new StreamableOperator() {
            @Override
            public StreamableOperatorInternals saveInternals() {
                return null;
            }

            @Override
            public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec) throws Exception {
                RowInput in = (RowInput)inputs[0];
                RowOutput out = null;

                MolExporterNodeModel.this.execute(in, out, exec);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // These keys must match those read in loadValidatedSettingsFrom and validateSettings;
        // renaming one here without the others stops saved settings from loading.
        settings.addString("file_name", m_fileName);
        settings.addString("formatAndOptions", m_formatAndOptions);
        settings.addString("encoding", m_encoding);
        settings.addBoolean("multiple", m_multiple);
        m_columns.saveSettingsTo(settings);
        settings.addString("exportType", m_exportType);
        settings.addBoolean("includeProp", m_includeProp);
        settings.addBoolean("includeStruc", m_includeStruc);
        settings.addBoolean("includeDataType", m_includeDataType);
        settings.addBoolean("empty", m_empty);
        settings.addBoolean("missing", m_missing);
        settings.addString("outoption", m_outoption);
        settings.addInt("imageWidth", m_imageWidth);
        settings.addInt("imageHeight", m_imageHeight);
        settings.addString("imageExportStyle", m_imageExportStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // file_name, multiple, exportType, includeProp, includeStruc, imageWidth and imageHeight
        // are required. The other keys are read with defaults, so settings that lack them still
        // load.
        m_fileName = settings.getString("file_name");
        m_formatAndOptions = settings.getString("formatAndOptions", MFileFormatUtil.getFormat("mrv").getName());
        m_encoding = settings.getString("encoding", Charset.defaultCharset().name());
        m_multiple = settings.getBoolean("multiple");
        m_columns.loadSettingsFrom(settings);
        m_exportType = settings.getString("exportType");
        m_includeProp = settings.getBoolean("includeProp");
        m_includeStruc = settings.getBoolean("includeStruc");
        m_includeDataType = settings.getBoolean("includeDataType", false);
        m_empty = settings.getBoolean("empty", true);
        m_missing = settings.getBoolean("missing", false);
        m_outoption = settings.getString("outoption", "");
        m_imageWidth = settings.getInt("imageWidth");
        m_imageHeight = settings.getInt("imageHeight");
        m_imageExportStyle = settings.getString("imageExportStyle", "Marvin Renderer Option");

        // Adds the loaded name to the shared history, so every successful load records its
        // destination.
        FILE_HISTORY.add(m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        String fileName = settings.getString("file_name");
        // The format implied by the file name is checked before any other key is read.
        CheckUtils.checkStructureFileFormat(fileName);
        settings.getString("formatAndOptions", MFileFormatUtil.getFormat("mrv").getName());
        settings.getString("encoding", Charset.defaultCharset().name());
        settings.getBoolean("multiple");
        // Validating a clone rejects an empty include list without touching m_columns. An empty
        // list is refused here, while configure fills an empty list on its own.
        SettingsModelFilterString columns = (SettingsModelFilterString)m_columns.createCloneWithValidatedValue(settings);
        if (columns.getIncludeList().size() == 0) {
            throw new InvalidSettingsException("No structure specified.");
        }
        m_columns.validateSettings(settings);
        settings.getString("exportType");
        settings.getBoolean("includeProp");
        settings.getBoolean("includeStruc");
        settings.getBoolean("includeDataType", false);
        settings.getBoolean("empty", true);
        settings.getBoolean("missing", false);
        settings.getString("outoption", "");

        // For image and PDF targets only a size of exactly 0 is rejected; negative values pass and
        // mean "not set". For example width -1 with png is accepted, but width 0 is not.
        int imageWidth = settings.getInt("imageWidth");
        int imageHeight = settings.getInt("imageHeight");
        String format = MFileFormatUtil.getMostLikelyMolFormat(fileName.toLowerCase());
        if ((IMAGE_FORMATS.contains(MFileFormatUtil.getFormat(format)) || MFileFormatUtil.getFormat(format).equals(MFileFormat.PDF))
                && ((imageWidth == 0) || (imageHeight == 0))
                ) {
            throw new InvalidSettingsException("Image sizes must be positive numbers.");
        }

        // Read with its default, like the other optional keys, so a missing style does not fail
        // validation.
        settings.getString("imageExportStyle", "Marvin Renderer Option");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // No internals
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // No internals
    }

}
