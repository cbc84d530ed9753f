/*
 * Tests the Excel writer node by writing workbooks and reading them back with POI. write() builds
 * a two-row table of SMILES, name and weight, sets the file name and sheet name over the saved
 * defaults, then validates, loads and executes the model. The tests check the header and the
 * values of each row, how structures are stored (a formula pointing to a cell with the structure
 * text), one PNG picture anchored per row, what a second write to the same file does, what happens
 * with a file that is no workbook, the default sheet name, and the width of a column holding a
 * very wide picture.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolImporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.selnevio.cheminfo.jchem.StructureTables;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class JC4XLWriterNodeModelTest {

	@TempDir
	File dir;

	private void write(final File xlsx, final String sheetName) throws Exception {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Structure", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator("Weight", DoubleCell.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow("Row0", SmilesCellFactory.create("CCO"), new StringCell("ethanol"),
				new DoubleCell(46.07)));
		c.addRowToTable(new DefaultRow("Row1", SmilesCellFactory.create("c1ccccc1"), new StringCell("benzene"),
				new DoubleCell(78.11)));
		c.close();
		JC4XLWriterNodeModel model = new JC4XLWriterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.addString("file_name", xlsx.getAbsolutePath());
		s.addString("sheetName", sheetName);
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		model.execute(new BufferedDataTable[] {c.getTable()}, new ExecutionContext());
	}

	@Test
	void writesAPictureAndTheColumnsOfEachRowIntoANewSheet() throws Exception {
		File xlsx = new File(dir, "out.xlsx");
		write(xlsx, "Mols");
		// A second write with the same sheet name adds a new sheet, "Mols (1)", and leaves the
		// first "Mols" sheet in place.
		write(xlsx, "Mols");
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			assertTrue(wb.getSheet("Mols (1)") != null, "appended as a new sheet");
			XSSFSheet sheet = wb.getSheet("Mols");
			List<String> rows = new ArrayList<>();
			for (Row row : sheet) {
				StringBuilder b = new StringBuilder();
				for (Cell cell : row) {
					// a structure is a formula that refers to its text
					CellReference ref = cell.getCellTypeEnum() == CellType.FORMULA
							? new CellReference(cell.getCellFormula()) : null;
					b.append(ref == null ? cell.toString() : StructureTables.unique(MolImporter.importMol(wb.getSheet(
							ref.getSheetName()).getRow(ref.getRow()).getCell(ref.getCol()).getStringCellValue())))
							.append(';');
				}
				rows.add(b.toString());
			}
			// The header comes first, then one line per input row, with cells joined and ended by
			// ';'.
			assertEquals(List.of("Structure;Name;Weight;", StructureTables.unique("CCO") + ";ethanol;46.07;",
					StructureTables.unique("c1ccccc1") + ";benzene;78.11;"), rows);
			List<String> pictures = new ArrayList<>();
			// Every shape in the sheet's drawing is cast to a picture, so a shape of any other
			// kind would fail the cast.
			for (XSSFShape shape : (XSSFDrawing) sheet.createDrawingPatriarch()) {
				XSSFPicture p = (XSSFPicture) shape;
				pictures.add(p.getClientAnchor().getRow1() + "," + p.getClientAnchor().getCol1() + " "
						+ p.getPictureData().suggestFileExtension());
			}
			// Anchors are zero-based: data rows 1 and 2 (row 0 is the header), both in column 0.
			assertEquals(List.of("1,0 png", "2,0 png"), pictures);
		}
	}

	@Test
	void appendingToAFileThatIsNoWorkbookStopsAndKeepsTheFile() throws Exception {
		File xlsx = new File(dir, "notes.xlsx");
		Files.write(xlsx.toPath(), "hello".getBytes());
		// The failed append throws InvalidFormatException, and the file's bytes must still read
		// "hello".
		assertThrows(InvalidFormatException.class, () -> write(xlsx, "Mols"));
		assertEquals("hello", new String(Files.readAllBytes(xlsx.toPath())));
	}

	@Test
	void anEmptySheetNameWritesToSheet1() throws Exception {
		File xlsx = new File(dir, "out.xlsx");
		write(xlsx, "");
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			assertEquals("Sheet1", wb.getSheetName(0));
		}
	}

	@Test
	void aPictureWiderThanTheWidestColumnIsWritten() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2000 by 10 pixel image, far wider than a column can be.
		ImageIO.write(new BufferedImage(2000, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Picture", PNGImageCellFactory.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow("Row0", PNGImageCellFactory.create(png.toByteArray())));
		c.close();
		File xlsx = new File(dir, "wide.xlsx");
		JC4XLWriterNodeModel model = new JC4XLWriterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.addString("file_name", xlsx.getAbsolutePath());
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		model.execute(new BufferedDataTable[] {c.getTable()}, new ExecutionContext());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			// POI widths are in 1/256 of a character, so 255 * 256 = 65280 is the 255-character
			// limit Excel allows.
			assertEquals(255 * 256, wb.getSheetAt(0).getColumnWidth(0));
		}
	}
}
