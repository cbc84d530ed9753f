/*
 * Reads chemical structure records from a file whose location comes from a string flow variable,
 * and emits one row per record: a structure cell followed by property cells. Both configure and
 * execute resolve the variable into m_fileName, pre-check the file with CheckUtils and call
 * createOutSpec. createOutSpec picks an import format from the file name, or failing that from the
 * connection's content type via MIME_TYPES. It then samples records to give each property an Int,
 * Double or String column type, and records each trimmed column name against its original property
 * key in m_propertyKeyMap. execute counts records in a first pass, then rewinds or reopens the
 * file and builds each row by walking the output spec, so cells follow the spec's column order.
 * reset clears the key map, and the save, validate and load trio persists the dialog settings
 * under fixed keys.
 */
package jp.co.selnevio.cheminfo.jchem.variablemolimporter;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.knime.core.data.StringValue;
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
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.FileUtil;

/**
 * Node model with one flow-variable input port and one data-table output port; the dialog settings
 * live in the fields below.
 */
final class VariableMolImporterNodeModel extends NodeModel {

    /** The logger instance. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(
            VariableMolImporterNodeModel.class);

    /**
     * Maps a content-type string to an import format, consulted only when the file name gives no
     * format. Lookup takes the first key, in insertion order, that occurs inside the content type.
     */
    static final Map<String, MFileFormat> MIME_TYPES = new LinkedHashMap<>();

    static {
        // Only formats that report a MIME type are added; a later format with the same MIME type
        // replaces the earlier mapping.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null,
                2L, 258L);
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].getMIMEType() != null)
                MIME_TYPES.put(formats[i].getMIMEType(), formats[i]);
        }
        // These office and text document types all map to D2S. Putting an existing key replaces
        // its format but keeps its original place in the LinkedHashMap order.
        MIME_TYPES.put("text/html", MFileFormat.D2S);
        MIME_TYPES.put("text/plain", MFileFormat.D2S);
        MIME_TYPES.put("text/xml", MFileFormat.D2S);
        MIME_TYPES.put("application/msword", MFileFormat.D2S);
        MIME_TYPES.put(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.ms-excel", MFileFormat.D2S);
        MIME_TYPES.put(
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.ms-powerpoint", MFileFormat.D2S);
        MIME_TYPES.put(
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                MFileFormat.D2S);
        MIME_TYPES.put("application/vnd.oasis.opendocument.text",
                MFileFormat.D2S);
    }

    /**
     * Formats for which the importer's thread count is set to 0 before reading, both in
     * createOutSpec and in execute.
     */
    static final Set<MFileFormat> MULTIPLE_RECORDS_FORMATS = new LinkedHashSet<>();

    static {
        // Every format returned for these flag arguments is added.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null,
                2048L, 2048L);
        for (int i = 0; i < formats.length; i++) {
            MULTIPLE_RECORDS_FORMATS.add(formats[i]);
        }
    }

    /**
     * Name of the flow variable that holds the file location. An empty name is rejected by
     * configure and execute with "No Settings available."
     */
    private String m_variableName = "";

    /**
     * Not part of the saved settings; configure and execute overwrite it from the flow variable
     * each time they run.
     */
    private String m_fileName = "";

    /**
     * When true, createOutSpec reads every record to infer property columns; otherwise it reads
     * only m_numberOfRecords records.
     */
    private boolean m_checkWholeFile = false;

    /**
     * Sampling budget for column typing. With 100, records 1 to 100 are typed and the 101st read
     * drives the counter to -1 and stops the loop.
     */
    private int m_numberOfRecords = 100;

    /**
     * When true, a String column named m_molNameColumnName carries each molecule's name.
     */
    private boolean m_molName = false;

    private String m_molNameColumnName = "";

    /**
     * When true, a String column named m_commentColumnName carries each molecule's comment.
     */
    private boolean m_comment = false;

    private String m_commentColumnName = "";

    /**
     * When true, a String column named m_fileNameColumnName, placed last, repeats m_fileName on
     * every row.
     */
    private boolean m_addFileName = false;

    private String m_fileNameColumnName = "";

    /**
     * When true, the structure column uses m_structureName and m_structureType; otherwise it is
     * named "Molecule" and uses the default type.
     */
    private boolean m_changeStructureOutput = false;

    private String m_structureName = "Molecule";

    private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

    /**
     * Maps trimmed column name to the original property key, so execute can fetch the property
     * from the molecule. Filled by createOutSpec and emptied only by reset.
     */
    private final Map<String, String> m_propertyKeyMap = new LinkedHashMap<>();

    /**
     * Constructor for the node model.
     */
    VariableMolImporterNodeModel() {
        // One flow-variable input port and one buffered-table output port.
        super(new PortType[] {
                FlowVariablePortObject.TYPE }, new PortType[] {
                        BufferedDataTable.TYPE });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData,
            final ExecutionContext exec) throws Exception {
        // Only an empty name is rejected here; a null name passes this check.
        if (m_variableName != null && m_variableName.length() == 0) {
            throw new InvalidSettingsException("No Settings available.");
        }

        // The map holds at most the single requested variable, built from the value peeked from
        // the stack.
        final Map<String, FlowVariable> stack = createStack(m_variableName);

        final FlowVariable var = stack.get(m_variableName);
        if (var == null) {
            throw new InvalidSettingsException(
                    "File location variable (" + m_variableName + ") is not on the stack.");
        }
        // Non-string variables are refused before their value is used as a path.
        if (!var.getType().equals(FlowVariable.Type.STRING)) {
            throw new InvalidSettingsException(
                    "Selected file location variable (" + m_variableName + ") is not of type string.");
        }

        // An empty location usually means the upstream node has not run yet, hence the message.
        if (var.getStringValue() == null || var.getStringValue().isEmpty()) {
            throw new InvalidSettingsException(
                    "File location variable (" + m_variableName + ") is not set. Execute predecessor.");
        }

        // The location is read again at execute time, so a value changed since configure is the
        // one imported.
        m_fileName = var.getStringValue();

        // 入力ファイルの事前チェック
        CheckUtils.checkStructureSourceFile(m_fileName);

        // Declared outside the try so the finally block can close whichever importer is current.
        MolImporter importer = null;
        try {
            // 出力TableSpec生成
            final DataTableSpec outSpec = createOutSpec();

            final BufferedDataContainer container = exec
                    .createDataContainer(outSpec);

            // オプション取得
            String opts = MFileFormatUtil.getMostLikelyMolFormat(m_fileName);
            if (opts == null) {
                // 拡張子では取得できない場合はURLConnectionから取得を試みる
                URLConnection urlConnection = FileUtil.toURL(m_fileName)
                        .openConnection();
                // The content type is taken from the connection; the stream is opened only to be
                // closed again.
                String contentType = urlConnection.getContentType();
                try {
                    urlConnection.getInputStream().close();
                } catch (IOException e) {
                    // The content type has already been read.
                }
                // The first key contained in the content type wins; for example "text/plain;
                // charset=UTF-8" contains "text/plain" and selects D2S. With no match, opts stays
                // null and the importer receives null options.
                for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES
                        .entrySet()) {
                    if (contentType != null
                            && contentType.indexOf(mimeType.getKey()) >= 0) {
                        opts = mimeType.getValue().getName();
                        break;
                    }
                }
            }
            // This first importer is used only to count records for the progress bar.
            importer = new MolImporter(
                    FileUtil.openInputStream(m_fileName), opts);
            if (opts != null
                    && MULTIPLE_RECORDS_FORMATS
                            .contains(MFileFormatUtil.getFormat(opts))) {
                // 複数レコード形式ではスレッド数を0に設定
                importer.setThreadCount(0);
            }
            // Denominator for the progress fraction in the second pass.
            int recordCount = 0;
            // A MolFormatException from skipRecord is logged with the record number and the inner
            // loop resumes. The loop ends only when skipRecord returns false.
            while (true) {
                // READ Failrecord and log the record number to the log file
                try {
                    while (importer.skipRecord()) {
                        // Only records that skip without error are counted.
                        recordCount++;
                        exec.setProgress("Reading structures...");
                        exec.checkCanceled();
                    }
                    break;
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount()
                            + " : " + e.getMessage(), e);
                }
            }
            // A rewindable importer is moved back to record 0. Otherwise it is closed and a fresh
            // one is opened with the same options and thread setting.
            if (importer.isRewindable()) {
                importer.seekRecord(0, null);
            } else {
                importer.close();
                importer = new MolImporter(
                        FileUtil.openInputStream(m_fileName), opts);
                if (opts != null && MULTIPLE_RECORDS_FORMATS
                        .contains(
                                MFileFormatUtil.getFormat(opts))) {
                    // 複数レコード形式ではスレッド数を0に設定
                    importer.setThreadCount(0);
                }
            }

            // Zero-based index of the next row; it also forms the row key.
            int counter = 0;
            Molecule mol = null;
            // Same recovery pattern as the counting pass: a record that fails to parse is logged
            // and reading continues with the next one.
            while (true) {
                // READ Failrecord and log the record number to the log file
                try {
                    while ((mol = importer.read()) != null) {
                        // Holds the field cells for one row, in the order the non-structure
                        // columns appear in outSpec.
                        List<DataCell> cells = new ArrayList<>();
                        // プロパティカラムの作成
                        for (final DataColumnSpec cspec : outSpec) {
                            // The structure column is skipped here because it is built separately
                            // into molRow.
                            if (StructureColumnUtil
                                    .isStructureType(cspec.getType())) {
                                continue;
                            }
                            String propertyKey = cspec.getName();
                            // Precedence when names coincide: molecule name, then comment, then
                            // file name, then a molecule property.
                            if (m_molName
                                    && propertyKey.equals(m_molNameColumnName)) {
                                cells.add(new StringCell(mol.getName()));
                            } else if (m_comment && propertyKey
                                    .equals(m_commentColumnName)) {
                                cells.add(new StringCell(mol.getComment()));
                            } else if (m_addFileName && propertyKey
                                    .equals(m_fileNameColumnName)) {
                                cells.add(new StringCell(m_fileName));
                            } else {
                                // The map turns the column name back into the property key as it
                                // appears in the file.
                                String property = MPropHandler.convertToString(
                                        mol.properties(),
                                        m_propertyKeyMap.get(propertyKey));
                                // Each value is parsed by the type createOutSpec chose for its
                                // column. For example, "12.5" in a column typed Int from the
                                // sampled records fails parseInt and becomes a missing cell.
                                if (property != null) {
                                    try {
                                        final DataType type = cspec.getType();
                                        if (type.isCompatible(
                                                IntValue.class)) {
                                            cells.add(new IntCell(
                                                    Integer.parseInt(property)));
                                        } else if (type.isCompatible(
                                                DoubleValue.class)) {
                                            cells.add(new DoubleCell(Double
                                                    .parseDouble(property)));
                                        } else {
                                            cells.add(new StringCell(property));
                                        }
                                    } catch (final NumberFormatException e) {
                                        cells.add(DataType.getMissingCell());
                                    }
                                } else {
                                    // A record without this property gets a missing cell, keeping
                                    // the row aligned with the spec.
                                    cells.add(DataType.getMissingCell());
                                }
                            }
                        }

                        // Row keys follow the read order, e.g. the first row uses counter 0.
                        final RowKey rowId = RowKey.createRowKey(counter);
                        DataRow molRow = null;
                        try {
                            // Uses the same condition and type as createOutSpec, so each structure
                            // cell matches the structure column's declared type.
                            if (m_changeStructureOutput) {
                                molRow = new DefaultRow(rowId,
                                        StructureCellFactory.create(mol,
                                                StructureDataType.getType(
                                                        m_structureType)));
                            } else {
                                molRow = new DefaultRow(rowId,
                                        StructureCellFactory.create(mol,
                                                StructureDataType.getType(
                                                        OutputOptionsPanel.DEFAULT_TYPE)));
                            }
                        } catch (IOException e) {
                            // Marvinのデータ変換でエラーが発生した場合はMissingCellとする
                            LOGGER.warn("Record " + importer.getRecordCount()
                                    + " : " + e.getMessage(), e);
                            // A failed structure conversion still emits the row, with a missing
                            // structure cell and the property cells intact.
                            molRow = new DefaultRow(rowId,
                                    DataType.getMissingCell());
                        }
                        final DataRow fldRow = new DefaultRow(rowId, cells);
                        // The structure cell comes first, then the field cells, matching the
                        // spec's order of structure column then field columns.
                        final DataRow allRow = new JoinedRow(molRow, fldRow);
                        container.addRowToTable(allRow);

                        // The fraction uses counter before it is incremented. With recordCount 4,
                        // the third row reports 2/4 = 0.5 and the message "Processing row nr. 3".
                        exec.setProgress(counter / (double) recordCount,
                                "Processing row nr. " + (++counter));
                        exec.checkCanceled();
                    }
                    break;
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : "
                            + e.getMessage(), e);
                }
            }
            container.close();

            return new BufferedDataTable[] { container.getTable() };
        } catch (MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final InvalidPathException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MalformedURLException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Closes the counting importer or its replacement, whichever is current.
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
        // Once emptied, the map is refilled on the next createOutSpec call from configure or
        // execute.
        m_propertyKeyMap.clear();
    }

    /**
     * peek variables from stack
     *
     * @param varname
     *            variable requested
     * @return map from variable name to FlowVariable for requested names
     */
    private Map<String, FlowVariable> createStack(final String varname) {
        // Reads the variable's current value as a string from the flow-variable stack.
        final String loc = peekFlowVariableString(varname);
        // Wraps the peeked value in a new FlowVariable under the same name, so callers can look it
        // up by that name.
        final FlowVariable flowVar = new FlowVariable(varname, loc);

        Map<String, FlowVariable> stack = new HashMap<>();
        if (flowVar != null) {
            stack.put(varname, flowVar);
        }
        return stack;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {

        // License validation for this category runs before any settings check.
        final LicenseManager license = LicenseManager.getInstance();
        license.validate("IO Category");


        // The variable checks below mirror those in execute, so configuration problems surface
        // before execution.
        if (m_variableName != null && m_variableName.length() == 0) {
            throw new InvalidSettingsException("No Settings available.");
        }

        final Map<String, FlowVariable> stack = createStack(m_variableName);

        final FlowVariable var = stack.get(m_variableName);
        if (var == null) {
            throw new InvalidSettingsException(
                    "File location variable (" + m_variableName + ") is not on the stack.");
        }
        if (!var.getType().equals(FlowVariable.Type.STRING)) {
            throw new InvalidSettingsException(
                    "Selected file location variable (" + m_variableName + ") is not of type string.");
        }

        if (var.getStringValue() == null || var.getStringValue().isEmpty()) {
            throw new InvalidSettingsException(
                    "File location variable (" + m_variableName + ") is not set. Execute predecessor.");
        }

        m_fileName = var.getStringValue();

        // 入力ファイルの事前チェック
        CheckUtils.checkStructureSourceFile(m_fileName);

        // Building the spec opens and reads the file at configure time, up to the sampling budget
        // or the whole file, and fills m_propertyKeyMap.
        final DataTableSpec outSpec = createOutSpec();

        return new DataTableSpec[] { outSpec };
    }

    /**
     * Builds the output spec: a single structure column, then optional name and comment columns,
     * then one column per sampled property, then an optional file-name column. Property types come
     * from reading the file, and each included property is recorded in m_propertyKeyMap. Format
     * and I/O failures become InvalidSettingsException.
     */
    @SuppressWarnings("deprecation")
    private DataTableSpec createOutSpec() throws InvalidSettingsException {
        MolImporter importer = null;

        try {
            // LinkedHashMap keeps properties in first-seen order, which becomes the order of the
            // property columns.
            Map<String, DataType> propertyMap = new LinkedHashMap<>();
            // Remaining sampling budget, decremented once per record read when m_checkWholeFile is
            // false.
            int counter = m_numberOfRecords;

            // オプション取得
            String opts = MFileFormatUtil.getMostLikelyMolFormat(m_fileName);
            if (opts == null) {
                // 拡張子では取得できない場合はURLConnectionから取得を試みる
                URLConnection urlConnection = FileUtil.toURL(m_fileName)
                        .openConnection();
                String contentType = urlConnection.getContentType();
                try {
                    urlConnection.getInputStream().close();
                } catch (IOException e) {
                    // The content type has already been read.
                }
                for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES
                        .entrySet()) {
                    if (contentType != null
                            && contentType.indexOf(mimeType.getKey()) >= 0) {
                        opts = mimeType.getValue().getName();
                        break;
                    }
                }
            }
            // For OSRA no records are read, so the spec contains no property columns, only the
            // structure column and the optional name, comment and file-name columns.
            if (opts == null
                    || !MFileFormatUtil.getFormat(opts).equals(MFileFormat.OSRA)) {
                importer = new MolImporter(
                        FileUtil.openInputStream(m_fileName), opts);
                // Same thread setting as in execute, so both passes read the file the same way.
                if (opts != null
                        && MULTIPLE_RECORDS_FORMATS
                                .contains(MFileFormatUtil.getFormat(opts))) {
                    // 複数レコード形式ではスレッド数を0に設定
                    importer.setThreadCount(0);
                }

                Molecule mol = null;
                while (true) {
                    // READ Failrecord and log the record number to the log file
                    try {
                        while ((mol = importer.read()) != null) {
                            if (m_checkWholeFile) {
                                // ストラクチャデータファイル内のカラムを全て抽出

                            } else {
                                // 指定された行数のストラクチャデータファイル内のカラムを抽出
                                if (--counter < 0) {
                                    break;
                                }
                            }

                            // Every property of every sampled record takes part in typing.
                            for (int i = 0; i < mol.getPropertyCount(); i++) {
                                final String propertyKey = mol.getPropertyKey(i);
                                String property = MPropHandler
                                        .convertToString(mol.properties(),
                                                propertyKey);
                                // Types only widen, from Int to Double to String. For example "5"
                                // gives Int, a later "2.5" widens it to Double, and a later "n/a"
                                // makes it String, where it stays.
                                DataType type = propertyMap.get(propertyKey);
                                if (type == null) {
                                    try {
                                        Integer.parseInt(property);
                                        propertyMap.put(propertyKey,
                                                IntCell.TYPE);
                                        // An int value settles the type as Int, so the Double test
                                        // is skipped.
                                        continue;
                                    } catch (NumberFormatException e1) {
                                    }
                                    try {
                                        Double.parseDouble(property);
                                        propertyMap.put(propertyKey,
                                                DoubleCell.TYPE);
                                    } catch (NumberFormatException e2) {
                                        propertyMap.put(propertyKey,
                                                StringCell.TYPE);
                                    }
                                } else if (type.isCompatible(IntValue.class)) {
                                    try {
                                        Integer.parseInt(property);
                                        propertyMap.put(propertyKey,
                                                IntCell.TYPE);
                                    } catch (NumberFormatException e1) {
                                        try {
                                            Double.parseDouble(property);
                                            propertyMap.put(propertyKey,
                                                    DoubleCell.TYPE);
                                        } catch (NumberFormatException e2) {
                                            propertyMap.put(propertyKey,
                                                    StringCell.TYPE);
                                        }
                                    }
                                } else if (type
                                        .isCompatible(DoubleValue.class)) {
                                    try {
                                        Double.parseDouble(property);
                                        propertyMap.put(propertyKey,
                                                DoubleCell.TYPE);
                                    } catch (NumberFormatException e1) {
                                        propertyMap.put(propertyKey,
                                                StringCell.TYPE);
                                    }
                                } else if (type
                                        .isCompatible(StringValue.class)) {
                                    propertyMap.put(propertyKey,
                                            StringCell.TYPE);
                                } else {
                                    propertyMap.put(propertyKey,
                                            StringCell.TYPE);
                                }
                            }
                        }
                        // Ends the outer loop once read returns null or the sampling budget stops
                        // the inner loop.
                        break;
                    } catch (MolFormatException e) {
                        // A record that fails to parse is logged and sampling continues; the
                        // budget is not refunded for it.
                        LOGGER.warn("Record " + importer.getRecordCount()
                                + " : " + e.getMessage(), e);
                    }
                }
                importer.close();
            }

            DataColumnSpec molColSpec = null;
            // Same choice as in execute, so the declared type matches the cells that execute
            // creates.
            if (m_changeStructureOutput) {
                molColSpec = new DataColumnSpecCreator(m_structureName,
                        StructureDataType.getType(m_structureType))
                                .createSpec();
            } else {
                molColSpec = new DataColumnSpecCreator("Molecule",
                        StructureDataType
                                .getType(OutputOptionsPanel.DEFAULT_TYPE))
                                        .createSpec();
            }
            final DataTableSpec molTableSpec = new DataTableSpec(molColSpec);

            // Field column order: molecule name, comment, properties in first-seen order, file
            // name last.
            List<DataColumnSpec> fieldColSpecs = new ArrayList<>();
            if (m_molName) {
                fieldColSpecs.add(new DataColumnSpecCreator(m_molNameColumnName,
                        StringCell.TYPE).createSpec());
            }
            if (m_comment) {
                fieldColSpecs.add(new DataColumnSpecCreator(m_commentColumnName,
                        StringCell.TYPE).createSpec());
            }
            for (final Map.Entry<String, DataType> pair : propertyMap
                    .entrySet()) {
                final String propertyKey = pair.getKey();
                final DataType propertyType = pair.getValue();
                // The clash test uses the trimmed key. For example, a property " Molecule " trims
                // to "Molecule" and is dropped while the structure column uses the default name.
                final String columnName = propertyKey.trim();
                if (molColSpec.getName().equals(columnName)
                        || (m_molName && m_molNameColumnName.equals(columnName))
                        || (m_comment && m_commentColumnName.equals(columnName))
                        || (m_addFileName && m_fileNameColumnName.equals(columnName))) {
                    continue;
                }
                // The column itself is created with the untrimmed key, while the map is keyed by
                // the trimmed form.
                fieldColSpecs.add(new DataColumnSpecCreator(propertyKey,
                        propertyType).createSpec());
                m_propertyKeyMap.put(propertyKey.trim(), propertyKey);
            }
            if (m_addFileName) {
                fieldColSpecs.add(new DataColumnSpecCreator(m_fileNameColumnName,
                        StringCell.TYPE).createSpec());
            }
            final DataTableSpec fieldTableSpec = new DataTableSpec(
                    fieldColSpecs
                            .toArray(new DataColumnSpec[fieldColSpecs.size()]));

            // 出力TableSpecの作成
            return new DataTableSpec(molTableSpec, fieldTableSpec);
        } catch (MolFormatException e) {
            // Format, path, URL and I/O errors are all reported as InvalidSettingsException with
            // the original message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final InvalidPathException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MalformedURLException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Closing the importer can throw too; that failure is also reported as
            // InvalidSettingsException.
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException e) {
                    throw new InvalidSettingsException(e.getMessage());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // m_fileName is not saved because it is taken from the flow variable on every configure
        // and execute.
        settings.addString("variable_name", m_variableName);
        settings.addBoolean("checkWholeFile", m_checkWholeFile);
        settings.addInt("numberOfRecords", m_numberOfRecords);
        settings.addBoolean("molName", m_molName);
        settings.addString("molNameColumnName", m_molNameColumnName);
        settings.addBoolean("comment", m_comment);
        settings.addString("commentColumnName", m_commentColumnName);
        settings.addBoolean("addFileName", m_addFileName);
        settings.addString("fileNameColumnName", m_fileNameColumnName);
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

        // Keys read without a default must be present, or the settings read throws
        // InvalidSettingsException.
        m_variableName = settings.getString("variable_name");
        m_checkWholeFile = settings.getBoolean("checkWholeFile");
        m_numberOfRecords = settings.getInt("numberOfRecords");
        m_molName = settings.getBoolean("molName");
        m_molNameColumnName = settings.getString("molNameColumnName");
        m_comment = settings.getBoolean("comment");
        m_commentColumnName = settings.getString("commentColumnName");
        // The file-name option has defaults, so settings without these keys load with the option
        // off and an empty column name.
        m_addFileName = settings.getBoolean("addFileName", false);
        m_fileNameColumnName = settings.getString("fileNameColumnName", "");
        m_changeStructureOutput = settings
                .getBoolean("changeStructureOutput");
        m_structureName = settings.getString("structureName");
        m_structureType = settings.getString("structureType");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Each key is read once here so a missing key fails validation before
        // loadValidatedSettingsFrom changes any field.
        settings.getString("variable_name");
        settings.getBoolean("checkWholeFile");
        settings.getInt("numberOfRecords");
        final boolean molName = settings.getBoolean("molName");
        final String molNameColumnName = settings.getString("molNameColumnName");
        // An enabled option needs a non-empty column name; molName true with "" fails here.
        if (molName && molNameColumnName != null && molNameColumnName.length() == 0) {
            throw new InvalidSettingsException("MolName column name is invalid.");
        }
        final boolean comment = settings.getBoolean("comment");
        final String commentColumnName = settings.getString("commentColumnName");
        if (comment && commentColumnName != null && commentColumnName.length() == 0) {
            throw new InvalidSettingsException("Comment column name is invalid.");
        }
        // Uses the same defaults as loadValidatedSettingsFrom, so settings without these keys pass
        // validation.
        final boolean addFileName = settings.getBoolean("addFileName", false);
        final String fileNameColumnName = settings.getString("fileNameColumnName", "");
        if (addFileName && fileNameColumnName != null && fileNameColumnName.length() == 0) {
            throw new InvalidSettingsException("File name column name is invalid.");
        }
        final boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
        final String structureName = settings.getString("structureName");
        if (changeStructureOutput && structureName != null && structureName.length() == 0) {
            throw new InvalidSettingsException("Structure column name is invalid.");
        }
        // Only presence of the type key is checked; its value is not validated here.
        settings.getString("structureType");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {

    }

}
