/*
 * Checks the Ward's clustering node end to end by building its model from the factory and filling
 * in its settings. Each test then runs execute on a four-row table of SMILES cells and reads each
 * output row's cluster id. One test checks that two clusters split the two ring compounds from the
 * two alcohols under two descriptors. The other checks that the number of distinct ids equals the
 * requested cluster count.
 */
package jp.co.selnevio.cheminfo.jchem.wards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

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

class WardsNodeModelTest {

	/** The cluster ids of toluene, benzene, hexanol and pentanol. */
	private static List<Integer> clusters(final int count, final String descriptor) throws Exception {
		WardsNodeModel model = new WardsNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// Saving first writes every setting key with its default, so validateSettings below finds
		// all keys; the three add calls then set only the keys these tests vary.
		model.saveSettingsTo(settings);
		settings.addInt("clusterCount", count);
		settings.addString("descriptors", descriptor);
		settings.addString("structure_column", "Molecule");
		// Settings are validated before they are loaded, as the node framework does, so a
		// descriptor name the node rejects fails here rather than in execute.
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("Molecule",
				SmilesCellFactory.TYPE).createSpec()));
		String[] smiles = {"Cc1ccccc1", "c1ccccc1", "CCCCCCO", "CCCCCO"};
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		List<Integer> ids = new ArrayList<Integer>();
		// The cluster id is read from the output's column 1, next to the Molecule column at 0; the
		// cast fails if that cell is not an IntValue.
		for (DataRow r : model.execute(new BufferedDataTable[] {c.getTable()}, exec)[0]) {
			ids.add(((IntValue) r.getCell(1)).getIntValue());
		}
		return ids;
	}

	@Test
	void twoClustersPutTheAromaticsApartFromTheAlcohols() throws Exception {
		for (String descriptor : new String[] {"Chemical Fingerprints", "MACCS"}) {
			List<Integer> ids = clusters(2, descriptor);
			// The descriptor is passed as the assertion message, so a failure names the descriptor
			// that broke the grouping.
			assertEquals(ids.get(0), ids.get(1), descriptor);
			assertEquals(ids.get(2), ids.get(3), descriptor);
			assertNotEquals(ids.get(0), ids.get(2), descriptor);
		}
	}

	@Test
	void theClusterCountIsFollowed() throws Exception {
		// With four rows and a count of 4, each molecule must end up in its own cluster; with 1,
		// all share one id.
		assertEquals(1, clusters(1, "ECFP").stream().distinct().count());
		assertEquals(3, clusters(3, "ECFP").stream().distinct().count());
		assertEquals(4, clusters(4, "ECFP").stream().distinct().count());
	}
}
