/*
 * Checks the structure checker node with a single valence checker. `run` sets the checker XML, the
 * operation mode and the output type, then casts both output ports to tables. In "check" mode, a
 * structure with errors goes to the second table with its error text. In "fix" mode, it is
 * repaired and stays in the first table.
 */
package jp.co.selnevio.cheminfo.jchem.structurechecker;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;

class StructureCheckerNodeModelTest {

	/**
	 * A checker configuration holding only the valence checker.
	 */
	private static final String VALENCE = "<checkers><checker name=\"valence\"/></checkers>";

	private static BufferedDataTable[] run(final String mode, final String... smiles) throws Exception {
		StructureCheckerNodeModel model = new StructureCheckerNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		settings.addString("structureCheckerConfig", VALENCE);
		settings.addString("operationMode", mode);
		settings.addString("outputType", "multiple");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		PortObject[] out = model.execute(new PortObject[] {table(exec, smiles)}, exec);
		return new BufferedDataTable[] {(BufferedDataTable) out[0], (BufferedDataTable) out[1]};
	}

	@Test
	void aFiveValentCarbonIsReportedAndItsRowSentToTheSecondTable() throws Exception {
		// CC(C)(C)(C)C has a five-valent carbon. Row1 goes to the second table, while the valid
		// ethanol row stays in the first.
		BufferedDataTable[] out = run("check", "CCO", "CC(C)(C)(C)C");
		assertEquals(1, out[0].getRowCount());
		DataRow bad = out[1].iterator().next();
		assertEquals("Row1", bad.getKey().getString());
		// Both cell 1 and cell 2 of the reported row read "Valence error".
		assertEquals("Valence error", bad.getCell(1).toString());
		assertEquals("Valence error", bad.getCell(2).toString());
	}

	@Test
	void aValenceErrorIsFixed() throws Exception {
		// The central carbon of C=C(C)(C)C has five bonds. Fixing removes the double bond, and
		// nothing is sent to the second table.
		BufferedDataTable[] out = run("fix", "C=C(C)(C)C");
		assertEquals(0, out[1].getRowCount());
		DataRow row = out[0].iterator().next();
		assertEquals(unique("CC(C)(C)C"), unique(((SmilesValue) row.getCell(0)).getSmilesValue()));
		// The fixed row keeps the error it had in cell 2, and cell 3 stays missing.
		assertEquals("Valence error", row.getCell(2).toString());
		assertTrue(row.getCell(3).isMissing());
	}
}
