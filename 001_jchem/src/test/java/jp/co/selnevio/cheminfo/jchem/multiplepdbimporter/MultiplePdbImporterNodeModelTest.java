/*
 * Checks that the multiple PDB importer turns each PDB record of each listed file into one row.
 * `run` puts only the file list into a fresh model's settings and executes it with no inputs. One
 * test reads the PDB text back from the rows. The other expects a non-PDB file in the list to fail
 * the run with an InvalidSettingsException that mentions "pdb".
 */
package jp.co.selnevio.cheminfo.jchem.multiplepdbimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.bio.types.PdbValue;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class MultiplePdbImporterNodeModelTest {

	/**
	 * Two fixed-width ATOM lines of one glycine residue, reused as the body of every record; the
	 * column positions must stay as they are.
	 */
	static final String ATOMS = "ATOM      1  N   GLY A   1       0.000   0.000   0.000  1.00  0.00           N\n"
			+ "ATOM      2  CA  GLY A   1       1.458   0.000   0.000  1.00  0.00           C\n";

	@TempDir
	File dir;

	private String file(final String name, final String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f.getAbsolutePath();
	}

	private BufferedDataTable run(final String... files) throws Exception {
		MultiplePdbImporterNodeModel model = new MultiplePdbImporterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		// There is no saveSettingsTo call beforehand, so the run depends on the model accepting
		// settings that hold only the file list.
		s.addStringArray("file_names", files);
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		return model.execute(new BufferedDataTable[0], new ExecutionContext())[0];
	}

	@Test
	void readsEachRecordOfEachFileAsOneRow() throws Exception {
		// one.pdb holds one record and two.pdb two MODEL blocks, giving three rows keyed Row0 to
		// Row2.
		BufferedDataTable out = run(file("one.pdb", "HEADER    ONE\n" + ATOMS + "END\n"),
				file("two.pdb", "MODEL        1\n" + ATOMS + "ENDMDL\nMODEL        2\n" + ATOMS + "ENDMDL\nEND\n"));
		assertEquals("MacroMolecule", out.getDataTableSpec().getColumnSpec(0).getName());
		List<String> keys = new ArrayList<>();
		List<String> pdb = new ArrayList<>();
		for (DataRow r : out) {
			keys.add(r.getKey().getString());
			pdb.add(((PdbValue) r.getCell(0)).getPdbValue());
		}
		assertEquals(List.of("Row0", "Row1", "Row2"), keys);
		// A file without MODEL blocks becomes one row that keeps its whole text, from HEADER
		// through END.
		assertEquals("HEADER    ONE\n" + ATOMS + "END\n", pdb.get(0));
		// The third row is the second model alone, from MODEL to ENDMDL, without the file's
		// closing END line.
		assertEquals("MODEL        2\n" + ATOMS + "ENDMDL\n", pdb.get(2));
	}

	@Test
	void aFileThatIsNoPdbStopsTheNode() throws Exception {
		String pdb = file("one.pdb", ATOMS + "END\n");
		String sdf = file("mol.sdf", "\n  hand\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
				+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n$$$$\n");
		// The PDB file is valid; the SD file listed after it makes the whole run fail instead of
		// being skipped.
		Exception e = assertThrows(InvalidSettingsException.class, () -> run(pdb, sdf));
		assertTrue(e.getMessage().contains("pdb"), e.getMessage());
	}
}
