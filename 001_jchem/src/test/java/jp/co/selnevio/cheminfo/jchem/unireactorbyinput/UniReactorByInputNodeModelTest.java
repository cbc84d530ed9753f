/*
 * Checks the reactor variant that takes its reaction from a table instead of a file. Input 0 holds
 * the mapped reaction and input 1 the structures, both in a column named "Structure". An ester
 * hydrolysis splits each ester into acid and alcohol, placed in columns 1 and 2 after the
 * structure. A structure that does not react goes to the second output.
 */
package jp.co.selnevio.cheminfo.jchem.unireactorbyinput;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class UniReactorByInputNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	@Test
	void esterHydrolysisFromTheReactionTableSplitsEachEsterAndPassesTheRestToTheSecondOutput() throws Exception {
		UniReactorByInputNodeModel model = new UniReactorByInputNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		// Both settings name "Structure" because both inputs are built with the same `table`
		// helper.
		settings.addString("reaction_structure_column", "Structure");
		settings.addInt("reactions", 0);
		settings.addString("structure_column", "Structure");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable[] out = model.execute(new BufferedDataTable[] {
				table(m_exec, "[C:1](=[O:2])[O:3][C:4]>>[C:1](=[O:2])[OH].[OH:3][C:4]"),
				table(m_exec, "CCOC(C)=O", "COC(=O)c1ccccc1", "c1ccccc1")}, m_exec);
		assertEquals(List.of(unique("CC(=O)O"), unique("OC(=O)c1ccccc1")), column(out[0], 1));
		assertEquals(List.of(unique("OCC"), unique("OC")), column(out[0], 2));
		// Benzene has no ester and passes to the second output unchanged.
		assertEquals("c1ccccc1", out[1].iterator().next().getCell(0).toString());
	}
}
