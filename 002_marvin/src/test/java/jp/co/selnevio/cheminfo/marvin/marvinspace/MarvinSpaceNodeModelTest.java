/*
 * Checks that the space viewer node collects structures from a chosen column and restores them
 * after saving its internals. The helper `model` saves default settings, sets `structure_column`,
 * then validates and loads. In the first test, a SMILES row and a row with a missing structure go
 * in. Only the SMILES structure is kept, carrying the table's other column as a molecule property.
 * It must survive a save to `marvinSpaceInternals.xml` and a load into a fresh model. The second
 * test shows that PDB cells are held as their raw text rather than parsed, so they reload
 * character for character.
 */
package jp.co.selnevio.cheminfo.marvin.marvinspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MarvinSpaceNodeModelTest {

	/**
	 * JUnit gives each test a new empty folder, so saved internals never leak between tests.
	 */
	@TempDir
	File dir;

	private static MarvinSpaceNodeModel model(final String column) throws Exception {
		MarvinSpaceNodeModel model = new MarvinSpaceNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", column);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model;
	}

	@Test
	void collectsTheStructuresAndKeepsThemThroughTheInternals() throws Exception {
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow("Row0", SmilesCellFactory.create("c1ccccc1O"), new StringCell("phenol")));
		c.addRowToTable(new DefaultRow("Row1", DataType.getMissingCell(), new StringCell("none")));
		c.close();
		MarvinSpaceNodeModel model = model("Molecule");
		model.execute(new BufferedDataTable[] {c.getTable()}, exec);
		// The row with a missing structure is skipped, so one molecule remains from two rows.
		assertEquals(1, model.getMolecules().size());
		// The Name column of the same row becomes a property of the collected molecule.
		assertEquals("phenol", MPropHandler.convertToString(((Molecule) model.getMolecules().get(0)).properties(), "Name"));

		model.saveInternals(dir, exec);
		assertTrue(new File(dir, "marvinSpaceInternals.xml").isFile());
		// A fresh model with the same settings proves the structures come from the saved file and
		// not from memory.
		MarvinSpaceNodeModel loaded = model("Molecule");
		loaded.loadInternals(dir, exec);
		assertEquals(1, loaded.getMolecules().size());
		// Unique SMILES are compared because a save and reload may change atom order or notation
		// without changing the structure.
		assertEquals(MolExporter.exportToFormat(MolImporter.importMol("c1ccccc1O"), "smiles:u"),
				MolExporter.exportToFormat((Molecule) loaded.getMolecules().get(0), "smiles:u"));
	}

	@Test
	void keepsPdbCellsAsText() throws Exception {
		String pdb = MolExporter.exportToFormat(MolImporter.importMol("CCO"), "pdb");
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Protein", PdbCellFactory.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow("Row0", PdbCellFactory.create(pdb)));
		c.close();
		MarvinSpaceNodeModel model = model("Protein");
		model.execute(new BufferedDataTable[] {c.getTable()}, exec);
		model.saveInternals(dir, exec);
		MarvinSpaceNodeModel loaded = model("Protein");
		loaded.loadInternals(dir, exec);
		// A PDB entry comes back as the same String, not as a Molecule.
		assertEquals(pdb, loaded.getMolecules().get(0));
	}
}
