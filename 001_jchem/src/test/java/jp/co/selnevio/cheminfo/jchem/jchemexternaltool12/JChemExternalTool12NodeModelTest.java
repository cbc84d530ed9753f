/*
 * Drives the one-input, two-output external tool node through a shell script written into a
 * temporary folder. model() writes the script and loads settings that point the node at it.
 * input() builds a two-row SD table. Each test executes the model and inspects the output tables
 * and the captured stdout and stderr lines. The argument template hands the script the written
 * input file as $1 and the two output paths as $2 and $3.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SdfCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class JChemExternalTool12NodeModelTest {

	@TempDir
	File dir;

	/**
	 * Saving the defaults first and then overwriting four keys gives a complete settings object
	 * for validateSettings. The script starts with a /bin/sh shebang and is marked executable, so
	 * the node can start it directly by its absolute path.
	 */
	private JChemExternalTool12NodeModel model(final String script) throws Exception {
		File cmd = new File(dir, "tool.sh");
		Files.writeString(cmd.toPath(), "#!/bin/sh\n" + script);
		cmd.setExecutable(true);
		JChemExternalTool12NodeModel model = new JChemExternalTool12NodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		settings.addString("cmd_name", cmd.getAbsolutePath());
		settings.addString("workDirName", "");
		settings.addString("arguments", "%input_1% %output_1% %output_2%");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model;
	}

	/**
	 * Two rows: ethanol (three heavy atoms) and benzene (six), each exported to SD text. Count is
	 * a string column holding i + 5, that is "5" and "6".
	 */
	private static BufferedDataTable input(final ExecutionContext exec) throws Exception {
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", SdfCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Count", StringCell.TYPE).createSpec()));
		String[] smiles = {"CCO", "c1ccccc1"};
		for (int i = 0; i < smiles.length; i++) {
			Molecule mol = MolImporter.importMol(smiles[i]);
			c.addRowToTable(new DefaultRow("Row" + i, SdfCellFactory.create(MolExporter.exportToFormat(mol, "sdf")),
					new StringCell(String.valueOf(i + 5))));
		}
		c.close();
		return c.getTable();
	}

	@Test
	void runsTheToolOnTheWrittenInputAndReadsBothOutputs() throws Exception {
		ExecutionContext exec = new ExecutionContext();
		// The script echoes "in" and its first argument to stdout and copies the input to output
		// 1. It then writes an empty output 2 and prints one stderr line; that empty file is what
		// yields the zero-row second table.
		JChemExternalTool12NodeModel model = model("echo \"in $1\"\ncp \"$1\" \"$2\"\nhead -c 0 \"$1\" > \"$3\"\necho note >&2\n");
		BufferedDataTable[] out = model.execute(new BufferedDataTable[] {input(exec)}, exec);

		DataTableSpec spec = out[0].getDataTableSpec();
		assertEquals("Molecule", spec.getColumnSpec(0).getName());
		// Count was written as text, yet the test expects it back as an integer-compatible column:
		// the first row's "5" becomes 5.
		assertTrue(spec.getColumnSpec(1).getType().isCompatible(IntValue.class));
		Iterator<DataRow> rows = out[0].iterator();
		DataRow first = rows.next();
		assertEquals(3, ((MrvValue) first.getCell(0)).getMolecule().getAtomCount());
		assertEquals(5, ((IntValue) first.getCell(1)).getIntValue());
		assertEquals(6, ((MrvValue) rows.next().getCell(0)).getMolecule().getAtomCount());
		assertEquals(0, out[1].getRowCount());
		// stdout and stderr are kept on the model as line lists; stderr holds the single line
		// "note".
		assertTrue(model.getExternalOutput().get(0).startsWith("in "));
		assertEquals("note", model.getExternalErrorOutput().get(0));
	}

	@Test
	void aFailingToolEndsAsTheNodesErrorWithItsStderrKept() throws Exception {
		ExecutionContext exec = new ExecutionContext();
		// The script prints a stderr line and exits with 3. execute must throw with the exit code
		// in its message, and the stderr lines must appear in the failed-output list while the
		// normal stderr list stays empty.
		JChemExternalTool12NodeModel model = model("echo broken >&2\nexit 3\n");
		Exception e = assertThrows(Exception.class, () -> model.execute(new BufferedDataTable[] {input(exec)}, exec));
		assertTrue(e.getMessage().contains("exit code 3"), e.getMessage());
		assertEquals("broken", model.getFailedExternalErrorOutput().get(0));
		assertTrue(model.getExternalErrorOutput().isEmpty());
	}
}
