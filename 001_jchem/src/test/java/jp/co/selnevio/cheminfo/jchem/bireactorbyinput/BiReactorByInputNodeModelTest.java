/*
 * Checks the reactor node that takes its reaction from a table. The first input holds a mapped
 * reaction SMILES and a "REACTIVITY" string column; the second and third hold the acids and the
 * alcohols. The settings name the reaction column, reaction 0, both "Structure" columns and
 * combinatorial mode; as elsewhere, the defaults are saved first.
 */
package jp.co.selnevio.cheminfo.jchem.bireactorbyinput;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class BiReactorByInputNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	@Test
	void theReactionRowsOtherColumnsActAsItsRules() throws Exception {
		BufferedDataContainer c = m_exec.createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Reaction", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("REACTIVITY", StringCell.TYPE).createSpec()));
		// The atom maps turn acid plus alcohol into ester plus water. The REACTIVITY cell is a
		// rule string on the mass of reactant 1, placed in the same row as the reaction.
		c.addRowToTable(new DefaultRow("Row0", SmilesCellFactory.create(
				"[C:1](=[O:2])[OH:3].[OH:4][C:5]>>[C:1](=[O:2])[O:4][C:5].[OH2:3]"),
				new StringCell("mass(reactant(1)) < 40")));
		c.close();
		BiReactorByInputNodeModel model = new BiReactorByInputNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("reaction_structure_column", "Reaction");
		settings.addInt("reactions", 0);
		settings.addString("structure_column_1", "Structure");
		settings.addString("structure_column_2", "Structure");
		settings.addString("combType", "Combinatorial");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable[] out = model.execute(new BufferedDataTable[] {c.getTable(),
				table(m_exec, "CC(=O)O", "OC(=O)c1ccccc1"), table(m_exec, "OCC", "OC")}, m_exec);
		// Of the four acid-alcohol pairs, only the two methyl esters appear, so the rule removed
		// both ethanol pairs.
		assertEquals(List.of(unique("COC(C)=O"), unique("COC(=O)c1ccccc1")), column(out[0], 2));
		// The second output holds two rows, as many as the pairs left out of the first.
		assertEquals(2, out[1].getRowCount());
	}
}
