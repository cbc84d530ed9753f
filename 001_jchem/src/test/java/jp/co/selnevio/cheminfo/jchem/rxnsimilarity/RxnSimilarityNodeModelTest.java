/*
 * Checks the reaction dissimilarity node. `run` always compares three fixed query reactions
 * against a given target table, both using a SMILES column named "Reaction". It returns one output
 * row per target: cell 0, then one dissimilarity per query in cells 1 to 3. The tests check zero
 * for identical reactions, values between 0 and 1 otherwise, missing cells for a plain molecule,
 * and how the reactant and difference metrics differ.
 */
package jp.co.selnevio.cheminfo.jchem.rxnsimilarity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class RxnSimilarityNodeModelTest {

	/**
	 * One context builds the input tables and runs the model.
	 */
	private static final ExecutionContext EXEC = new ExecutionContext();

	private static BufferedDataTable reactions(final String... smiles) {
		BufferedDataContainer c = EXEC.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("Reaction",
				SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		return c.getTable();
	}

	private static List<DataRow> run(final String metric, final BufferedDataTable targets) throws Exception {
		RxnSimilarityNodeModel model = new RxnSimilarityNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("query_structure_column", "Reaction");
		settings.addString("target_structure_column", "Reaction");
		settings.addString("dissimilarityMetric", metric);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		// The queries are ethanol oxidation, isopropanol oxidation and HBr addition to ethene;
		// query q is compared in output column q + 1.
		BufferedDataTable queries = reactions("CCO>>CC=O", "CC(C)O>>CC(C)=O", "C=C.Br>>CCBr");
		List<DataRow> rows = new ArrayList<DataRow>();
		model.execute(new BufferedDataTable[] {queries, targets}, EXEC)[0].forEach(rows::add);
		return rows;
	}

	private static double value(final DataRow row, final int column) {
		return ((DoubleValue) row.getCell(column)).getDoubleValue();
	}

	@Test
	void comparesTwoReactionsAndLeavesAMoleculeOut() throws Exception {
		List<DataRow> rows = run("ReactantTanimoto", reactions("CCO>>CC=O", "C=C.Br>>CCBr", "CCO"));
		assertEquals(4, rows.get(0).getNumCells());
		// Target 0 equals query 0, so column 1 is 0; against the other oxidation, column 2 lies
		// strictly between 0 and 1.
		assertEquals(0, value(rows.get(0), 1));
		double d = value(rows.get(0), 2);
		assertTrue(d > 0 && d < 1, "" + d);
		// Target 1 equals query 2, so column 3 is 0.
		assertEquals(0, value(rows.get(1), 3));
		// a molecule is no reaction: missing cells
		assertTrue(rows.get(2).getCell(1).isMissing() && rows.get(2).getCell(3).isMissing());
	}

	@Test
	void theDifferenceFingerprintSeesTheSameChangeInOtherMolecules() throws Exception {
		// both oxidations turn C-O into C=O; the reactants differ
		DataRow oxidation = run("DifferenceTanimoto", reactions("CCO>>CC=O")).get(0);
		// Column 2 compares the two oxidations, which make the same bond change, so the difference
		// metric gives 0. Column 3 is the HBr addition, so its value is above 0.
		assertEquals(0, value(oxidation, 2));
		assertTrue(value(oxidation, 3) > 0);
		// The reactant metric gives more than 0 for the same pair because ethanol and isopropanol
		// differ.
		assertTrue(value(run("ReactantTanimoto", reactions("CCO>>CC=O")).get(0), 2) > 0);
	}
}
