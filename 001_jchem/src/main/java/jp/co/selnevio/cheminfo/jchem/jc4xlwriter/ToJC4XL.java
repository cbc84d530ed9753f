/*
 * Writes a KNIME input table into an Excel sheet, adding chemical structures through the JChem
 * Excel API and all other cells through Apache POI. A ToJC4XL is built on either a
 * BufferedDataTable or a streamed RowInput, and that choice decides whether convert or
 * streamableConvert applies. Each conversion opens or creates the workbook, opens the output,
 * makes a new uniquely named sheet, optionally writes a header, and then writes one sheet row per
 * input row. It closes the output in a finally block. The workbook lives in the shared m_wb field,
 * and the style, sheet and anchor helpers read it, so they must run only after a conversion has
 * set it.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlwriter;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.documents.jchemexcel.JChemExcelAPI;
import chemaxon.struc.Molecule;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.data.image.png.PNGImageValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.util.FileUtil;

/**
 * Holds one input and one target path per instance; the sheet name can be changed between runs,
 * and each run sets the limit and workbook anew.
 */
final class ToJC4XL {
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(ToJC4XL.class);

    /**
     * Font name, size in points and normal and bold weights, shared by the default and header
     * styles.
     */
    private static final String DEFFont = "Arial";

    private static final short DEFFontHeight = 10;

    private static final short DEFFontWeight = Font.BOLDWEIGHT_NORMAL;

    private static final short BOLDFontWeight = Font.BOLDWEIGHT_BOLD;

    /**
     * Height in points given to every data row before a height from its images replaces it.
     */
    private static final short DEFCellHeight = 75;

    private static final short DEFCellWidth = 75;

    /**
     * Factor from image pixels to row-height points: a 100-pixel image gives (int) (100 * 0.76) =
     * 76 points.
     */
    private static final double PIXELS_TO_POINTS = 0.76;

    /**
     * Factor from pixels to POI column-width units of 1/256 of a character, applied after adding 5
     * pixels: 100 pixels give (100 + 5) * 36 = 3780 units, about 14.8 characters.
     */
    private static final double PIXELS_TO_CHARACTERS = 36;

    // Header name of the row key column
    private static final String RowKeyName = "Row ID";

    // Mapping from JChem format to JC4XL format
    private static final Map<String, String> JC4XLFormats;
    static {
        // Storing mapping from JChem's writer format to JC4XL's writer format
        // Key   -> MDocFormat
        // Value -> JChemExcelAPI's valid format
        JC4XLFormats = new LinkedHashMap<String, String>();
        JC4XLFormats.put(MFileFormat.MRV.getName(), MFileFormat.MRV.getName());
        JC4XLFormats.put(MFileFormat.CML.getName(), MFileFormat.CML.getName());

        JC4XLFormats.put(MFileFormat.MOL2.getName(), MFileFormat.MOL2.getName());
        JC4XLFormats.put(MFileFormat.MOL.getName(), MFileFormat.MOL.getName());
        JC4XLFormats.put(MFileFormat.PDB.getName(), MFileFormat.PDB.getName());
        JC4XLFormats.put(MFileFormat.RXN.getName(), MFileFormat.RXN.getName());

        // SDF columns map to the MOL format name, and SMARTS and SMILES columns map to MRV. A
        // column format absent from this map makes the lookup in the conversions return null.
        JC4XLFormats.put(MFileFormat.SDF.getName(), MFileFormat.MOL.getName());

        JC4XLFormats.put(MFileFormat.SMARTS.getName(),
                MFileFormat.MRV.getName());
        JC4XLFormats.put(MFileFormat.SMILES.getName(),
                MFileFormat.MRV.getName());
    }

    /**
     * Passed to every SXSSFWorkbook as its row window; in POI, -1 keeps all rows in memory rather
     * than flushing older rows to temporary files.
     */
    private final int m_rowCacheLimit = -1;

    // Input data table
    private BufferedDataTable m_data;

    /**
     * Streamed input, read instead of m_data when the RowInput constructor built this object.
     */
    private RowInput m_inData;

    // Input is streamable or not
    private boolean isStreamable;

    // Name of sheet; "Sheet1", the node's default, until a name is set
    private String m_sheetName = "Sheet1";

    // Excel workbook path
    private final String m_wbFile;

    // Limit the output
    private int m_limit;

    // Apache POI workbook
    private Workbook m_wb;

    /**
     * Constructor takes two parameters: Excel file and BufferedDataTable
     * values.
     *
     * @param data
     *            the data to construct.
     * @param wbFile
     *            the excel file.
     */
    ToJC4XL(final BufferedDataTable data, final String wbFile) {
        m_wbFile = wbFile;
        setDataTable(data);
        // The constructor used fixes isStreamable, which hasData and getDataTableSpec consult to
        // choose between m_data and m_inData.
        isStreamable = false;
    }

    /**
     * Constructor takes two parameters: Excel file and RowInput values.
     *
     * @param inData
     *            the data to construct.
     * @param wbFile
     *            the excel file.
     */
    ToJC4XL(final RowInput inData, final String wbFile) {
        m_wbFile = wbFile;
        setRowInput(inData);
        isStreamable = true;
    }

    /**
     * @param data
     *            the data to set
     */
    void setDataTable(final BufferedDataTable data) {
        if (m_data == data) {
            return;
        }
        m_data = data;
    }

    /**
     * @return the data
     */
    BufferedDataTable getDataTable() {
        return m_data;
    }

    /**
     * @param inData
     *            the data to set
     */
    void setRowInput(final RowInput inData) {
        if (m_inData == inData) {
            return;
        }
        m_inData = inData;
    }

    /**
     * @return the data
     */
    RowInput getRowInput() {
        return m_inData;
    }

    /**
     * @return true if there is an input data otherwise false.
     */
    boolean hasData() {
        // Only the input matching the constructor counts: a streaming object reports no data while
        // m_inData is null, even if m_data is set.
        if (isStreamable) {
            if (m_inData != null) {
                return true;
            }
            return false;
        } else {
            if (m_data != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * @return the data table spec
     */
    DataTableSpec getDataTableSpec() {
        // Returns null without input; both conversions call methods on this spec, so input must be
        // set before converting.
        if (isStreamable) {
            return hasData() ? getRowInput().getDataTableSpec() : null;
        } else {
            return hasData() ? getDataTable().getDataTableSpec() : null;
        }
    }

    /**
     *
     * @return tableSpec name if exist otherwise null.
     */
    String getTableName() {
        return hasData() ? getDataTableSpec().getName() : null;
    }

    /**
     * Sets the internal sheet name.
     *
     * @param sheetName
     *            the name of the sheet
     */
    void setSheetName(final String sheetName) {
        // A null or empty name is ignored and the earlier name, at first "Sheet1", is kept.
        if ((sheetName == null) || (sheetName.length() <= 0)) {
            return;
        }
        m_sheetName = sheetName;
    }

    /**
     * Loads the existing workbook fully into memory. Returns null when no file is there, and the
     * caller then starts a new workbook. A file that cannot be read or is no workbook is an error,
     * so that it is not overwritten. The input stream is always closed before returning.
     */
    private Workbook readWorkbook(final String wbFile) throws IOException,
            InvalidFormatException {
        Workbook wb = null;
        PushbackInputStream pis = null;
        try {
            // A FileNotFoundException or InvalidSettingsException while opening or parsing is
            // swallowed and leaves wb null. Other IOExceptions and InvalidFormatException
            // propagate to the caller.
            pis =
                    new PushbackInputStream(FileUtil.openInputStream(wbFile
                            .toString()));

            // WorkbookFactory picks the workbook kind from the file's content, so an appended .xls
            // file gives an HSSF workbook and an .xlsx file gives an XSSF one; createAnchor
            // handles both anchor kinds for this reason.
            wb = WorkbookFactory.create(pis);

        } catch (FileNotFoundException e) {
        } catch (InvalidSettingsException e) {
        } finally {
            // Errors on close are ignored, so a workbook that has already been parsed is still
            // returned.
            try {
                if (pis != null) {
                    pis.close();
                }
            } catch (IOException e) {
            }
        }

        return wb;
    }

    private Sheet createUniqueSheet(final String sheetName) {
        if (sheetName == null) {
            throw new NullPointerException("Sheet name must not be null.");
        }
        // Create a new sheet of a unique name, and return the new sheet
        int uniquifier = 1;
        // Tries the plain name first, then appends " (1)", " (2)" and so on to the original name.
        // With "Sheet1" and "Sheet1 (1)" present, the new sheet is "Sheet1 (2)", so an existing
        // sheet is never reused.
        String result = sheetName;
        while (m_wb.getSheet(result) != null) {
            result = sheetName + " (" + uniquifier + ")";
            uniquifier++;
        }
        return m_wb.createSheet(result);
    }

    /**
     * @param outputType
     * @param startColumn
     * @param startRow
     * @param addHeader
     * @param addRowKey
     * @param exec
     * @throws Exception
     */
    void convert(final String outputType, final int startColumn,
            final int startRow, final boolean addHeader,
            final boolean addRowKey, final ExecutionContext exec)
            throws Exception {
        // A limit of -1 means no limit, since the row loop checks only positive limits.
        convert(-1, outputType, startColumn, startRow, addHeader, addRowKey,
                exec);
    }

    /**
     * @param outputType
     * @param startColumn
     * @param startRow
     * @param addHeader
     * @param addRowKey
     * @param exec
     * @throws Exception
     */
    void streamableConvert(final String outputType, final int startColumn,
            final int startRow, final boolean addHeader,
            final boolean addRowKey, final ExecutionContext exec)
            throws Exception {
        // As in convert, -1 turns the row limit off.
        streamableConvert(-1, outputType, startColumn, startRow, addHeader,
                addRowKey, exec);
    }

    /**
     * Converts the BufferedDataTable with the JC4XL API.
     *
     * @param limit
     *            the limit of the rows.
     * @param outputType
     *            the type of the output file.
     * @param startColumn
     *            the start cell index.
     * @param startRow
     *            the start row index.
     * @param addHeader
     *            adds to the sheet the header.
     * @param addRowKey
     *            adds to the sheet the row key.
     * @param exec
     *            the current execution context.
     *
     * @throws Exception
     *             if something went wrong
     */
    void convert(final int limit, final String outputType,
            final int startColumn, final int startRow, final boolean addHeader,
            final boolean addRowKey, final ExecutionContext exec)
            throws Exception {
        // The row loop reads this field; a value of zero or less writes all rows.
        m_limit = limit;

        OutputStream out = null;
        try {
            // Only "append" reuses an existing file. Any other output type starts a new streaming
            // workbook, and append falls back to one when readWorkbook finds no file.
            if (outputType.equals("append")) {
                m_wb = readWorkbook(m_wbFile);
                if (m_wb == null) {
                    m_wb = new SXSSFWorkbook(m_rowCacheLimit);
                    ((SXSSFWorkbook) m_wb).setCompressTempFiles(true);
                }
            } else {
                m_wb = new SXSSFWorkbook(m_rowCacheLimit);
                ((SXSSFWorkbook) m_wb).setCompressTempFiles(true);
            }

            try {
                // Bad paths, malformed URLs and I/O failures while opening the output are all
                // rethrown as InvalidSettingsException carrying only the message.
                URL url = FileUtil.toURL(m_wbFile);

                final Path localPath = FileUtil.resolveToPath(url);

                // A URL that resolves to a local path is written through a FileOutputStream; any
                // other URL goes through an output connection opened with the PUT method.
                if (localPath != null) {
                    // FileOutputStream truncates the file on opening, so the append case must read
                    // the workbook above before this stream is created.
                    out =
                            new FileOutputStream(localPath.toAbsolutePath()
                                    .toString());
                } else {
                    out = FileUtil.openOutputConnection(url, "PUT").getOutputStream();
                }

            } catch (final InvalidPathException e) {
                throw new InvalidSettingsException(e.getMessage());
            } catch (final MalformedURLException e) {
                throw new InvalidSettingsException(e.getMessage());
            } catch (final IOException e) {
                throw new InvalidSettingsException(e.getMessage());
            }

            // Structures are added into m_wb through this API, while plain cells go directly
            // through POI, so both end up in one workbook. finish() is called after all rows,
            // before the finally block closes the stream.
            final JChemExcelAPI excelApi = new JChemExcelAPI(m_wb, out);

            final Sheet workSheet = createUniqueSheet(m_sheetName);

            // The new sheet is made active, so it is the sheet shown when the file opens.
            m_wb.setActiveSheet(m_wb.getSheetIndex(workSheet.getSheetName()));

            final CreationHelper helper = m_wb.getCreationHelper();

            // The helper and drawing are used only to place PNG images, anchored into cells by
            // createAnchor.
            final Drawing drawing = workSheet.createDrawingPatriarch();

            // Get cell style for header cells.
            final CellStyle headerStyle = createHeaderStyle();

            // Get cell style for default cells.
            final CellStyle defaultStyle = createDefaultStyle();

            // Keyed by sheet column index and sheet row index, these two maps hold the largest
            // preferred image width and height in pixels found there. They later set column widths
            // and row heights, and each picture's share of its cell.
            final Map<Integer, Integer> columnWidth =
                    new HashMap<Integer, Integer>();

            final Map<Integer, Integer> rowHeight =
                    new HashMap<Integer, Integer>();

            // Calculate the preferred size of the embedded images
            if (getDataTableSpec().containsCompatibleType(
                    PNGImageValue.class)) {
                // These start values use the same formulas as the writing pass, so the map keys
                // match real sheet indices. With startRow 3 and a header, data row 0 lands on
                // sheet row 4; with startColumn 0 and a row key, input cell 0 lands on column 1.
                final int curRow =
                        (startRow < 0) ? workSheet.getLastRowNum() : startRow;
                final int colHdrIncr = addHeader ? curRow + 1 : curRow;

                final int curCell =
                        (startColumn < 0) ? (int) workSheet.getLeftCol()
                                : startColumn;
                final int rowHdrIncr = addRowKey ? curCell + 1 : curCell;

                int dataRowIndex = 0;

                for (final DataRow dataRow : m_data) {
                    for (int j = 0; j < dataRow.getNumCells(); j++) {
                        final DataCell cell = dataRow.getCell(j);
                        if (!cell.isMissing()
                                && cell.getType().isCompatible(
                                        PNGImageValue.class)) {
                            final Dimension d =
                                    ((PNGImageValue) cell).getImageContent()
                                            .getPreferredSize();
                            final Integer curHeight =
                                    rowHeight.get(dataRowIndex + colHdrIncr);
                            final Integer curWidth =
                                    columnWidth.get(j + rowHdrIncr);
                            // Keeps the maximum: images 40 and 60 pixels high in one row leave 60
                            // as that row's height.
                            if ((curHeight == null)
                                    || (curHeight.intValue() < d.height)) {
                                rowHeight.put(dataRowIndex + colHdrIncr,
                                        d.height);
                            }
                            if ((curWidth == null)
                                    || (curWidth.intValue() < d.width)) {
                                columnWidth.put(j + rowHdrIncr, d.width);
                            }
                        }
                    }
                    dataRowIndex++;
                }
            }

            // Writing starts at the given row, or at the sheet's last row number when startRow is
            // negative; the same holds for columns with the left column.
            int curRow =
                    (startRow < 0) ? workSheet.getLastRowNum() : startRow;

            // Create header
            if (addHeader) {
                // The header row uses the bold style, and addCell copies the row style onto each
                // cell it creates.
                final Row row = workSheet.createRow(curRow++);
                row.setRowStyle(headerStyle);

                int curCell =
                        (startColumn < 0) ? (int) workSheet.getLeftCol()
                                : startColumn;

                // Add rowkey
                if (addRowKey) {
                    // When requested, the row key column comes before the data columns, in the
                    // header and in every data row.
                    addCell(row, RowKeyName, curCell++);
                }

                for (final DataColumnSpec cspec : getDataTableSpec()) {
                    final String name = cspec.getName();
                    addCell(row, name, curCell++);
                }
            }

            // Write records
            int counter = 0;
            // Used only for the progress fraction; it counts every row of the table, even when a
            // limit is set.
            final int rowCount = m_data.getRowCount();
            for (final DataRow dataRow : m_data) {
                // A positive limit stops the loop after that many rows: with m_limit 2, rows 0 and
                // 1 are written, and the loop breaks on the third.
                if ((m_limit > 0) && (counter >= m_limit)) {
                    break;
                }
                final Row row = workSheet.createRow(curRow++);
                row.setRowStyle(defaultStyle);
                // Each data row starts at DEFCellHeight points; rows holding images get their
                // height replaced after their cells are written.
                row.setHeightInPoints(DEFCellHeight);
                int curCell =
                        (startColumn < 0) ? (int) workSheet.getLeftCol()
                                : startColumn;

                // Add rowkey
                if (addRowKey) {
                    addCell(row, dataRow.getKey().getString(), curCell++);
                }

                // Cell types are checked in order: structure, integer, double, PNG image, and
                // otherwise the cell's text. Missing values and NaN doubles create no POI cell but
                // still advance curCell, which keeps the following columns under their headers.
                for (final DataCell cell : dataRow) {
                    if (!cell.isMissing()) {
                        final DataType type = cell.getType();

                        if (StructureColumnUtil.isStructureType(type)) {
                            try {
                                // Builds a molecule from the cell and adds it through the JChem
                                // API at this column and sheet row, in the format mapped from the
                                // column type.
                                final Molecule mol =
                                        MoleculeFactory.create(cell, 0);

                                // A column format not listed in JC4XLFormats gives null here.
                                final String format =
                                        JC4XLFormats.get(StructureColumnUtil
                                                .getFormat(type));

                                excelApi.addStructure(workSheet.getSheetName(),
                                        curCell, row.getRowNum(), mol,
                                        format);
                                curCell++;
                            } catch (final MolFormatException e) {
                                // Any failure while building or adding the structure only logs a
                                // warning with the row key. The cell stays empty, and the rest of
                                // the row is still written.
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            } catch (final IOException e) {
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            } catch (final Exception e) {
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            }
                            // Ends this cell's handling whether or not the structure was added.
                            continue;
                        }
                        // Integers are widened to double and written through the numeric addCell.
                        if (type.isCompatible(IntValue.class)) {
                            final int intValue =
                                    ((IntValue) cell).getIntValue();
                            addCell(row, intValue, curCell++);
                            continue;
                        }
                        if (type.isCompatible(DoubleValue.class)) {
                            final double doubleValue =
                                    ((DoubleValue) cell).getDoubleValue();
                            // NaN gets no cell; the column position stays empty.
                            if (Double.isNaN(doubleValue)) {
                                addCell(row, (String) null, curCell++);
                            } else {
                                addCell(row, doubleValue, curCell++);
                            }
                            continue;
                        }
                        if (type.isCompatible(PNGImageValue.class)) {
                            final PNGImageContent content =
                                    ((PNGImageValue) cell).getImageContent();
                            final Dimension d = content.getPreferredSize();
                            final byte[] png = content.getByteArray();
                            // A null or empty byte array adds neither a picture nor a cell, and
                            // curCell is not advanced.
                            if ((png != null) && (png.length > 0)) {
                                final Cell pictCell = row.createCell(curCell++);
                                final int pictureIdx =
                                        m_wb.addPicture(png,
                                                Workbook.PICTURE_TYPE_PNG);
                                // The ratios give this image's share of the largest image in its
                                // row and column. For example, a 50-pixel-high image in a row
                                // whose tallest image is 100 pixels gives rowRatio 0.5. The first
                                // pass stored both maximums under these same sheet indices.
                                final double rowRatio =
                                        ((double) d.height)
                                                / rowHeight.get(pictCell
                                                        .getRowIndex());
                                final double columnRatio =
                                        ((double) d.width)
                                                / columnWidth.get(pictCell
                                                        .getColumnIndex());
                                // Anchors the picture inside this single cell, scaled by the two
                                // ratios.
                                final ClientAnchor anchor =
                                        createAnchor(pictCell.getRowIndex(),
                                                pictCell.getColumnIndex(),
                                                rowRatio, columnRatio, helper);
                                drawing.createPicture(anchor, pictureIdx);
                            }
                            continue;
                        }
                        addCell(row, cell.toString(), curCell++);
                    } else {
                        addCell(row, (String) null, curCell++);
                    }
                }
                // Rows with images take the tallest image height converted to points; 100 pixels
                // become 76 points.
                if (rowHeight.containsKey(row.getRowNum())) {
                    row.setHeightInPoints(pixelsToPoints(rowHeight.get(row
                            .getRowNum())));
                }

                counter++;

                // Progress is the counter over the full table row count, and a cancel request ends
                // the run here, between rows.
                exec.setProgress((double) counter / rowCount,
                        "Processing row nr. " + counter);
                exec.checkCanceled();
            }

            // Widths are set only for columns that hold images. pixelsToCharacters(100) gives 3780
            // units, and Math.min caps the width at 255 * 256, POI's limit of 255 characters.
            for (final Integer colNum : columnWidth.keySet()) {
                workSheet.setColumnWidth(colNum, Math.min(255 * 256,
                        pixelsToCharacters(columnWidth.get(colNum))));
            }
            // finish() runs after every row is written, and the finally block closes the output
            // even if writing failed.
            excelApi.finish();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Converts the RowInput with the JC4XL API.
     *
     * @param limit
     *            the limit of the rows.
     * @param outputType
     *            the type of the output file.
     * @param startColumn
     *            the start cell index.
     * @param startRow
     *            the start row index.
     * @param addHeader
     *            adds to the sheet the header.
     * @param addRowKey
     *            adds to the sheet the row key.
     * @param exec
     *            the current execution context.
     *
     * @throws Exception
     *             if something went wrong
     */
    void streamableConvert(final int limit, final String outputType,
            final int startColumn, final int startRow, final boolean addHeader,
            final boolean addRowKey, final ExecutionContext exec)
            throws Exception {
        // Follows the same setup as convert: the limit field, then the workbook choice, then the
        // output stream, sheet and styles.
        m_limit = limit;

        OutputStream out = null;
        try {
            if (outputType.equals("append")) {
                m_wb = readWorkbook(m_wbFile);
                if (m_wb == null) {
                    m_wb = new SXSSFWorkbook(m_rowCacheLimit);
                    ((SXSSFWorkbook) m_wb).setCompressTempFiles(true);
                }
            } else {
                m_wb = new SXSSFWorkbook(m_rowCacheLimit);
                ((SXSSFWorkbook) m_wb).setCompressTempFiles(true);
            }

            try {
                URL url = FileUtil.toURL(m_wbFile);

                final Path localPath = FileUtil.resolveToPath(url);

                if (localPath != null) {
                    out =
                            new FileOutputStream(localPath.toAbsolutePath()
                                    .toString());
                } else {
                    out = FileUtil.openOutputConnection(url, "PUT").getOutputStream();
                }

            } catch (final InvalidPathException e) {
                throw new InvalidSettingsException(e.getMessage());
            } catch (final MalformedURLException e) {
                throw new InvalidSettingsException(e.getMessage());
            } catch (final IOException e) {
                throw new InvalidSettingsException(e.getMessage());
            }

            // As in convert, the workbook must already be read before the output stream above
            // replaced the file's content.
            final JChemExcelAPI excelApi = new JChemExcelAPI(m_wb, out);

            final Sheet workSheet = createUniqueSheet(m_sheetName);

            m_wb.setActiveSheet(m_wb.getSheetIndex(workSheet.getSheetName()));

            // Get cell style for header cells.
            final CellStyle headerStyle = createHeaderStyle();

            // Get cell style for default cells.
            final CellStyle defaultStyle = createDefaultStyle();

            int curRow =
                    (startRow < 0) ? workSheet.getLastRowNum() : startRow;

            // Create header
            if (addHeader) {
                final Row row = workSheet.createRow(curRow++);
                row.setRowStyle(headerStyle);

                int curCell =
                        (startColumn < 0) ? (int) workSheet.getLeftCol()
                                : startColumn;

                // Add rowkey
                if (addRowKey) {
                    addCell(row, RowKeyName, curCell++);
                }

                for (final DataColumnSpec cspec : getDataTableSpec()) {
                    final String name = cspec.getName();
                    addCell(row, name, curCell++);
                }
            }

            // Write records
            int counter = 0;
            DataRow dataRow;
            // Rows are read once from poll(), which returns null at the end of input. There is no
            // image sizing pass here, and a PNG cell falls through to the text branch.
            while ((dataRow = m_inData.poll()) != null) {
                // The row that hits the limit has already been taken from the input: with m_limit
                // 2, the third polled row is dropped without being written.
                if ((m_limit > 0) && (counter >= m_limit)) {
                    break;
                }
                final Row row = workSheet.createRow(curRow++);
                row.setRowStyle(defaultStyle);
                // Rows keep DEFCellHeight, since no image height replaces it in this method.
                row.setHeightInPoints(DEFCellHeight);
                int curCell =
                        (startColumn < 0) ? (int) workSheet.getLeftCol()
                                : startColumn;

                // Add rowkey
                if (addRowKey) {
                    addCell(row, dataRow.getKey().getString(), curCell++);
                }

                for (final DataCell cell : dataRow) {
                    if (!cell.isMissing()) {
                        final DataType type = cell.getType();

                        // Structure cells are handled as in convert: any failure is logged with
                        // the row key, and the cell is left empty.
                        if (StructureColumnUtil.isStructureType(type)) {
                            try {
                                final Molecule mol =
                                        MoleculeFactory.create(cell, 0);

                                final String format =
                                        JC4XLFormats.get(StructureColumnUtil
                                                .getFormat(type));

                                excelApi.addStructure(workSheet.getSheetName(),
                                        curCell, row.getRowNum(), mol,
                                        format);
                                curCell++;
                            } catch (final MolFormatException e) {
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            } catch (final IOException e) {
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            } catch (final Exception e) {
                                LOGGER.warn(
                                        "Row " + dataRow.getKey().getString()
                                                + " : " + e.getMessage(), e);
                                // Create an empty cell in case of exception
                                addCell(row, (String) null, curCell++);
                            }
                            continue;
                        }
                        if (type.isCompatible(IntValue.class)) {
                            final int intValue =
                                    ((IntValue) cell).getIntValue();
                            addCell(row, intValue, curCell++);
                            continue;
                        }
                        if (type.isCompatible(DoubleValue.class)) {
                            final double doubleValue =
                                    ((DoubleValue) cell).getDoubleValue();
                            if (Double.isNaN(doubleValue)) {
                                addCell(row, (String) null, curCell++);
                            } else {
                                addCell(row, doubleValue, curCell++);
                            }
                            continue;
                        }
                        addCell(row, cell.toString(), curCell++);
                    } else {
                        addCell(row, (String) null, curCell++);
                    }
                }

                counter++;

                // Only cancellation is checked between rows; no progress fraction is set here.
                exec.checkCanceled();
            }

            // finish() and the close in finally follow the same order as in convert.
            excelApi.finish();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Each call creates a new style and font in m_wb, so it runs once per conversion. It differs
     * from the header style only in the font weight.
     */
    private CellStyle createDefaultStyle() {
        final CellStyle cs = m_wb.createCellStyle();
        cs.setWrapText(true);
        final Font font = m_wb.createFont();
        font.setFontName(DEFFont);
        font.setFontHeightInPoints(DEFFontHeight);
        font.setBoldweight(DEFFontWeight);
        cs.setFont(font);
        return cs;
    }

    /**
     * Same Arial 10 wrapped style as the default, but with a bold font.
     */
    private CellStyle createHeaderStyle() {
        final CellStyle cs = m_wb.createCellStyle();
        cs.setWrapText(true);
        final Font font = m_wb.createFont();
        font.setFontName(DEFFont);
        font.setFontHeightInPoints(DEFFontHeight);
        font.setBoldweight(BOLDFontWeight);
        cs.setFont(font);
        return cs;
    }

    /**
     * NaN writes nothing, so its column position remains empty. The row's style is copied onto the
     * cell so the cell shows the same font and wrapping.
     */
    private void addCell(final Row row, final double value, final int curCell) {
        // skip NaN
        if (!Double.isNaN(value)) {
            final Cell cell = row.createCell(curCell);
            cell.setCellStyle(row.getRowStyle());
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue(value);
        }
    }

    /**
     * Null and empty strings create no cell. This is how missing values, NaN doubles and failed
     * structures end up as blanks.
     */
    private void addCell(final Row row, final String value, final int curCell) {
        // skip null and empty strings
        if ((value != null) && (value.length() > 0)) {
            final Cell cell = row.createCell(curCell);
            cell.setCellStyle(row.getRowStyle());
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(value);
        }
    }

    /**
     * Adds 5 pixels before scaling, so even 0 pixels gives 180 units.
     */
    private int pixelsToCharacters(final int pixels) {
        return (int) ((pixels + 5) * PIXELS_TO_CHARACTERS);
    }

    /**
     * Truncates toward zero: 99 pixels give (int) 75.24 = 75 points.
     */
    private int pixelsToPoints(final int pixels) {
        return (int) (pixels * PIXELS_TO_POINTS);
    }

    /**
     * Both corners lie in the same cell. The top-left corner sits at offset 1, and the
     * bottom-right offsets scale with the ratios; MOVE_AND_RESIZE makes the picture follow the
     * cell when its row or column changes size.
     */
    private ClientAnchor createAnchor(final int row, final int column,
            final double rowRatio, final double columnRatio,
            final CreationHelper helper) {
        final ClientAnchor anchor = helper.createClientAnchor();
        anchor.setAnchorType(ClientAnchor.MOVE_AND_RESIZE);
        anchor.setCol1(column);
        anchor.setRow1(row);
        anchor.setCol2(column);
        anchor.setRow2(row);
        // XSSF anchors use the larger offset scale, and other anchors use the smaller one. A
        // columnRatio of 0.5 gives dx2 = (int) (1.70688E7 * 0.5) - 1 = 8534399 for XSSF, and (int)
        // (1022 * 0.5) = 511 otherwise.
        if (anchor instanceof XSSFClientAnchor) {
            anchor.setDx1(1); // x offset inside first cell
            anchor.setDy1(1); // y offset inside first cell
            anchor.setDx2((int) (1.70688E7 * columnRatio) - 1); // x offset
                                                                // inside
                                                                // second
                                                                // cell
            anchor.setDy2((int) (5.20065E6 * rowRatio) - 1); // y offset inside
                                                             // second cell
        } else {// .xls
            anchor.setDx1(1); // x offset inside first cell
            anchor.setDy1(1); // y offset inside first cell
            anchor.setDx2((int) (1022 * columnRatio)); // x offset inside second
                                                       // cell
            anchor.setDy2((int) (254 * rowRatio)); // y offset inside second
                                                   // cell
        }
        return anchor;
    }
}
