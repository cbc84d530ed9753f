/*
 * Runs the maximum common substructure node on a table of queries and a table of targets, and
 * reads its first output. The output has one row per target. For each query, the row holds the
 * common structure followed by its numbers. One test checks the structures and counts found for
 * one query against two targets. The other checks that a query with nothing in common still gets
 * its own columns, filled with zeros, while the other query keeps its values.
 */
package jp.co.selnevio.cheminfo.jchem.mcs;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MCSNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	private BufferedDataTable run(final String[] queries, final String... targets) throws Exception {
		MCSNodeModel model = new MCSNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// Saving the defaults first puts every expected key in the settings. Only the two column
		// names below then differ, and the validation that follows finds nothing missing.
		model.saveSettingsTo(settings);
		settings.addString("query_structure_column", "Structure");
		settings.addString("target_structure_column", "Structure");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		// The queries go to port 0 and the targets to port 1, and only the first output table is
		// returned.
		return model.execute(new BufferedDataTable[] {table(m_exec, queries), table(m_exec, targets)}, m_exec)[0];
	}

	@Test
	void theMcsOfTolueneAndPhenolIsTheBenzeneRing() throws Exception {
		// One query against two targets gives one row per target. Phenol gives the six-atom ring
		// as the common part, with 6 in cell 2. Ethanol gives CC, and the second row has 1 in cell
		// 3.
		BufferedDataTable out = run(new String[] {"Cc1ccccc1"}, "Oc1ccccc1", "CCO");
		assertEquals(Arrays.asList(unique("c1ccccc1"), unique("CC")), column(out, 1));
		Iterator<DataRow> rows = out.iterator();
		assertEquals(6, ((IntValue) rows.next().getCell(2)).getIntValue());
		assertEquals(1, ((IntValue) rows.next().getCell(3)).getIntValue());
	}

	@Test
	void aQueryWithoutCommonAtomsGetsAnEmptyResultAndTheOtherQueriesTheirOwn() throws Exception {
		DataRow row = run(new String[] {"Cc1ccccc1", "[Na+]"}, "Oc1ccccc1").iterator().next();
		// The row has one leading cell plus five per query: 1 + 2 × 5 = 11.
		assertEquals(11, row.getNumCells());
		List<String> cells = new ArrayList<>();
		// Cells 1 and 6, the first cell of each query's block, are skipped, and the four numbers
		// after each are read. Toluene gets 6, 6, 1, 0.75, and the sodium ion gets only zeros.
		for (int i : new int[] {2, 3, 4, 5, 7, 8, 9, 10}) {
			cells.add(row.getCell(i).toString());
		}
		assertEquals(List.of("6", "6", "1", "0.75", "0", "0", "0", "0.0"), cells);
	}
}
