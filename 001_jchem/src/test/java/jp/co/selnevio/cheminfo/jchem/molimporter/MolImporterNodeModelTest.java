/*
 * Writes hand-built SDF text, or a CML file made from it, to a temporary folder and runs the
 * importer node on it with chosen settings. The tests check which columns are made, and in what
 * order. They check how the types of the data fields are inferred from numeric and text values
 * over all records or only the first ones. They also check that a field named like the name column
 * is dropped and that an image file is refused with an exception. One helper builds a record and
 * another builds a configured model, and the node is run with no input tables.
 */
package jp.co.selnevio.cheminfo.jchem.molimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class MolImporterNodeModelTest {

	/** Two records: weight is an integer, then a decimal; note is text. */
	static final String TWO = record("ethanol", "first comment", "C", "O", "weight", "46", "note", "a small alcohol")
			+ record("methylamine", "", "C", "N", "weight", "31.06", "note", "an amine");

	/**
	 * JUnit gives each test a fresh folder, so in.sdf and the other files never carry over between
	 * tests.
	 */
	@TempDir
	File dir;

	/**
	 * Builds a two-atom, one-bond molfile record. It has a name line, a program line, a comment
	 * line, the counts line (2 atoms, 1 bond), two atom lines, the bond and M END.
	 */
	static String record(final String name, final String comment, final String a1, final String a2,
			final String... fields) {
		StringBuilder b = new StringBuilder(name + "\n  hand\n" + comment + "\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
				+ "    0.0000    0.0000    0.0000 " + a1 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
				+ "    1.2990    0.7500    0.0000 " + a2 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
				+ "  1  2  1  0  0  0  0\nM  END\n");
		// fields alternates name and value. Each pair becomes a "> <name>" line with the value and
		// a blank line, and $$$$ ends the record.
		for (int i = 0; i < fields.length; i += 2) {
			b.append("> <").append(fields[i]).append(">\n").append(fields[i + 1]).append("\n\n");
		}
		return b.append("$$$$\n").toString();
	}

	private MolImporterNodeModel model(final String text, final String... settings) throws Exception {
		File f = new File(dir, "in.sdf");
		// The text always goes to in.sdf. A file_name in the settings pairs is applied later and
		// replaces that path.
		Files.writeString(f.toPath(), text);
		MolImporterNodeModel model = new MolImporterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.addString("file_name", f.getAbsolutePath());
		for (int i = 0; i < settings.length; i += 2) {
			s.setFromString(settings[i], settings[i + 1]);
		}
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		return model;
	}

	private static BufferedDataTable run(final MolImporterNodeModel model) throws Exception {
		ExecutionContext exec = new ExecutionContext();
		// The importer has no input ports, so it gets an empty table array.
		return model.execute(new BufferedDataTable[0], exec)[0];
	}

	@Test
	void readsRecordsWithNameCommentAndTypedFieldColumns() throws Exception {
		BufferedDataTable out = run(model(TWO, "molName", "true", "molNameColumnName", "MolName", "comment", "true",
				"commentColumnName", "Comment", "changeStructureOutput", "true", "structureName", "Structure",
				"structureType", "SdfCell"));
		DataTableSpec spec = out.getDataTableSpec();
		// The structure comes first, then the name and comment columns, then the fields in the
		// order they first appear.
		assertEquals("[Structure, MolName, Comment, weight, note]", java.util.Arrays.toString(spec.getColumnNames()));
		assertTrue(spec.getColumnSpec(0).getType().isCompatible(SdfValue.class));
		// Weight is 46 in the first record and 31.06 in the second, so the column widens from
		// integer to double.
		assertTrue(spec.getColumnSpec(3).getType().isCompatible(DoubleValue.class));
		assertTrue(!spec.getColumnSpec(3).getType().isCompatible(IntValue.class));
		assertTrue(!spec.getColumnSpec(4).getType().isCompatible(DoubleValue.class));
		Iterator<DataRow> rows = out.iterator();
		DataRow r = rows.next();
		assertTrue(((SdfValue) r.getCell(0)).getSdfValue().startsWith("ethanol"));
		assertEquals("ethanol", ((StringValue) r.getCell(1)).getStringValue());
		assertEquals("first comment", ((StringValue) r.getCell(2)).getStringValue());
		assertEquals(46.0, ((DoubleValue) r.getCell(3)).getDoubleValue());
		assertEquals("a small alcohol", ((StringValue) r.getCell(4)).getStringValue());
		r = rows.next();
		// Rows are keyed Row0, Row1 and so on, in record order.
		assertEquals("Row1", r.getKey().getString());
		assertEquals(31.06, ((DoubleValue) r.getCell(3)).getDoubleValue());
	}

	@Test
	void aCmlDocumentGivesOneRowPerMolecule() throws Exception {
		File sdf = new File(dir, "two.sdf"), cml = new File(dir, "two.cml");
		Files.writeString(sdf.toPath(), TWO);
		MolImporter in = new MolImporter(sdf.getAbsolutePath());
		// The two SDF records are written again as one CML document, which the node then reads
		// through the file_name override.
		MolExporter out = new MolExporter(cml.getAbsolutePath(), "cml", 0, null, null);
		for (Molecule m = in.read(); m != null; m = in.read()) {
			out.write(m);
		}
		out.close();
		List<String> rows = new ArrayList<>();
		for (DataRow r : run(model(TWO, "file_name", cml.getAbsolutePath(), "molName", "true", "molNameColumnName",
				"MolName"))) {
			// With no comment column, cell 1 is the name and cell 2 the weight, printed as a
			// double, so 46 shows as 46.0.
			rows.add(r.getCell(1) + " " + r.getCell(2));
		}
		assertEquals(List.of("ethanol 46.0", "methylamine 31.06"), rows);
	}

	@Test
	void fieldTypesWidenOnlyOverTheScannedRecords() throws Exception {
		// A third record whose weight is "heavy" forces the column to text once every record is
		// scanned.
		String three = TWO + record("x", "", "C", "C", "weight", "heavy");
		DataTableSpec all = run(model(three, "checkWholeFile", "true")).getDataTableSpec();
		assertTrue(!all.getColumnSpec("weight").getType().isCompatible(DoubleValue.class));

		// When only one record is scanned, weight stays an integer column from the value 46.
		BufferedDataTable first = run(model(three, "numberOfRecords", "1"));
		assertTrue(first.getDataTableSpec().getColumnSpec("weight").getType().isCompatible(IntValue.class));
		Iterator<DataRow> rows = first.iterator();
		assertEquals(46, ((IntValue) rows.next().getCell(1)).getIntValue());
		// Values that do not fit the inferred type, 31.06 and "heavy", become missing cells
		// instead of failing.
		assertTrue(rows.next().getCell(1).isMissing());
		assertTrue(rows.next().getCell(1).isMissing());
	}

	@Test
	void aFieldNamedLikeTheNameColumnIsLeftOut() throws Exception {
		// The record's field MolName would clash with the name column, so only the name column
		// remains.
		BufferedDataTable out = run(model(record("a", "", "C", "O", "MolName", "b"), "molName", "true",
				"molNameColumnName", "MolName"));
		assertEquals("[Molecule, MolName]", Arrays.toString(out.getDataTableSpec().getColumnNames()));
		// The cell holds the record name "a", not the field value "b".
		assertEquals("a", out.iterator().next().getCell(1).toString());
	}

	@Test
	void imagesAreRefusedWithAMessage() throws Exception {
		// The loop runs over a single file name.
		for (String name : new String[] {"scan.png"}) {
			File f = new File(dir, name);
			Files.writeString(f.toPath(), "x");
			MolImporterNodeModel model = model(TWO);
			NodeSettings s = new NodeSettings("model");
			model.saveSettingsTo(s);
			s.addString("file_name", f.getAbsolutePath());
			// The new settings are loaded without validation, so the refusal happens on execute,
			// not on load.
			model.loadValidatedSettingsFrom(s);
			Exception e = assertThrows(InvalidSettingsException.class, () -> run(model));
			// The message must name OSRA.
			assertTrue(e.getMessage().contains("OSRA"), e.getMessage());
		}
	}
}
