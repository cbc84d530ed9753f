/*
 * Tests the elemental analysis node, which appends eleven result columns to a SMILES column. run()
 * starts from the saved defaults, sets the structure column, validates, loads and executes on a
 * table built by CalcTables.smiles, then returns the rows. The tests check masses, formulas,
 * isotope distribution, composition and atom counts; formulas for charges, isotopes and fragments;
 * missing cells for bad input; and refusal when every output is off.
 */
package jp.co.selnevio.cheminfo.jchem.elementalanalysis;

import static jp.co.selnevio.cheminfo.jchem.CalcTables.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.co.selnevio.cheminfo.jchem.CalcTables;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class ElementalAnalysisNodeModelTest {

	private static List<DataRow> run(final String... smiles) throws Exception {
		ElementalAnalysisNodeModel model = new ElementalAnalysisNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		BufferedDataTable out = model.execute(new BufferedDataTable[] {CalcTables.smiles(smiles)},
				new ExecutionContext())[0];
		// 12 columns are the input structure plus the eleven outputs.
		assertEquals(12, out.getDataTableSpec().getNumColumns());
		return CalcTables.rows(out);
	}

	@Test
	void appendsFormulaMassesCompositionsAndCounts() throws Exception {
		// "C1CC" leaves ring bond 1 unclosed and null gives a missing cell; both rows must get
		// missing cells in all eleven output columns.
		List<DataRow> rows = run("CCO", "c1ccccc1", "CC(=O)Oc1ccccc1C(=O)O", "C1CC", null);
		DataRow ethanol = rows.get(0);
		assertEquals(46.07, number(ethanol.getCell(1)), 1e-9);
		assertEquals(46.04186, number(ethanol.getCell(2)), 1e-9);
		assertEquals("C2H6O", ethanol.getCell(3).toString());
		assertTrue(ethanol.getCell(8).toString().startsWith("46.0419 (100.00%), 47.0452"));
		assertEquals("C 52.14%, H 13.13%, O 34.73%", ethanol.getCell(9).toString());
		// Column 11 counts all atoms with hydrogens: C2H6O gives 2 + 6 + 1 = 9.
		assertEquals(9, ((IntValue) ethanol.getCell(11)).getIntValue());
		assertEquals("C6H6", rows.get(1).getCell(3).toString());
		assertEquals(180.16, number(rows.get(2).getCell(1)), 1e-9);
		assertEquals("C9H8O4", rows.get(2).getCell(3).toString());
		for (int r = 3; r < 5; r++) {
			for (int c = 1; c < 12; c++) {
				assertTrue(rows.get(r).getCell(c).isMissing());
			}
		}
	}

	@Test
	void chargesIsotopesAndFragmentsShowInTheFormulas() throws Exception {
		// A charged ion with a 13C, an alcohol with deuterium, and a three-part mixture.
		List<DataRow> rows = run("[13CH3]C[O-]", "[2H]OC", "O.O.CCO");
		DataRow ion = rows.get(0);
		assertEquals("C2H5O-", ion.getCell(3).toString());
		// Column 3 drops the isotope label and keeps the charge; column 4 shows the 13C apart from
		// the other carbon.
		assertEquals("C[13C]H5O-", ion.getCell(4).toString());
		assertEquals(46.03739, number(ion.getCell(2)), 1e-9);
		assertTrue(ion.getCell(8).toString().startsWith("46.0374 (100.00%)"));
		assertEquals("CH3DO", rows.get(1).getCell(4).toString());
		assertTrue(rows.get(1).getCell(10).toString().contains("D "));
		// Column 5 lists the parts as given; column 6 groups equal parts with a count; column 3
		// sums them into one formula.
		assertEquals("H2O.H2O.C2H6O", rows.get(2).getCell(5).toString());
		assertEquals("2H2O.C2H6O", rows.get(2).getCell(6).toString());
		assertEquals("C2H10O3", rows.get(2).getCell(3).toString());
	}

	@Test
	void refusesSettingsWithNoOutput() {
		ElementalAnalysisNodeModel model = new ElementalAnalysisNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		// Each key of OUTPUTS switches one output; with all of them false, validation must throw.
		for (String key : ElementalAnalysisNodeModel.OUTPUTS.keySet()) {
			settings.addBoolean(key, false);
		}
		assertThrows(InvalidSettingsException.class, () -> model.validateSettings(settings));
	}
}
