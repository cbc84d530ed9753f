/*
 * Checks the fingerprint similarity node on ECFP fingerprints of ethanol, phenol and aspirin.
 * `run` sets the metric, the options string and the output type, then returns one row per target
 * with one value per query in cells 1 to 3. The tests cover the diagonal and range of
 * dissimilarities, similarity as one minus dissimilarity, and the lower-triangle output when both
 * ports get the same table. They also cover the Tversky weights and the rejection of bad ones.
 */
package jp.co.selnevio.cheminfo.jchem.similaritycalculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.descriptors.ECFP;
import chemaxon.descriptors.ECFPParameters;
import chemaxon.formats.MolImporter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
import org.knime.core.data.vector.bitvector.DenseBitVectorCellFactory;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class SimilarityCalculatorNodeModelTest {

	private static final ExecutionContext EXEC = new ExecutionContext();

	/** ECFP4 fingerprints of ethanol, phenol and aspirin. */
	private static BufferedDataTable fingerprints() throws Exception {
		BufferedDataContainer c = EXEC.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("FP",
				DenseBitVectorCell.TYPE).createSpec()));
		String[] smiles = {"CCO", "Oc1ccccc1", "CC(=O)Oc1ccccc1C(=O)O"};
		for (int i = 0; i < smiles.length; i++) {
			// A new ECFP with default parameters for each molecule, so every fingerprint has the
			// same length.
			ECFP ecfp = new ECFP(new ECFPParameters());
			ecfp.generate(MolImporter.importMol(smiles[i]));
			BitSet bits = ecfp.toBitSet();
			// The vector is sized by ecfp.getLength(), not by the BitSet, whose length stops at
			// the highest set bit and would vary per molecule.
			DenseBitVector v = new DenseBitVector(ecfp.getLength());
			bits.stream().forEach(v::set);
			c.addRowToTable(new DefaultRow("Row" + i, new DenseBitVectorCellFactory(v).createDataCell()));
		}
		c.close();
		return c.getTable();
	}

	private static List<DataRow> run(final BufferedDataTable query, final BufferedDataTable target, final String metric,
			final String options, final String outputType) throws Exception {
		SimilarityCalculatorNodeModel model = new SimilarityCalculatorNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("query_fingerprint_column", "FP");
		settings.addString("target_fingerprint_column", "FP");
		settings.addString("similarityMetric", metric);
		// Only Tversky takes options, as two weights joined by ";", such as "0.5;0.5".
		settings.addString("similarityOptions", options);
		settings.addString("outputType", outputType);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		List<DataRow> rows = new ArrayList<DataRow>();
		model.execute(new BufferedDataTable[] {query, target}, EXEC)[0].forEach(rows::add);
		return rows;
	}

	private static double value(final DataRow row, final int column) {
		return ((DoubleValue) row.getCell(column)).getDoubleValue();
	}

	@Test
	void aFingerprintIsAtZeroFromItselfAndBetweenZeroAndOneFromOthers() throws Exception {
		// The two fingerprints() calls give two distinct tables, so the full 3 × 3 matrix is
		// computed, diagonal included; row t, column q + 1 holds target t against query q.
		List<DataRow> rows = run(fingerprints(), fingerprints(), "TANIMOTO", "", "dissimilarity");
		for (int t = 0; t < 3; t++) {
			assertEquals(4, rows.get(t).getNumCells());
			for (int q = 0; q < 3; q++) {
				double d = value(rows.get(t), q + 1);
				assertTrue(t == q ? d == 0 : d > 0 && d < 1, t + "/" + q + ": " + d);
			}
		}
		List<DataRow> sim = run(fingerprints(), fingerprints(), "TANIMOTO", "", "similarity");
		// Similarity is 1 − dissimilarity: aspirin against ethanol is checked within 1e-6.
		assertEquals(1 - value(rows.get(2), 1), value(sim.get(2), 1), 1e-6);
	}

	@Test
	void theSameTableOnBothPortsGivesTheLowerTriangle() throws Exception {
		BufferedDataTable fps = fingerprints();
		// The same table object on both ports gives only pairs with query before target; the
		// diagonal and the upper part are missing.
		List<DataRow> rows = run(fps, fps, "TANIMOTO", "", "dissimilarity");
		// Row 0 has nothing below the diagonal, so even its self-comparison in column 1 is
		// missing.
		assertTrue(rows.get(0).getCell(1).isMissing());
		assertTrue(value(rows.get(2), 1) > 0);
		assertTrue(value(rows.get(2), 2) > 0);
		// Row 2 keeps columns 1 and 2 and loses column 3, its own diagonal.
		assertTrue(rows.get(2).getCell(3).isMissing());
	}

	@Test
	void tverskyTakesItsWeightsAndRefusesWrongOnes() throws Exception {
		// Aspirin as target against ethanol as query serves as the reference pair for every weight
		// setting below.
		double dice = value(run(fingerprints(), fingerprints(), "DICE", "", "similarity").get(2), 1);
		// Tversky with both weights at 0.5 reduces to Dice, so the two values must match.
		assertEquals(dice, value(run(fingerprints(), fingerprints(), "TVERSKY", "0.5;0.5", "similarity").get(2), 1),
				1e-6);
		// the weights are not symmetric: aspirin holds more of ethanol than ethanol of aspirin
		double queryWeighted = value(run(fingerprints(), fingerprints(), "TVERSKY", "1;0", "similarity").get(2), 1);
		double targetWeighted = value(run(fingerprints(), fingerprints(), "TVERSKY", "0;1", "similarity").get(2), 1);
		assertNotEquals(queryWeighted, targetWeighted);
		// One weight instead of two is refused, and so are weights given to a metric that takes
		// none.
		assertThrows(InvalidSettingsException.class, () -> run(fingerprints(), fingerprints(), "TVERSKY", "0.5",
				"similarity"));
		assertThrows(InvalidSettingsException.class, () -> run(fingerprints(), fingerprints(), "TANIMOTO", "1;2",
				"similarity"));
	}
}
