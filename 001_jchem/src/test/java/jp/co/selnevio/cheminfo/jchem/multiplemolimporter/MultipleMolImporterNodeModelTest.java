/*
 * Checks that the multiple-molecule importer reads several files of mixed formats into one output
 * table. `record` and `file` build small SD and SMILES files in a JUnit temporary directory. `run`
 * configures a fresh model through its settings and executes it with no input tables. The tests
 * then compare the column names, the column type, and each row's cells.
 */
package jp.co.selnevio.cheminfo.jchem.multiplemolimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MultipleMolImporterNodeModelTest {

	@TempDir
	File dir;

	/**
	 * Builds one SD record: a one-atom carbon molfile block ending at "M  END", one data field
	 * holding value, and the closing "$$$$". Records can therefore be concatenated into a
	 * multi-record file.
	 */
	private static String record(final String field, final String value) {
		return "\n  hand\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
				+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n> <" + field + ">\n"
				+ value + "\n\n$$$$\n";
	}

	/**
	 * Returns the absolute path because that is the form the model's file list takes.
	 */
	private String file(final String name, final String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f.getAbsolutePath();
	}

	/** Reads the files with the file name column "File". */
	private static BufferedDataTable run(final String... fileNames) throws Exception {
		MultipleMolImporterNodeModel model = new MultipleMolImporterNodeFactory().createNodeModel();
		NodeSettings s = new NodeSettings("model");
		// Saving first writes every default key, so validateSettings finds all keys other than the
		// three set below.
		model.saveSettingsTo(s);
		s.addStringArray("file_names", fileNames);
		s.addBoolean("addFileName", true);
		s.addString("fileNameColumnName", "File");
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		// The model has no input ports, hence the empty array; index 0 is the imported table.
		return model.execute(new BufferedDataTable[0], new ExecutionContext())[0];
	}

	@Test
	void readsAllFilesIntoOneTableWithTheFieldsOfAll() throws Exception {
		String a = file("a.sdf", record("weight", "12") + record("weight", "13"));
		String b = file("b.smi", "CCO ethanol\n");
		String c = file("c.sdf", record("note", "text"));
		BufferedDataTable out = run(a, b, c);

		// Columns follow first appearance: the molecule, then fields from a.sdf, then from c.sdf,
		// with the file name column last.
		assertEquals("[Molecule, weight, note, File]", Arrays.toString(out.getDataTableSpec().getColumnNames()));
		assertEquals(IntValue.class, out.getDataTableSpec().getColumnSpec(1).getType().getPreferredValueClass());
		List<String> rows = new ArrayList<>();
		for (DataRow r : out) {
			List<String> cells = new ArrayList<>();
			for (DataCell cell : r) {
				// Missing cells print as "?" and the temporary directory prefix is cut, so a path
				// reads like "/a.sdf".
				cells.add(cell.isMissing() ? "?" : cell.toString().replace(dir.getAbsolutePath(), ""));
			}
			// Drops cell 0, the molecule, whose text is not compared, and puts the row key in
			// front.
			rows.add(r.getKey().getString() + cells.subList(1, cells.size()));
		}
		// Row keys run on across files without restarting, and every row lacks the fields that
		// only other files carry.
		assertEquals(List.of("Row0[12, ?, /a.sdf]", "Row1[13, ?, /a.sdf]", "Row2[?, ?, /b.smi]", "Row3[?, text, /c.sdf]"),
				rows);
	}

	@Test
	void aFieldNamedLikeTheFileColumnIsLeftOut() throws Exception {
		String a = file("a.sdf", record("File", "x"));
		BufferedDataTable out = run(a);
		// The data field "File" clashes with the file name column, so only one "File" column
		// remains, and it holds the path instead of "x".
		assertEquals("[Molecule, File]", Arrays.toString(out.getDataTableSpec().getColumnNames()));
		assertEquals(a, out.iterator().next().getCell(1).toString());
	}
}
