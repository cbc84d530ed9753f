/*
 * Runs the Bemis-Murcko clustering node model and checks each output row's cluster index in column
 * 1 and its framework structure in column 2. run builds its own SMILES table under "Molecule",
 * saves the defaults, sets the level and the column, then validates, loads and executes. It
 * collects the output rows in input order. cluster and frameworkAtoms read those two columns. Most
 * tests only compare cluster indexes between rows; the exception is where a single framework is
 * expected to get index 0.
 */
package jp.co.selnevio.cheminfo.jchem.bemismurckoclustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class BemisMurckoClusteringNodeModelTest {

	private static List<DataRow> run(final int level, final String... smiles) throws Exception {
		BemisMurckoClusteringNodeModel model = new BemisMurckoClusteringNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// The defaults are saved first, so the level and column set next are the only keys this
		// test controls.
		model.saveSettingsTo(settings);
		settings.addInt("level", level);
		settings.addString("structure_column", "Molecule");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("Molecule",
				SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		List<DataRow> rows = new ArrayList<DataRow>();
		model.execute(new BufferedDataTable[] {c.getTable()}, exec)[0].forEach(rows::add);
		return rows;
	}

	private static int cluster(final DataRow row) {
		// The cast needs a non-missing int cell, so the test with an unclosed ring checks
		// isMissing instead of calling this.
		return ((IntValue) row.getCell(1)).getIntValue();
	}

	private static int frameworkAtoms(final DataRow row) {
		return ((MrvValue) row.getCell(2)).getMolecule().getAtomCount();
	}

	@Test
	void tolueneAndBenzeneShareTheirFrameworkApartFromTheAlcohols() throws Exception {
		List<DataRow> rows = run(3, "Cc1ccccc1", "c1ccccc1", "CCCCCCO", "CCCCCO");
		assertEquals(cluster(rows.get(0)), cluster(rows.get(1)));
		assertEquals(cluster(rows.get(2)), cluster(rows.get(3)));
		assertNotEquals(cluster(rows.get(0)), cluster(rows.get(2)));
		assertEquals(6, frameworkAtoms(rows.get(0)));
		// The two acyclic alcohols get a framework with no atoms, yet they still share one
		// cluster.
		assertEquals(0, frameworkAtoms(rows.get(2)));
	}

	@Test
	void oneMoleculeOrOneScaffoldIsOneClusterAtAnyLevel() throws Exception {
		List<DataRow> one = run(3, "Cc1ccccc1");
		// With only one framework present, its cluster index is 0.
		assertEquals(0, cluster(one.get(0)));
		assertEquals(6, frameworkAtoms(one.get(0)));
		// Toluene and ethylbenzene keep the same six-membered ring, so at level 2 both fall into
		// cluster 0.
		List<DataRow> same = run(2, "Cc1ccccc1", "CCc1ccccc1");
		assertEquals(0, cluster(same.get(0)));
		assertEquals(0, cluster(same.get(1)));
	}

	@Test
	void theLevelChoosesHowFarFrameworksAreGeneralized() throws Exception {
		// benzene and cyclohexane: two frameworks, one generic framework
		List<DataRow> exact = run(1, "c1ccccc1", "C1CCCCC1");
		// At level 1 the aromatic and the saturated ring stay apart. At level 3 below, the same
		// pair shares a cluster.
		assertNotEquals(cluster(exact.get(0)), cluster(exact.get(1)));
		List<DataRow> generic = run(3, "c1ccccc1", "C1CCCCC1");
		assertEquals(cluster(generic.get(0)), cluster(generic.get(1)));
	}

	@Test
	void nothingToClusterGivesMissingCells() throws Exception {
		// An unparsable ring still yields one output row, but with both the cluster and framework
		// cells missing.
		List<DataRow> rows = run(3, "C1CC");
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getCell(1).isMissing());
		assertTrue(rows.get(0).getCell(2).isMissing());
	}
}
