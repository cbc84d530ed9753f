/*
 * Runs the fragmenter node on ethanol with a maximum bond count of 1 and compares the set of
 * unique SMILES in the output structure column. The expected set is the single atoms plus the
 * two-atom pieces C–C and C–O. The whole molecule is absent because it holds two bonds.
 */
package jp.co.selnevio.cheminfo.jchem.molfragmenter;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MolFragmenterNodeModelTest {

	@Test
	void fragmentsHoldAtMostTheGivenNumberOfCcqBonds() throws Exception {
		MolFragmenterNodeModel model = new MolFragmenterNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		// A limit of 1 allows fragments with at most one of the counted bonds.
		settings.addInt("maxbondcount", 1);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		BufferedDataTable out = model.execute(new BufferedDataTable[] {table(exec, "CCO")}, exec)[0];
		// The output is compared as a set, so fragment order and repeats, such as the two carbons,
		// do not matter.
		assertEquals(Set.of(unique("C"), unique("O"), unique("CC"), unique("CO")), new HashSet<>(column(out, 0)));
	}
}
