/*
 * Exports a fixed two-row table with the molecule exporter node into files in a temporary folder,
 * then reads the files back to check what was written. The first row is ethanol with an SMILES
 * partner and typed fields. The second row has a missing structure, a NaN mass and a one-element
 * double list. One helper sets the file name, the chosen structure columns and any further
 * settings pairs before it executes. Another reads every molecule back with MolImporter. The tests
 * cover SDF records and their fields, and typed values. They also cover how missing structures are
 * handled, column-wise versus row-wise order, and PNG output in one file or one file per
 * structure.
 */
package jp.co.selnevio.cheminfo.jchem.molexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.host.Parts;

class MolExporterNodeModelTest {

	/**
	 * JUnit gives each test a fresh folder, so files from one test never reach another.
	 */
	@TempDir
	File dir;

	private static String sdf(final String smiles) throws Exception {
		// Imports the SMILES and writes it back as SDF text to fill the SDF cell.
		return MolExporter.exportToFormat(MolImporter.importMol(smiles), "sdf");
	}

	/** Rows: ethanol (weight 46, mass 46.07, counts [1 2]), and a missing structure (weight 0). */
	private static BufferedDataTable input() throws Exception {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", SdfCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Other", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("weight", IntCell.TYPE).createSpec(),
				new DataColumnSpecCreator("mass", DoubleCell.TYPE).createSpec(),
				new DataColumnSpecCreator("counts", ListCell.getCollectionType(IntCell.TYPE)).createSpec(),
				new DataColumnSpecCreator("note", StringCell.TYPE).createSpec()));
		// Ethanol row: SDF structure, SMILES "N", weight 46, mass 46.07, list [1 2] and note
		// "alcohol".
		c.addRowToTable(new DefaultRow("Row0", SdfCellFactory.create(sdf("CCO")), SmilesCellFactory.create("N"),
				new IntCell(46), new DoubleCell(46.07), CollectionCellFactory.createListCell(List.of(new IntCell(1), new IntCell(2))),
				new StringCell("alcohol")));
		// The missing structure, the NaN mass and the list holding a double are the edge cases the
		// tests check.
		c.addRowToTable(new DefaultRow("Row1", DataType.getMissingCell(), SmilesCellFactory.create("CN"),
				new IntCell(0), new DoubleCell(Double.NaN), CollectionCellFactory.createListCell(List.of(new DoubleCell(0.5))), new StringCell("none")));
		// The container must be closed before its table can be taken.
		c.close();
		return c.getTable();
	}

	private void export(final String file, final String[] columns, final String... settings) throws Exception {
		MolExporterNodeModel model = new MolExporterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.addString("file_name", new File(dir, file).getAbsolutePath());
		// The include list, with nothing excluded, chooses the structure columns, and its order
		// decides which column is written first.
		new SettingsModelFilterString("structure_columns", columns, new String[0]).saveSettingsTo(s);
		for (int i = 0; i < settings.length; i += 2) {
			// settings alternates key and value, each applied with setFromString over the saved
			// defaults.
			s.setFromString(settings[i], settings[i + 1]);
		}
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		// Each call builds the input table anew, and only the written file is checked.
		model.execute(new BufferedDataTable[] {input()}, new ExecutionContext());
	}

	private List<Molecule> read(final String file) throws Exception {
		List<Molecule> mols = new ArrayList<>();
		MolImporter imp = new MolImporter(new File(dir, file).getAbsolutePath());
		// read() returns null at the end of the file, which ends the loop.
		for (Molecule m = imp.read(); m != null; m = imp.read()) {
			mols.add(m);
		}
		return mols;
	}

	@Test
	void writesAnSdfWhoseRecordsAndFieldsComeBack() throws Exception {
		// Only Molecule is a structure column, so Row1 with its missing structure is skipped by
		// default. The other columns, including the SMILES column Other, become SDF fields of the
		// one record.
		export("out.sdf", new String[] {"Molecule"});
		List<Molecule> mols = read("out.sdf");
		assertEquals(1, mols.size());
		assertEquals(3, mols.get(0).getAtomCount());
		assertEquals("46", mols.get(0).properties().get("weight"));
		assertEquals("alcohol", mols.get(0).properties().get("note"));
		assertEquals("N", mols.get(0).properties().get("Other"));
	}

	@Test
	void typedPropertiesReachTheSdfAsValues() throws Exception {
		// Other is the structure column here, so both rows are written, as N and CN. With
		// includeStruc off, the Molecule column does not appear as a field.
		export("typed.sdf", new String[] {"Other"}, "includeDataType", "true", "includeStruc", "false");
		List<Molecule> mols = read("typed.sdf");
		assertEquals("46", mols.get(0).properties().get("weight"));
		assertEquals("46.07", mols.get(0).properties().get("mass"));
		// A list cell is written with its elements separated by spaces.
		assertEquals("1 2", mols.get(0).properties().get("counts"));
		assertNull(mols.get(0).properties().get("Molecule"));
		// The NaN mass of Row1 leaves no mass field at all.
		assertNull(mols.get(1).properties().get("mass"));
		assertEquals("0.5", mols.get(1).properties().get("counts"));
	}

	@Test
	void aMissingStructureIsWrittenEmptyOnlyWithMissingOn() throws Exception {
		// Missing is off by default, so the row without a structure gives no record.
		export("off.sdf", new String[] {"Molecule"});
		assertEquals(1, read("off.sdf").size());
		// With missing on, the second record is an empty molecule that still carries its fields.
		export("on.sdf", new String[] {"Molecule"}, "missing", "true");
		List<Molecule> mols = read("on.sdf");
		assertEquals(2, mols.size());
		assertTrue(mols.get(1).isEmpty());
		assertEquals("none", mols.get(1).properties().get("note"));
		// With missing on but empty off, the row is skipped again, giving one record.
		export("none.sdf", new String[] {"Molecule"}, "missing", "true", "empty", "false");
		assertEquals(1, read("none.sdf").size());
	}

	@Test
	void columnsAreWrittenColumnWiseOrRowWise() throws Exception {
		// Column-wise takes the Molecule column in full, then Other: CCO (Row1 missing and
		// skipped), then N and CN.
		export("col.smi", new String[] {"Molecule", "Other"});
		assertEquals(List.of("CCO", "N", "CN"), Files.readAllLines(new File(dir, "col.smi").toPath()));
		// Row-wise takes each row in turn: Row0 gives CCO and N, and Row1 gives only CN. That is
		// the same order as column-wise here.
		export("row.smi", new String[] {"Molecule", "Other"}, "exportType", "exportRow");
		assertEquals(List.of("CCO", "N", "CN"), Files.readAllLines(new File(dir, "row.smi").toPath()));
		// Row-wise with Other first: Row0 gives N then CCO, and Row1 gives CN.
		export("row2.smi", new String[] {"Other", "Molecule"}, "exportType", "exportRow");
		assertEquals(List.of("N", "CCO", "CN"), Files.readAllLines(new File(dir, "row2.smi").toPath()));
		// Column-wise with Other first writes the whole Other column (N, CN) before CCO.
		export("col2.smi", new String[] {"Other", "Molecule"});
		assertEquals(List.of("N", "CN", "CCO"), Files.readAllLines(new File(dir, "col2.smi").toPath()));
	}

	@Test
	void picturesShowTheMoleculeInOneFileOrOneFileEach(@TempDir final Path home) throws Exception {
		// the renderer options come from the preferences of the started Marvin bundle
		System.setProperty("user.home", home.toString());
		// The host is started from the parent of the working folder, with the home folder set to a
		// temporary one just above.
		Parts.start(Paths.get("..").toAbsolutePath().normalize());
		// The structure column is Other, so both rows have something to draw, and the image is 300
		// by 200.
		export("one.png", new String[] {"Other"}, "imageWidth", "300", "imageHeight", "200");
		BufferedImage img = ImageIO.read(new File(dir, "one.png"));
		assertEquals(300, img.getWidth());
		boolean dark = false;
		// The loop looks for any pixel whose low byte, the blue channel, is below 100. Such a dark
		// pixel shows that something was drawn on the image.
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				dark |= (img.getRGB(x, y) & 0xFF) < 100;
			}
		}
		assertTrue(dark);
		// With multiple on, each structure gets its own file, numbered from 1 after the base name,
		// and the base file itself is never written.
		export("each.png", new String[] {"Other"}, "multiple", "true");
		assertTrue(ImageIO.read(new File(dir, "each1.png")) != null);
		assertTrue(ImageIO.read(new File(dir, "each2.png")) != null);
		assertFalse(new File(dir, "each.png").exists());
	}
}
