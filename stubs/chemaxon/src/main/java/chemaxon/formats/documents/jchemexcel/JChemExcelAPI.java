package chemaxon.formats.documents.jchemexcel;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stand-in for the library's writer of structures into Excel workbooks, whose structure objects
 * are the product's own and can't be had. This plain replacement keeps each structure as text (in
 * the given format, MRV by default) in a row of the hidden sheet {@value #DATA_SHEET}; the
 * structure's cell holds a formula that refers to that text, and a picture of the structure (CDK
 * depiction) is anchored on the cell. {@link WorkbookReader} reads such cells back. The workbook
 * is handled through Apache POI.
 */
public class JChemExcelAPI {

	/** The hidden sheet that holds the structures. */
	public static final String DATA_SHEET = "JC4XL_Structures";

	private final Workbook m_wb;

	private final OutputStream m_out;

	/**
	 * @param wb the workbook to add structures to
	 * @param out where {@link #finish()} writes it
	 */
	public JChemExcelAPI(final Workbook wb, final OutputStream out) {
		m_wb = wb;
		m_out = out;
	}

	/**
	 * Puts a structure into a cell.
	 *
	 * @param sheetName the sheet
	 * @param column the column index (from 0)
	 * @param row the row index (from 0)
	 * @param mol the structure
	 * @param format the format its text is kept in; null for MRV
	 * @throws IOException if it can't be written in that format
	 */
	public void addStructure(final String sheetName, final int column, final int row, final Molecule mol,
			final String format) throws IOException {
		final String text = MolExporter.exportToFormat(mol, format == null ? "mrv" : format);
		final byte[] png = (byte[]) MolExporter.exportToObject(mol, "png:w200,h200");
		Sheet data = m_wb.getSheet(DATA_SHEET);
		if (data == null) {
			data = m_wb.createSheet(DATA_SHEET);
			m_wb.setSheetHidden(m_wb.getSheetIndex(data), true);
		}
		final int n = data.getPhysicalNumberOfRows() == 0 ? 0 : data.getLastRowNum() + 1;
		data.createRow(n).createCell(0).setCellValue(text);
		final Sheet sheet = m_wb.getSheet(sheetName);
		final Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
		final Cell cell = r.createCell(column);
		cell.setCellFormula(DATA_SHEET + "!$A$" + (n + 1));
		cell.setCellValue(text);
		final ClientAnchor anchor = m_wb.getCreationHelper().createClientAnchor();
		anchor.setAnchorType(ClientAnchor.MOVE_AND_RESIZE);
		anchor.setCol1(column);
		anchor.setRow1(row);
		anchor.setCol2(column + 1);
		anchor.setRow2(row + 1);
		sheet.createDrawingPatriarch().createPicture(anchor, m_wb.addPicture(png, Workbook.PICTURE_TYPE_PNG));
		if (sheet.getColumnWidth(column) < 20 * 256) {
			sheet.setColumnWidth(column, 20 * 256);
		}
	}

	/**
	 * Writes the workbook to the stream (which stays open).
	 *
	 * @throws IOException if it can't be written
	 */
	public void finish() throws IOException {
		m_wb.write(m_out);
	}
}
