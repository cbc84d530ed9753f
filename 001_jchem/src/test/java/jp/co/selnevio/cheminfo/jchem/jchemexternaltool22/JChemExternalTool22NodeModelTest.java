/*
 * Checks the two-input, two-output external tool node with a script that concatenates both inputs
 * into output 1 and copies input 2 into output 2. Every input and output format is set to SMILES,
 * and the node runs on a two-row and a one-row SMILES table. The counts 3 and 1 and the
 * round-tripped benzene show that each input was written and each output read back in the chosen
 * format.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class JChemExternalTool22NodeModelTest {

	@TempDir
	File dir;

	/**
	 * Builds a one-column SMILES table with one row per given string and keys Row0, Row1 and so
	 * on.
	 */
	private static BufferedDataTable table(final ExecutionContext exec, final String... smiles) throws Exception {
		BufferedDataContainer c = exec.createDataContainer(
				new DataTableSpec(new DataColumnSpecCreator("Structure", SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		return c.getTable();
	}

	@Test
	void mergesBothInputsWrittenInTheChosenFormats() throws Exception {
		File cmd = new File(dir, "merge.sh");
		Files.writeString(cmd.toPath(), "#!/bin/sh\ncat \"$1\" \"$2\" > \"$3\"\ncp \"$2\" \"$4\"\n");
		cmd.setExecutable(true);
		JChemExternalTool22NodeModel model = new JChemExternalTool22NodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure1_column", "Structure");
		settings.addString("structure2_column", "Structure");
		// The format settings take the format's description text, so it is looked up from the
		// library's format registry rather than typed in.
		String smilesFormat = MFileFormatUtil.getFormat("smiles").getDescription();
		settings.addString("input1_format", smilesFormat);
		settings.addString("input2_format", smilesFormat);
		settings.addString("output1_format", smilesFormat);
		settings.addString("output2_format", smilesFormat);
		settings.addString("cmd_name", cmd.getAbsolutePath());
		settings.addString("arguments", "%input_1% %input_2% %output_1% %output_2%");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);

		ExecutionContext exec = new ExecutionContext();
		BufferedDataTable[] out = model.execute(
				new BufferedDataTable[] {table(exec, "CCO", "CCN"), table(exec, "c1ccccc1")}, exec);
		// Output 1 holds the two rows of input 1 followed by the one row of input 2, so it has 3
		// rows.
		assertEquals(3, out[0].getRowCount());
		assertEquals(1, out[1].getRowCount());
		// Both sides go through the same import and SMILES export, so the comparison does not
		// depend on how benzene's aromatic ring is written.
		assertEquals(MolExporter.exportToFormat(MolImporter.importMol("c1ccccc1"), "smiles"),
				MolExporter.exportToFormat(((MrvValue) out[1].iterator().next()
						.getCell(0)).getMolecule(), "smiles"));
	}
}
