/*
 * Checks the sketch node, which has no input table and puts out the molecule saved in its
 * settings. The helper `run` sketches ethanol and water as one molecule with a Name and a Count
 * property. It stores that molecule as MRV text in the settings, then validates, loads, configures
 * and executes the node. One test keeps the whole sketch in one row with its properties as typed
 * columns. The other splits the sketch's fragments into rows and renames and retypes the structure
 * column.
 */
package jp.co.selnevio.cheminfo.marvin.marvinsketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.util.Iterator;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MarvinSketchNodeModelTest {

	/**
	 * A null `structureType` leaves the structure output settings at their defaults; otherwise the
	 * column is renamed "Structure" and given that cell type.
	 */
	private static BufferedDataTable run(final String multipleType, final String structureType) throws Exception {
		Molecule mol = MolImporter.importMol("CCO.O");
		mol.setProperty("Name", "ethanol and water");
		mol.setProperty("Count", "2");
		MarvinSketchNodeModel model = new MarvinSketchNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		// The defaults are saved first so that every key the model reads is present; only the keys
		// under test are set on top of them.
		model.saveSettingsTo(settings);
		settings.addString("molecule", MolExporter.exportToFormat(mol, "mrv:S"));
		settings.addString("multipleType", multipleType);
		if (structureType != null) {
			settings.addBoolean("changeStructureOutput", true);
			settings.addString("structureName", "Structure");
			settings.addString("structureType", structureType);
		}
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		// Configure is given no input specs because the node has no input port; its promised spec
		// must match what execute produces.
		DataTableSpec spec = model.configure(new DataTableSpec[0])[0];
		BufferedDataTable out = model.execute(new BufferedDataTable[0], new ExecutionContext())[0];
		assertEquals(spec, out.getDataTableSpec());
		return out;
	}

	@Test
	void outputsTheSketchInOneRowWithItsProperties() throws Exception {
		BufferedDataTable out = run("oneRow", null);
		assertEquals(1, out.getRowCount());
		DataTableSpec spec = out.getDataTableSpec();
		assertEquals("Molecule", spec.getColumnSpec(0).getName());
		// The Count property holds the text "2", yet its column is integer-compatible, so the node
		// infers the column type from the value.
		assertTrue(spec.getColumnSpec(spec.findColumnIndex("Count")).getType().isCompatible(IntValue.class));
		DataRow row = out.iterator().next();
		// Three heavy atoms of ethanol plus the water oxygen make 4; implicit hydrogens are not
		// counted.
		assertEquals(4, ((MrvValue) row.getCell(0)).getMolecule().getAtomCount());
		assertEquals("ethanol and water", ((StringValue) row.getCell(spec.findColumnIndex("Name"))).getStringValue());
		assertEquals(2, ((IntValue) row.getCell(spec.findColumnIndex("Count"))).getIntValue());
	}

	@Test
	void splitsTheFragmentsIntoRowsOfTheChosenType() throws Exception {
		BufferedDataTable out = run("multipleRows", "SdfCell");
		// "CCO.O" has two disconnected fragments, so there are 2 rows, in the order the fragments
		// appear: ethanol (3 atoms), then water (1 atom).
		assertEquals(2, out.getRowCount());
		assertEquals("Structure", out.getDataTableSpec().getColumnSpec(0).getName());
		Iterator<DataRow> rows = out.iterator();
		assertEquals(3, MolImporter.importMol(((SdfValue) rows.next().getCell(0)).getSdfValue()).getAtomCount());
		assertEquals(1, MolImporter.importMol(((SdfValue) rows.next().getCell(0)).getSdfValue()).getAtomCount());
	}
}
