/*
 * Executes the Markush viewer model on an R-group structure and ethanol and saves its internals to
 * a temporary folder. A second model from the same factory loads them back. The test checks that
 * the reloaded molecules keep their type, R-group members, atom count and the Name column as a
 * property.
 */
package jp.co.selnevio.cheminfo.jchem.markushviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.File;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.Structures;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MarkushViewerNodeModelTest {

	@TempDir
	File dir;

	@Test
	void keepsTheStructuresWithTheirColumnsAsPropertiesThroughSavedInternals() throws Exception {
		final ExecutionContext exec = new ExecutionContext();
		final MarkushViewerNodeFactory factory = new MarkushViewerNodeFactory();
		final MarkushViewerNodeModel model = factory.createNodeModel();
		final NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		model.execute(new BufferedDataTable[] {Structures.table(exec, Structures.resource("two_sites.mrv"), "CCO")},
				exec);
		model.saveInternals(dir, exec);

		final MarkushViewerNodeModel loaded = factory.createNodeModel();
		// The second model never executes, so its molecules can only come from the saved files.
		loaded.loadInternals(dir, exec);
		final List<Molecule> mols = loaded.getMolecules();
		assertEquals(2, mols.size());
		assertTrue(mols.get(0) instanceof RgMolecule);
		assertEquals(2, ((RgMolecule) mols.get(0)).query().getRGroupDefinitions().get(2).getRGroups().size());
		// The test expects "name 0" in the Name property of the first row's molecule.
		assertEquals("name 0", mols.get(0).properties().get("Name"));
		assertEquals(3, mols.get(1).getAtomCount());
	}
}
