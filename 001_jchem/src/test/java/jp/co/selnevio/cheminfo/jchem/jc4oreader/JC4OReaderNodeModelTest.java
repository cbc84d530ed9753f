/*
 * Round-trip test: write() runs the Office writer node through a NodeEngine, with the file name,
 * the structure column and extra key/value setting pairs. read() runs the reader on that file.
 * places() reduces each read row to "id page x y". The tests check structures and layout for a
 * docx with two structures per page and for a pptx with one structure per page, show how missing
 * structures are handled, and check that a .doc target is refused.
 */
package jp.co.selnevio.cheminfo.jchem.jc4oreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.StructureTables;
import jp.co.selnevio.cheminfo.jchem.jc4owriter.JC4OWriterNodeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeEngine;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;

/** JC4OWriter writes an Office document, JC4OReader reads it back; both behind the licence check. */
class JC4OReaderNodeModelTest {

	@TempDir
	File dir;

	/** Structures (null for a missing cell) with ids. */
	private static BufferedDataTable table(final String... smilesAndIds) {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Structure", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec()));
		// Arguments come in pairs of SMILES then id, so row keys run Row0, Row1, ... from i / 2.
		for (int i = 0; i < smilesAndIds.length; i += 2) {
			DataCell mol = smilesAndIds[i] == null ? DataType.getMissingCell() : SmilesCellFactory.create(smilesAndIds[i]);
			c.addRowToTable(new DefaultRow("Row" + i / 2, mol, new StringCell(smilesAndIds[i + 1])));
		}
		c.close();
		return c.getTable();
	}

	private static void write(final File file, final BufferedDataTable in, final String... settings) throws Exception {
		NodeEngine engine = new NodeEngine(new JC4OWriterNodeFactory(), "JC4OWriter");
		NodeSettings s = engine.getSettings();
		s.addString("file_name", file.getAbsolutePath());
		s.addString("structure_column", "Structure");
		// Extra settings are read as key then value pairs, over the defaults the engine holds.
		for (int i = 0; i < settings.length; i += 2) {
			s.setFromString(settings[i], settings[i + 1]);
		}
		engine.loadSettings(s);
		// The writer's output ports are not read; only the written file matters.
		engine.execute(new PortObject[] {in});
	}

	private static BufferedDataTable read(final File file) throws Exception {
		NodeEngine engine = new NodeEngine(new JC4OReaderNodeFactory(), "JC4OReader");
		NodeSettings s = engine.getSettings();
		s.addString("file_name", file.getAbsolutePath());
		engine.loadSettings(s);
		return (BufferedDataTable) engine.execute(new PortObject[0])[0];
	}

	/** Each row as "id page x y". */
	private static List<String> places(final BufferedDataTable out) {
		List<String> l = new ArrayList<>();
		for (DataRow r : out) {
			// Reader columns used: 1 id, 4 page, 2 x, 3 y.
			l.add(((StringValue) r.getCell(1)).getStringValue() + " " + ((IntValue) r.getCell(4)).getIntValue() + " "
					+ ((IntValue) r.getCell(2)).getIntValue() + " " + ((IntValue) r.getCell(3)).getIntValue());
		}
		return l;
	}

	@Test
	void aDocxWrittenByTheWriterReadsBackWithIdsAndPlaces() throws Exception {
		File docx = new File(dir, "mols.docx");
		write(docx, table("CCO", "ethanol", "c1ccccc1", "benzene", "CC(=O)O", "acetic acid"), "id_column", "Name",
				"structurePerPage", "2");
		BufferedDataTable out = read(docx);
		assertEquals(List.of(StructureTables.unique("CCO"), StructureTables.unique("c1ccccc1"),
				StructureTables.unique("CC(=O)O")), StructureTables.column(out, 0));
		// Two structures per page: benzene sits beside ethanol at x 234, and acetic acid starts
		// page 2 at the origin.
		assertEquals(List.of("ethanol 1 0 0", "benzene 1 234 0", "acetic acid 2 0 0"), places(out));
	}

	@Test
	void singleStructurePagesAndMissingStructuresInAPptx() throws Exception {
		File pptx = new File(dir, "mols.pptx");
		BufferedDataTable in = table("CCO", "a", null, "b", "CN", "c");
		write(pptx, in, "outputType", "single");
		// With no id column, row keys serve as ids; the missing structure in Row1 is skipped, so
		// Row2 takes page 2.
		assertEquals(List.of("Row0 1 0 0", "Row2 2 0 0"), places(read(pptx)));
		write(pptx, in, "id_column", "Name", "missing", "true");
		BufferedDataTable out = read(pptx);
		// With "missing" on, the empty structure keeps its place, and all three share one page at
		// x 0, 180 and 360.
		assertEquals(List.of("a 1 0 0", "b 1 180 0", "c 1 360 0"), places(out));
		// The kept missing structure reads back as an empty string.
		assertEquals("", StructureTables.column(out, 0).get(1));
		// A .doc file name is refused with InvalidSettingsException.
		assertThrows(InvalidSettingsException.class, () -> write(new File(dir, "mols.doc"), in));
	}
}
