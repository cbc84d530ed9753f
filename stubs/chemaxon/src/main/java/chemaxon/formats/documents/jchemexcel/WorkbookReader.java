/*
 * Opens the workbook with Apache POI, then on each read scans the named sheet row by row within
 * the inclusive row and column bounds set beforehand, skipping the first row when header detection
 * is on. Formula cells that point into the hidden data sheet are parsed into structures, and a
 * missing sheet or data sheet gives an empty list. One object carries each result's cell,
 * structure and cell-reference id.
 */
package chemaxon.formats.documents.jchemexcel;

import chemaxon.formats.MolImporter;
import chemaxon.formats.documents.jchemoffice.IMoleculeData;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * Stand-in for the library's workbook reader: finds the structures written by
 * {@link JChemExcelAPI}, i.e. the formula cells that refer to a text in its hidden sheet, and
 * reads that text (through Apache POI and the structure reader).
 */
final class WorkbookReader implements IWorkbookReader {

	private final Workbook m_wb;

	private int m_startRow, m_endRow = Integer.MAX_VALUE, m_startCol, m_endCol = Integer.MAX_VALUE;

	private boolean m_header;

	WorkbookReader(final InputStream in) throws IOException {
		try {
			m_wb = WorkbookFactory.create(in);
		} catch (final InvalidFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public ArrayList<String> getSheetNames() {
		final ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < m_wb.getNumberOfSheets(); i++) {
			if (!m_wb.isSheetHidden(i)) {
				names.add(m_wb.getSheetName(i));
			}
		}
		return names;
	}

	@Override
	public Object getWorkBook() {
		return m_wb;
	}

	@Override
	public void setStartRowIndex(final int index) {
		m_startRow = index;
	}

	@Override
	public void setEndRowIndex(final int index) {
		m_endRow = index;
	}

	@Override
	public void setStartColumnIndex(final int index) {
		m_startCol = index;
	}

	@Override
	public void setEndColumnIndex(final int index) {
		m_endCol = index;
	}

	@Override
	public void setDetectHeader(final boolean detectHeader) {
		m_header = detectHeader;
	}

	@Override
	public void setIsReadStructuresOnly(final boolean structuresOnly) {
		// only structures are read here
	}

	@Override
	public Iterable<IMoleculeMap> read(final String sheetName) throws IOException {
		final List<IMoleculeMap> list = new ArrayList<>();
		final Sheet sheet = m_wb.getSheet(sheetName), data = m_wb.getSheet(JChemExcelAPI.DATA_SHEET);
		if (sheet == null || data == null) {
			return list;
		}
		for (int r = m_startRow + (m_header ? 1 : 0); r <= Math.min(m_endRow, sheet.getLastRowNum()); r++) {
			final Row row = sheet.getRow(r);
			for (int c = m_startCol; row != null && c <= Math.min(m_endCol, row.getLastCellNum() - 1); c++) {
				final Cell cell = row.getCell(c);
				if (cell == null || cell.getCellTypeEnum() != CellType.FORMULA) {
					continue;
				}
				final CellReference ref = new CellReference(cell.getCellFormula());
				final Row dataRow = data.getRow(ref.getRow());
				if (JChemExcelAPI.DATA_SHEET.equals(ref.getSheetName()) && dataRow != null) {
					list.add(new Found(r, c, MolImporter.importMol(dataRow.getCell(ref.getCol()).getStringCellValue())));
				}
			}
		}
		return list;
	}

	/** A structure found in a cell. */
	private static final class Found implements IMoleculeMap, IMoleculeMap.Location, IMoleculeData {

		private final int m_row, m_col;

		private final Molecule m_mol;

		Found(final int row, final int col, final Molecule mol) {
			m_row = row;
			m_col = col;
			m_mol = mol;
		}

		@Override
		public Location getLocation() {
			return this;
		}

		@Override
		public IMoleculeData getMoleculeData() {
			return this;
		}

		@Override
		public int getRowIndex() {
			return m_row;
		}

		@Override
		public int getColumnIndex() {
			return m_col;
		}

		@Override
		public Molecule getMolecule() {
			return m_mol;
		}

		@Override
		public String getId() {
			return new CellReference(m_row, m_col).formatAsString();
		}
	}
}
