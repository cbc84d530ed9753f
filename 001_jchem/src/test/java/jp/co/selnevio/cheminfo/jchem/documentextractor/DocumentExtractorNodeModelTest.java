/*
 * Tests the document extractor node from start to end, on a plain text file, an HTML page and a
 * PDF built in the temp folder. run() makes a new NodeEngine for each call, sets the document path
 * and the given setting pairs, and executes the node with no inputs. hits() then flattens each
 * output row to "unique SMILES|type|text" so a whole table can be compared to one list. The tests
 * cover the default columns and contexts, each enable option, the context radius, the page range
 * and the refusal of a missing file.
 */
package jp.co.selnevio.cheminfo.jchem.documentextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.StructureTables;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeEngine;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;

class DocumentExtractorNodeModelTest {

	/**
	 * Holds one systematic name, one SMILES and one InChI. The first sentence with its space takes
	 * indexes 0 to 23, so substring(24) begins at "Then", and trim() drops the final newline.
	 */
	static final String TEXT = "Dissolve it in ethanol. Then add c1ccccc1 and InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4) to it.\n";

	@TempDir
	File dir;

	/** Runs the node's model on a document, behind the licence check. */
	private BufferedDataTable run(final File doc, final String... settings) throws Exception {
		NodeEngine engine = new NodeEngine(new DocumentExtractorNodeFactory(), "DocumentExtractor");
		NodeSettings s = engine.getSettings();
		s.addString("file_name", doc.getAbsolutePath());
		// The rest arguments are read as key then value pairs; an odd count runs past the array
		// end at settings[i + 1].
		for (int i = 0; i < settings.length; i += 2) {
			s.setFromString(settings[i], settings[i + 1]);
		}
		engine.loadSettings(s);
		// The node has no input port, hence the empty array; only the first output port's table is
		// returned.
		return (BufferedDataTable) engine.execute(new PortObject[0])[0];
	}

	private File text(final String name, final String text) throws Exception {
		// Each test gets a fresh @TempDir, so the same name can be reused across tests with no
		// clash.
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** Each row as "unique SMILES|type|text". */
	private static List<String> hits(final BufferedDataTable out) throws Exception {
		// Structures are read through StructureTables.column so they match the
		// StructureTables.unique forms in the expectations; i moves in step with the row loop, so
		// both must visit rows in the same order.
		List<String> smiles = StructureTables.column(out, 0);
		List<String> l = new ArrayList<>();
		int i = 0;
		for (DataRow r : out) {
			l.add(smiles.get(i++) + "|" + ((StringValue) r.getCell(1)).getStringValue() + "|"
					+ ((StringValue) r.getCell(2)).getStringValue());
		}
		return l;
	}

	@Test
	void findsANameSmilesAndInchiWithTheirTextAndContext() throws Exception {
		BufferedDataTable out = run(text("doc.txt", TEXT));
		// With the context index option off, the default table has five columns and no "context
		// index" column (compare the six columns further down).
		assertEquals("[Molecule, type, text, context, page]", Arrays.toString(out.getDataTableSpec().getColumnNames()));
		assertEquals(List.of(StructureTables.unique("CCO") + "|systematic|ethanol", StructureTables.unique("c1ccccc1")
				+ "|smiles|c1ccccc1", StructureTables.unique("CC(=O)O") + "|inchi|InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4)"),
				hits(out));
		List<String> contexts = new ArrayList<>();
		for (DataRow r : out) {
			contexts.add(((StringValue) r.getCell(3)).getStringValue());
			// A plain text file counts as a single page, so every hit is on page 1.
			assertEquals(1, ((IntValue) r.getCell(4)).getIntValue());
		}
		// The name's context is its own sentence, and the SMILES and the InChI share the second
		// sentence, which is the text from index 24 on, trimmed.
		assertEquals(List.of("Dissolve it in ethanol.", TEXT.substring(24).trim(), TEXT.substring(24).trim()), contexts);
	}

	@Test
	void eachOptionSwitchesItsKindOfHitOnOrOff() throws Exception {
		// One sample of each kind: "64-17-5" stands right after a name, and "50-00-0" stands with
		// no name near it.
		File doc = text("page.html", "<html><body><p>Aspirin, ethanol (64-17-5), DMSO, iron, chloride and a methyl group"
				+ " with CCO and InChI=1S/CH4/h1H4. The number 50-00-0 stands alone.</p></body></html>");
		String[][] kinds = {{"enableSystematic", "systematic"}, {"enableCommon", "common"}, {"enableAcronyms", "acronym"},
				{"enableElements", "element"}, {"enableIons", "ion"}, {"enableGroups", "group"}, {"enableSmiles", "smiles"},
				{"enableInchi", "inchi"}, {"enableCASnum", "cas"}};
		// Each key is followed by "true" in kinds order, so a key's value always sits at
		// indexOf(key) + 1.
		List<String> all = new ArrayList<>();
		for (String[] k : kinds) {
			all.add(k[0]);
			all.add("true");
		}
		List<String> hits = hits(run(doc, all.toArray(new String[0])));
		// a CAS number beside a name takes its structure; alone it is kept as text
		assertTrue(hits.contains(StructureTables.unique("CCO") + "|cas|64-17-5"), hits.toString());
		// A CAS number that takes no structure gives an empty SMILES part, so its row starts with
		// "|cas|".
		assertTrue(hits.contains("|cas|50-00-0"), hits.toString());
		assertTrue(hits.contains(StructureTables.unique("CC(=O)Oc1ccccc1C(=O)O") + "|common|Aspirin"), hits.toString());
		for (String[] k : kinds) {
			List<String> off = new ArrayList<>(all);
			off.set(off.indexOf(k[0]) + 1, "false");
			for (String[] other : kinds) {
				// With one option off, every other kind must still show, except that switching off
				// common names also removes the acronym hits. The != check compares the very same
				// inner arrays of kinds.
				boolean expected = other != k && !(k[1].equals("common") && other[1].equals("acronym"));
				assertEquals(expected, hits(run(doc, off.toArray(new String[0]))).stream()
						.anyMatch(h -> h.contains("|" + other[1] + "|")), k[0] + " off, " + other[1]);
			}
		}
		// Text input switched off, with every other option left at its default, gives a table with
		// no rows.
		assertEquals(0, run(doc, "enableText", "false").size());
	}

	@Test
	void theContextRadiusCutsTheContextAroundTheHit() throws Exception {
		BufferedDataTable out = run(text("doc.txt", TEXT), "enableContextRadius", "true", "contextRadiusNumber", "5",
				"enableContextIndex", "true", "contextIndex", "true");
		DataRow first = out.iterator().next();
		assertEquals("[Molecule, type, text, context, context index, page]",
				Arrays.toString(out.getDataTableSpec().getColumnNames()));
		// Worked case: "ethanol" spans 15 to 22, so radius 5 cuts 10 to 27, "t in ethanol. The",
		// and the hit starts 15 - 10 = 5 characters into that context.
		assertEquals("t in ethanol. The", ((StringValue) first.getCell(3)).getStringValue());
		assertEquals(5, ((IntValue) first.getCell(4)).getIntValue());
	}

	@Test
	void startAndEndPageChooseThePagesOfAPdf() throws Exception {
		File pdf = new File(dir, "two.pdf");
		// Each of the two pages holds one line of Helvetica text, so each hit gets the page it
		// came from.
		try (PDDocument d = new PDDocument()) {
			for (String line : new String[] {"The first page names benzene.", "The second page names aspirin."}) {
				PDPage page = new PDPage();
				d.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset(72, 700);
					cs.showText(line);
					cs.endText();
				}
			}
			d.save(pdf);
		}
		String benzene = StructureTables.unique("c1ccccc1") + "|systematic|benzene";
		// The text column keeps the word as written, lower case "aspirin", while the structure is
		// the same as for "Aspirin".
		String aspirin = StructureTables.unique("CC(=O)Oc1ccccc1C(=O)O") + "|common|aspirin";
		assertEquals(List.of(benzene, aspirin), hits(run(pdf)));
		// A start page of 2 keeps only the second page's hit; an end page of 1 keeps only the
		// first.
		assertEquals(List.of(aspirin), hits(run(pdf, "enableStartPage", "true", "startPageNumber", "2")));
		assertEquals(List.of(benzene), hits(run(pdf, "enableEndPage", "true", "endPageNumber", "1")));
	}

	@Test
	void aMissingDocumentFileIsRefused() {
		// The refusal comes as InvalidSettingsException, and its message must name the missing
		// file.
		Exception e = assertThrows(InvalidSettingsException.class, () -> run(new File(dir, "none.pdf")));
		assertTrue(e.getMessage().contains("none.pdf"), e.getMessage());
	}
}
