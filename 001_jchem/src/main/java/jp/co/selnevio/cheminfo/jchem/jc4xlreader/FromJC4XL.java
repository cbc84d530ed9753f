/*
 * Reads one sheet of a spreadsheet workbook into KNIME rows, turning cells that hold chemical
 * structures into Marvin molecule cells and other cells into double or string cells. The usual
 * order is: construct with a file path, set the sheet name, call extractOutSpec to infer column
 * names and types into a map, set the resulting spec plus either a data container or a row output,
 * then call convert or streamableConvert, and finally close. Each pass takes its row and column
 * bounds from the sheet or from the optional range strings, asks the workbook reader where
 * structures sit, and then walks the POI cells. The spec is read back by column position, so it
 * must come from the same range and header setting used for conversion.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlreader;

import chemaxon.formats.documents.jchemexcel.IMoleculeMap;
import chemaxon.formats.documents.jchemexcel.IWorkbookReader;
import chemaxon.formats.documents.jchemexcel.WorkbookHandlerFactory;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.util.FileUtil;

/**
 * Helper class to convert content of another sheet in a workbook.
 * 
 */
final class FromJC4XL {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(FromJC4XL.class);

	/**
	 * Column specs here are looked up by position during conversion, one per column from the start
	 * column to the end column; a shorter spec makes getColumnSpec fail.
	 */
	private DataTableSpec m_outSpec;

	/**
	 * Target of convert, which appends rows to it; it must be set before convert is called.
	 */
	private BufferedDataContainer m_container;

	/**
	 * Target of streamableConvert, which pushes rows to it one at a time; it must be set before
	 * that call.
	 */
	private RowOutput m_outData;

	/**
	 * Stays open for the life of the workbook reader and is released only by close(), or by the
	 * constructor when the reader cannot be created.
	 */
	private PushbackInputStream m_wbStream;

	/**
	 * Created once in the constructor; each of extractOutSpec, convert and streamableConvert sets
	 * its row and column bounds again before reading, so the calls do not depend on each other's
	 * settings.
	 */
	private IWorkbookReader m_reader;

	/**
	 * Sheet that every read looks up by name; it is unset until setSheetName receives a non-empty
	 * value.
	 */
	private String m_sheetName;

	/**
	 * Constructor.
	 * 
	 * @param wbFile
	 *            The workbook file
	 * @throws IOException
	 * @throws Exception
	 */
	FromJC4XL(final String wbFile) throws IOException, Exception {
		// Wrapping in a PushbackInputStream lets the reader factory peek at the leading bytes and
		// push them back before choosing a workbook format.
		m_wbStream = new PushbackInputStream(FileUtil.openInputStream(wbFile));
		try {
			m_reader = WorkbookHandlerFactory.createWorkbookReader(m_wbStream);
		} catch (Exception e) {
			// The stream is closed here because the caller never gets an object to call close() on
			// when construction fails.
			m_wbStream.close();
			throw e;
		}
	}

	/**
	 * Close workbook.
	 * 
	 * @throws IOException
	 */
	void close() throws IOException {
		// Closing the stream ends the reader's access to the workbook, so no other method may be
		// called after this.
		if (m_wbStream != null) {
			m_wbStream.close();
		}
	}

	/**
	 * Set the out-spec.
	 * 
	 * @param outSpec
	 *            The out-spec.
	 */
	void setOutSpec(final DataTableSpec outSpec) {
		if (m_outSpec == outSpec) {
			return;
		}
		m_outSpec = outSpec;
	}

	/**
	 * Get the out-spec.
	 * 
	 * @return the out-spec.
	 */
	DataTableSpec getOutSpec() {
		return m_outSpec;
	}

	/**
	 * Set data container.
	 * 
	 * @param container
	 *            The data container.
	 */
	void setDataContainer(final BufferedDataContainer container) {
		if (m_container == container) {
			return;
		}
		m_container = container;
	}

	/**
	 * Get the data container.
	 * 
	 * @return The data container.
	 */
	BufferedDataContainer getDataContainer() {
		return m_container;
	}

	/**
	 * Set row output.
	 * 
	 * @param outData
	 *            The row output.
	 */
	void setRowOutput(final RowOutput outData) {
		if (m_outData == outData) {
			return;
		}
		m_outData = outData;
	}

	/**
	 * Get row output.
	 * 
	 * @return the row output.
	 */
	RowOutput getRowOutput() {
		return m_outData;
	}

	/**
	 * Set the sheet name.
	 * 
	 * @param sheetName
	 *            The sheet name.
	 */
	void setSheetName(final String sheetName) {
		// A null or empty name is ignored and the previously set name is kept.
		if (sheetName != null && sheetName.length() > 0) {
			m_sheetName = sheetName;
		}
	}

	/**
	 * Get the list of sheet names in the workbook.
	 * 
	 * @param wbFile
	 *            The workbook file
	 * @return An array list of sheet names.
	 */
	static ArrayList<String> getSheetNames(final String wbFile) {
		// Starts as an empty list so callers get an empty result, not null, when the file cannot
		// be opened or parsed.
		ArrayList<String> sheetNames = new ArrayList<String>();
		PushbackInputStream pis = null;
		try {
			// Opens a separate stream of its own, so this static call needs no instance and leaves
			// no instance state behind.
			pis = new PushbackInputStream(FileUtil.openInputStream(wbFile));
			IWorkbookReader reader = WorkbookHandlerFactory
					.createWorkbookReader(pis);
			// Every exception below is swallowed, so an unreadable file and a workbook without
			// sheets both yield an empty list.
			sheetNames = reader.getSheetNames();
		} catch (IOException e) {
		} catch (InvalidSettingsException e) {
		} catch (Exception e) {
		} finally {
			// The stream is closed whether or not reading succeeded; an error while closing is
			// ignored so the names already read are still returned.
			try {
				if (pis != null) {
					pis.close();
				}
			} catch (IOException e) {

			}
		}
		return sheetNames;
	}

	/**
	 * Convert the sheet to KNIME data table.
	 * 
	 * @param startRange
	 *            The start range of conversion (optional).
	 * @param endRange
	 *            The end range of conversion (optional).
	 * @param extractHeader
	 *            Extract header row from the sheet.
	 * @param exec
	 *            The execution context.
	 * @throws Exception
	 */
	void convert(final String startRange, final String endRange,
			final boolean extractHeader, final ExecutionContext exec)
			throws Exception {
		// The reader's workbook is used as a POI Workbook so the sheet can be walked cell by cell;
		// a missing sheet name ends in the exception below.
		Sheet sheet = ((Workbook) m_reader.getWorkBook()).getSheet(m_sheetName);
		if (sheet != null) {
			processSheet(sheet, startRange, endRange, extractHeader, exec);
		} else {
			LOGGER.error(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
			throw new Exception(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
		}
	}

	/**
	 * Convert input sheet to output data table.
	 * 
	 * @param startRange
	 *            The start range of conversion (optional).
	 * @param endRange
	 *            The end range of conversion(optional).
	 * @param extractHeader
	 *            Extract header row from the sheet.
	 * @param exec
	 *            The execution context.
	 * @throws Exception
	 */
	void streamableConvert(final String startRange, final String endRange,
			final boolean extractHeader, final ExecutionContext exec)
			throws Exception {
		Sheet sheet = ((Workbook) m_reader.getWorkBook()).getSheet(m_sheetName);
		// Same lookup as convert, but rows go to the row output and no progress is reported.
		if (sheet != null) {
			streamableProcessSheet(sheet, startRange, endRange, extractHeader,
					exec);
		} else {
			LOGGER.error(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
			throw new Exception(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
		}

	}

	/**
	 * Preliminary processing of the sheet to extract the properties and their
	 * data types.
	 * 
	 * @param startRange
	 *            The start range of conversion (optional).
	 * @param endRange
	 *            The end range of conversion (optional).
	 * @param extractHeader
	 *            Extract header row from the sheet.
	 * @param propertyMap
	 *            Map of properties and their data types.
	 * @throws Exception
	 */
	void extractOutSpec(final String startRange, final String endRange,
			final boolean extractHeader, final Map<String, DataType> propertyMap)
			throws Exception {
		// Fills propertyMap with one key per column in column order, then uses the cells in the
		// data rows to set each key's type.
		Sheet sheet = ((Workbook) m_reader.getWorkBook()).getSheet(m_sheetName);
		if (sheet != null) {
			// Default bounds span the first to last physical row; columns are judged from only
			// those two rows, taking the smaller first cell index and the larger last index.
			int startRow = sheet.getFirstRowNum();
			int endRow = sheet.getLastRowNum();
			int startRowFirstCol = sheet.getRow(startRow).getFirstCellNum();
			int endRowFirstCol = sheet.getRow(endRow).getFirstCellNum();
			// POI's getLastCellNum is one past the last cell, hence the minus one; a row whose
			// cells span columns 0 to 4 gives 5 - 1 = 4.
			int startRowLastCol = sheet.getRow(startRow).getLastCellNum() - 1;
			int endRowLastCol = sheet.getRow(endRow).getLastCellNum() - 1;
			int startCol = (startRowFirstCol > endRowFirstCol) ? endRowFirstCol
					: startRowFirstCol;
			int endCol = (startRowLastCol > endRowLastCol) ? startRowLastCol
					: endRowLastCol;
			// A range such as "B3" becomes zero-based row 2 and column 1 and replaces the computed
			// start; the end range works the same way, and each one is applied only when
			// non-empty.
			if (startRange != null && startRange.length() > 0) {
				CellReference startCell = new CellReference(startRange);
				startRow = (startCell.getRow());
				startCol = (startCell.getCol());
			}
			if (endRange != null && endRange.length() > 0) {
				CellReference endCell = new CellReference(endRange);
				endRow = (endCell.getRow());
				endCol = (endCell.getCol());
			}
			// The reader gets the same bounds as the cell walk below, so structure locations and
			// cell positions refer to the same area.
			m_reader.setStartRowIndex(startRow);
			m_reader.setEndRowIndex(endRow);
			m_reader.setStartColumnIndex(startCol);
			m_reader.setEndColumnIndex(endCol);
			m_reader.setDetectHeader(extractHeader);
			m_reader.setIsReadStructuresOnly(true);
			Iterable<IMoleculeMap> moleculeMapList = m_reader
					.read(m_sheetName);
			// Records which column indexes hold a structure in each row; only presence matters
			// here, while the conversion passes keep the molecules themselves.
			Map<Integer, Set<Integer>> molMap = new LinkedHashMap<Integer, Set<Integer>>();
			for (IMoleculeMap moleculeMap : moleculeMapList) {
				int rowIndex = moleculeMap.getLocation().getRowIndex();
				int colIndex = moleculeMap.getLocation().getColumnIndex();
				if (molMap.containsKey(rowIndex)) {
					molMap.get(rowIndex).add(colIndex);
				} else {
					Set<Integer> set = new LinkedHashSet<Integer>();
					set.add(colIndex);
					molMap.put(rowIndex, set);
				}
			}
			if (extractHeader) {
				// The post-increment reads the header from the first row of the range and moves
				// the data rows down by one, so the header never takes part in type inference.
				Row row = sheet.getRow(startRow++);
				if (row == null) {
					String propertyKey;
					// An absent header row gives generic names; columns 1 to 3 give Col0, Col1,
					// Col2.
					for (int i = 0; i <= endCol - startCol; i++) {
						propertyKey = new StringBuilder().append("Col")
								.append(i).toString();
						propertyMap.put(propertyKey, null);
					}
				} else {
					int cellCount = 0;
					for (int colNum = startCol; colNum <= endCol; colNum++) {
						Cell cell = row.getCell(colNum,
								Row.CREATE_NULL_AS_BLANK);
						// Numeric header text is formatted as a double, so a header cell 2020
						// becomes the key "2020.0".
						String propertyKey = retrieveCellValueAsString(cell);
						// The counter advances only for unnamed cells, so headers A, blank, B,
						// blank give A, Col0, B, Col1.
						if (propertyKey == null) {
							propertyKey = new StringBuilder().append("Col")
									.append(cellCount++).toString();
						}
						String baseKey = propertyKey;
						int dupCount = 1;
						// Three headers named X become X, X_1 and X_2; a generated name that
						// matches a real header also gets a suffix.
						while (propertyMap.containsKey(propertyKey)) {
							propertyKey = baseKey + "_" + dupCount++;
						}
						propertyMap.put(propertyKey, null);
					}
				}
			} else {
				String propertyKey;
				// Without a header every column gets a generic name by its offset from the start
				// column.
				for (int i = 0; i <= endCol - startCol; i++) {
					propertyKey = new StringBuilder().append("Col").append(i)
							.toString();
					propertyMap.put(propertyKey, null);
				}
			}
			// Keys are read back by position, so the caller's propertyMap must keep insertion
			// order and hold exactly one key per column. A header text that repeats gets a numbered
			// suffix, because map keys are unique.
			String keys[] = propertyMap.keySet().toArray(
					new String[propertyMap.keySet().size()]);
			// Each valid cell may change its column's type, so the type left after the last row is
			// what the spec uses.
			for (int rowNum = startRow; rowNum <= endRow; rowNum++) {
				Row row = sheet.getRow(rowNum);
				Set<Integer> molRow = molMap.get(rowNum);
				if (row != null) {
					int keyIndex = 0;
					for (int colNum = startCol; colNum <= endCol; colNum++) {
						Cell cell = row.getCell(colNum,
								Row.CREATE_NULL_AS_BLANK);
						// Blank and error cells still advance the key index, so keys stay aligned
						// with columns but leave the type unchanged.
						if (!isValidCell(cell)) {
							keyIndex++;
						} else {
							String propertyKey = keys[keyIndex++];
							DataType type = propertyMap.get(propertyKey);
							// The first valid cell sets the type: non-date numbers give double,
							// date-formatted numbers give string, a formula cell where the reader
							// found a structure gives the molecule type, and anything else gives
							// string.
							if (type == null) {
								switch (cell.getCellType()) {
								case Cell.CELL_TYPE_NUMERIC:
									if (DateUtil.isCellDateFormatted(cell)) {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									} else {
										propertyMap.put(propertyKey,
												DoubleCell.TYPE);
									}
									break;
								// The structure check comes before the cached result, so a formula
								// that yields a number is still a molecule column when a structure
								// sits in that cell.
								case Cell.CELL_TYPE_FORMULA:
									if (molRow != null
											&& molRow.contains(colNum)) {
										propertyMap.put(propertyKey,
												MrvAdapterCell.RAW_TYPE);
									} else {
										switch (cell.getCachedFormulaResultType()) {
										case Cell.CELL_TYPE_NUMERIC:
											if (DateUtil
													.isCellDateFormatted(cell)) {
												propertyMap.put(propertyKey,
														StringCell.TYPE);
											} else {
												propertyMap.put(propertyKey,
														DoubleCell.TYPE);
											}
											break;
										default:
											propertyMap.put(propertyKey,
													StringCell.TYPE);
											break;
										}
									}
									break;
								default:
									propertyMap.put(propertyKey,
											StringCell.TYPE);
									break;
								}
							} else if (type.isCompatible(DoubleValue.class)) {
								switch (cell.getCellType()) {
								case Cell.CELL_TYPE_NUMERIC:
									if (DateUtil.isCellDateFormatted(cell)) {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									} else {
										propertyMap.put(propertyKey,
												DoubleCell.TYPE);
									}
									break;
								case Cell.CELL_TYPE_FORMULA:
									if (molRow != null
											&& molRow.contains(colNum)) {
										propertyMap.put(propertyKey,
												MrvAdapterCell.RAW_TYPE);
									} else {
										switch (cell.getCachedFormulaResultType()) {
										case Cell.CELL_TYPE_NUMERIC:
											if (DateUtil
													.isCellDateFormatted(cell)) {
												propertyMap.put(propertyKey,
														StringCell.TYPE);
											} else {
												propertyMap.put(propertyKey,
														DoubleCell.TYPE);
											}
											break;
										default:
											propertyMap.put(propertyKey,
													StringCell.TYPE);
											break;
										}
									}
									break;
								default:
									propertyMap.put(propertyKey,
											StringCell.TYPE);
									break;
								}
							} else if (type.isCompatible(MrvValue.class)) {
								switch (cell.getCellType()) {
								case Cell.CELL_TYPE_FORMULA:
									if (molRow != null
											&& molRow.contains(colNum)) {
										propertyMap.put(propertyKey,
												MrvAdapterCell.RAW_TYPE);
									} else {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									}
									break;
								default:
									propertyMap.put(propertyKey,
											StringCell.TYPE);
									break;
								}
							} else if (type.isCompatible(StringValue.class)) {
								propertyMap.put(propertyKey, StringCell.TYPE);
							} else {
								propertyMap.put(propertyKey, StringCell.TYPE);
							}
						}
					}
				}
			}
		} else {
			LOGGER.error(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
			throw new Exception(new StringBuilder().append("The sheet ")
					.append(m_sheetName).append(" is not available.")
					.toString());
		}
	}

	/**
	 * Perform processing of the sheet.
	 * 
	 * @param sheet
	 *            The sheet to process.
	 * @param startRange
	 *            The start range of conversion (optional).
	 * @param endRange
	 *            The end range of conversion (optional).
	 * @param extractHeader
	 *            Extract header row from the sheet.
	 * @param exec
	 *            The execution context.
	 * @throws Exception
	 */
	private void processSheet(final Sheet sheet, final String startRange,
			final String endRange, final boolean extractHeader,
			final ExecutionContext exec) throws Exception {
		// Bounds are computed exactly as in extractOutSpec, so the number of columns walked
		// matches the spec built there for the same range and header setting.
		int startRow = sheet.getFirstRowNum();
		int endRow = sheet.getLastRowNum();
		int startRowFirstCol = sheet.getRow(startRow).getFirstCellNum();
		int endRowFirstCol = sheet.getRow(endRow).getFirstCellNum();
		int startRowLastCol = sheet.getRow(startRow).getLastCellNum() - 1;
		int endRowLastCol = sheet.getRow(endRow).getLastCellNum() - 1;
		int startCol = (startRowFirstCol > endRowFirstCol) ? endRowFirstCol
				: startRowFirstCol;
		int endCol = (startRowLastCol > endRowLastCol) ? startRowLastCol
				: endRowLastCol;
		if (startRange != null && startRange.length() > 0) {
			CellReference startCell = new CellReference(startRange);
			startRow = (startCell.getRow());
			startCol = (startCell.getCol());
		}
		if (endRange != null && endRange.length() > 0) {
			CellReference endCell = new CellReference(endRange);
			endRow = (endCell.getRow());
			endCol = (endCell.getCol());
		}
		m_reader.setStartRowIndex(startRow);
		m_reader.setEndRowIndex(endRow);
		m_reader.setStartColumnIndex(startCol);
		m_reader.setEndColumnIndex(endCol);
		m_reader.setDetectHeader(extractHeader);
		m_reader.setIsReadStructuresOnly(true);
		Iterable<IMoleculeMap> moleculeMapList = m_reader.read(m_sheetName);
		// Maps row index to column index to the molecule the reader found there, so structure
		// cells are filled from the reader and not from the POI cell text.
		Map<Integer, Map<Integer, Molecule>> molMap = new LinkedHashMap<Integer, Map<Integer, Molecule>>();
		for (IMoleculeMap moleculeMap : moleculeMapList) {
			int rowIndex = moleculeMap.getLocation().getRowIndex();
			int colIndex = moleculeMap.getLocation().getColumnIndex();
			Molecule mol = moleculeMap.getMoleculeData().getMolecule();
			if (molMap.containsKey(rowIndex)) {
				molMap.get(rowIndex).put(colIndex, mol);
			} else {
				Map<Integer, Molecule> map = new LinkedHashMap<>();
				map.put(colIndex, mol);
				molMap.put(rowIndex, map);
			}
		}
		// Skips the header row in the same way extractOutSpec does, keeping data rows aligned with
		// the inferred types.
		if (extractHeader) {
			startRow++;
		}
		int rowCount = 0;
		// Used only for progress; rows 1 to 10 give a total of 9.
		int rowTotal = endRow - startRow;
		for (int rowNum = startRow; rowNum <= endRow; rowNum++) {
			List<DataCell> cells = new ArrayList<DataCell>();
			Row row = sheet.getRow(rowNum);
			Map<Integer, Molecule> molRow = molMap.get(rowNum);
			// A missing POI row produces no output row, but the counter below still advances.
			if (row != null) {
				int keyIndex = 0;
				for (int colNum = startCol; colNum <= endCol; colNum++) {
					Cell cell = row.getCell(colNum, Row.CREATE_NULL_AS_BLANK);
					// Invalid cells become missing values and still consume a spec index, so every
					// output row has one cell per column.
					if (!isValidCell(cell)) {
						cells.add(DataType.getMissingCell());
						keyIndex++;
					} else {
						// The column type comes from the spec by position, not from the cell, so a
						// cell is converted to whatever type extractOutSpec settled on for its
						// column.
						DataColumnSpec cspec = getOutSpec().getColumnSpec(
								keyIndex++);
						DataType type = cspec.getType();
						// Blank and error values come back as NaN from the double conversion and
						// are stored as missing.
						if (type.isCompatible(DoubleValue.class)) {
							Double val = retrieveCellValueAsDouble(cell);
							if (val.isNaN()) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new DoubleCell(val));
							}
						} else if (type.isCompatible(MrvValue.class)) {
							// A molecule column without a structure at this exact row and column
							// yields a missing value, whatever text the cell holds.
							if (molRow == null) {
								cells.add(DataType.getMissingCell());
							} else {
								Molecule mol = molRow.get(colNum);
								if (mol != null) {
									cells.add(MrvCellFactory
											.createAdapterCell(mol));
								} else {
									cells.add(DataType.getMissingCell());
								}
							}
						} else {
							String val = retrieveCellValueAsString(cell);
							if (val == null) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new StringCell(val));
							}
						}
					}
				}
				// Keys come from the row counter, which also counts skipped empty rows, so keys
				// follow sheet positions and can have gaps.
				RowKey rowId = RowKey.createRowKey(rowCount);
				DataRow allRow = new DefaultRow(rowId, cells);
				m_container.addRowToTable(allRow);
				// Progress is computed before the counter is incremented, while the message shows
				// the incremented number, so the first row reports 0 / 9 with message "Processing
				// row nr. 1".
				exec.setProgress(rowCount / (double) rowTotal,
						new StringBuilder().append("Processing row nr. ")
								.append(++rowCount).toString());
				// Cancellation is checked after each added row, so a cancel stops the conversion
				// between rows.
				exec.checkCanceled();
			} else {
				LOGGER.info("Ignoring empty row.");
				// Counting the empty row keeps the keys of later rows tied to their position in
				// the sheet.
				rowCount++;
			}
		}
	}

	/**
	 * Stream processing of sheet.
	 * 
	 * @param sheet
	 *            The sheet to process.
	 * @param startRange
	 *            The start range of conversion (optional).
	 * @param endRange
	 *            The end range of conversion (optional).
	 * @param extractHeader
	 *            Extract header row from the sheet.
	 * @param exec
	 *            The execution context.
	 * @throws Exception
	 */
	private void streamableProcessSheet(final Sheet sheet,
			final String startRange, final String endRange,
			final boolean extractHeader, final ExecutionContext exec)
			throws Exception {
		// Same bounds, structure lookup and header skip as processSheet; only the output target
		// differs.
		int startRow = sheet.getFirstRowNum();
		int endRow = sheet.getLastRowNum();
		int startRowFirstCol = sheet.getRow(startRow).getFirstCellNum();
		int endRowFirstCol = sheet.getRow(endRow).getFirstCellNum();
		int startRowLastCol = sheet.getRow(startRow).getLastCellNum() - 1;
		int endRowLastCol = sheet.getRow(endRow).getLastCellNum() - 1;
		int startCol = (startRowFirstCol > endRowFirstCol) ? endRowFirstCol
				: startRowFirstCol;
		int endCol = (startRowLastCol > endRowLastCol) ? startRowLastCol
				: endRowLastCol;
		if (startRange != null && startRange.length() > 0) {
			CellReference startCell = new CellReference(startRange);
			startRow = (startCell.getRow());
			startCol = (startCell.getCol());
		}
		if (endRange != null && endRange.length() > 0) {
			CellReference endCell = new CellReference(endRange);
			endRow = (endCell.getRow());
			endCol = (endCell.getCol());
		}
		m_reader.setStartRowIndex(startRow);
		m_reader.setEndRowIndex(endRow);
		m_reader.setStartColumnIndex(startCol);
		m_reader.setEndColumnIndex(endCol);
		m_reader.setDetectHeader(extractHeader);
		m_reader.setIsReadStructuresOnly(true);
		Iterable<IMoleculeMap> moleculeMapList = m_reader.read(m_sheetName);
		Map<Integer, Map<Integer, Molecule>> molMap = new LinkedHashMap<Integer, Map<Integer, Molecule>>();
		for (IMoleculeMap moleculeMap : moleculeMapList) {
			int rowIndex = moleculeMap.getLocation().getRowIndex();
			int colIndex = moleculeMap.getLocation().getColumnIndex();
			Molecule mol = moleculeMap.getMoleculeData().getMolecule();
			if (molMap.containsKey(rowIndex)) {
				molMap.get(rowIndex).put(colIndex, mol);
			} else {
				Map<Integer, Molecule> map = new LinkedHashMap<>();
				map.put(colIndex, mol);
				molMap.put(rowIndex, map);
			}
		}
		if (extractHeader) {
			startRow++;
		}
		int rowCount = 0;
		for (int rowNum = startRow; rowNum <= endRow; rowNum++) {
			List<DataCell> cells = new ArrayList<DataCell>();
			Row row = sheet.getRow(rowNum);
			Map<Integer, Molecule> molRow = molMap.get(rowNum);
			if (row != null) {
				int keyIndex = 0;
				for (int colNum = startCol; colNum <= endCol; colNum++) {
					Cell cell = row.getCell(colNum, Row.CREATE_NULL_AS_BLANK);
					if (!isValidCell(cell)) {
						cells.add(DataType.getMissingCell());
						keyIndex++;
					} else {
						DataColumnSpec cspec = getOutSpec().getColumnSpec(
								keyIndex++);
						DataType type = cspec.getType();
						if (type.isCompatible(DoubleValue.class)) {
							Double val = retrieveCellValueAsDouble(cell);
							if (val.isNaN()) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new DoubleCell(val));
							}
						} else if (type.isCompatible(MrvValue.class)) {
							if (molRow == null) {
								cells.add(DataType.getMissingCell());
							} else {
								Molecule mol = molRow.get(colNum);
								if (mol != null) {
									cells.add(MrvCellFactory
											.createAdapterCell(mol));
								} else {
									cells.add(DataType.getMissingCell());
								}
							}
						} else {
							String val = retrieveCellValueAsString(cell);
							if (val == null) {
								cells.add(DataType.getMissingCell());
							} else {
								cells.add(new StringCell(val));
							}
						}
					}
				}
				RowKey rowId = RowKey.createRowKey(rowCount);
				DataRow allRow = new DefaultRow(rowId, cells);
				// Rows are pushed one at a time to the streaming output as soon as they are built,
				// with no progress report.
				m_outData.push(allRow);
				rowCount++;
				exec.checkCanceled();
			} else {
				LOGGER.info("Ignoring empty row.");
				// As in processSheet, empty rows advance the counter so row keys match sheet
				// positions.
				rowCount++;
			}
		}
	}

	/**
	 * Checks whether the cell holds a usable value.
	 * 
	 * @param cell
	 *            The cell to be checked.
	 * @return false if the cell is blank or holds an error, true otherwise.
	 */
	private boolean isValidCell(final Cell cell) {
		// A formula counts as valid unless its cached result is an error, so the cached value, not
		// the formula text, decides validity.
		boolean isValid;
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_ERROR:
			isValid = false;
			break;
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_ERROR:
				isValid = false;
				break;
			default:
				isValid = true;
			}
			break;
		default:
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Retrieve cell value as double.
	 * 
	 * @param cell
	 *            The cell having numeric value.
	 * @return The numeric cell value.
	 */
	private Double retrieveCellValueAsDouble(final Cell cell) {
		Double val;
		switch (cell.getCellType()) {
		// Booleans map to 1.0 or 0.0 instead of failing, so a boolean in a double column still
		// produces a number.
		case Cell.CELL_TYPE_BOOLEAN:
			val = cell.getBooleanCellValue() ? 1.0 : 0.0;
			break;
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_ERROR:
			// NaN signals a blank or error cell, and callers turn it into a missing value.
			val = Double.NaN;
			break;
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// Date-formatted numbers become the date's millisecond time, not the spreadsheet's
				// day count.
				val = (double) cell.getDateCellValue().getTime();
			} else {
				val = cell.getNumericCellValue();
			}
			break;
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				val = cell.getBooleanCellValue() ? 1.0 : 0.0;
				break;
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					val = (double) cell.getDateCellValue().getTime();
				} else {
					val = cell.getNumericCellValue();
				}
				break;
			case Cell.CELL_TYPE_ERROR:
				val = Double.NaN;
				break;
			default:
				// A cached string result is parsed as a number; Double.valueOf accepts text such
				// as "2.5" and throws NumberFormatException for text that is not a number.
				val = Double.valueOf(cell.getStringCellValue());
			}
			break;
		default:
			// Plain text cells are parsed the same way, so only numeric text converts cleanly.
			val = Double.valueOf(cell.getStringCellValue());
		}
		return val;
	}

	/**
	 * Retrieve cell value as string.
	 * 
	 * @param cell
	 *            The cell to read.
	 * @return The String cell value, or null for blank and error cells.
	 */
	private String retrieveCellValueAsString(final Cell cell) {
		// Returns null for blank and error cells, which callers use both for missing values and
		// for unnamed header cells.
		String val;
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			val = Boolean.toString(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_ERROR:
			val = null;
			break;
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// Dates are formatted with the default-locale date style, so the resulting text
				// depends on the JVM locale.
				val = DateFormat.getDateInstance().format(
						cell.getDateCellValue());
			} else {
				// Double.toString always shows a fraction part, so a cell holding 3 becomes "3.0".
				val = Double.toString(cell.getNumericCellValue());
			}
			break;
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				val = Boolean.toString(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					val = DateFormat.getDateInstance().format(
							cell.getDateCellValue());
				} else {
					val = Double.toString(cell.getNumericCellValue());
				}
				break;
			case Cell.CELL_TYPE_ERROR:
				val = null;
				break;
			default:
				// Formulas with a cached string result, and any other cached result type, return
				// the cell's string value.
				val = cell.getStringCellValue();
			}
			break;
		default:
			// Text cells return their string as is, including an empty string, which is not
			// treated as missing.
			val = cell.getStringCellValue();
		}
		return val;
	}
}
