/*
 * Checks the standardizer node. `model` builds and validates settings from an action string, so
 * invalid strings fail before any execution. One test runs salt stripping followed by
 * neutralization and compares the output SMILES through `unique`. The other expects an unknown
 * action to be refused with its name in the message.
 */
package jp.co.selnevio.cheminfo.jchem.standardizer;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class StandardizerNodeModelTest {

	private static StandardizerNodeModel model(final String config) throws Exception {
		StandardizerNodeModel model = new StandardizerNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		// Actions are joined by "..", so "stripsalts..neutralize" strips salts first, then
		// neutralizes.
		settings.addString("standardizerConfig", config);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model;
	}

	@Test
	void stripsTheSaltAndNeutralizesInPlaceOfTheColumn() throws Exception {
		ExecutionContext exec = new ExecutionContext();
		BufferedDataTable out = model("stripsalts..neutralize").execute(new BufferedDataTable[] {
			table(exec, "CC(=O)[O-].[Na+]", "C[NH3+].[Cl-]")}, exec)[0];
		// Column 0 is still SMILES, so the standardized structure replaces the input column
		// instead of being appended.
		assertEquals(SmilesCellFactory.TYPE, out.getDataTableSpec().getColumnSpec(0).getType());
		List<String> smiles = new ArrayList<>();
		for (DataRow row : out) {
			smiles.add(unique(((SmilesValue) row.getCell(0)).getSmilesValue()));
		}
		// Sodium acetate becomes acetic acid, and methylammonium chloride becomes methylamine.
		assertEquals(List.of(unique("CC(=O)O"), unique("CN")), smiles);
	}

	@Test
	void anUnknownActionIsRefusedWithItsName() {
		// The first action is valid, and only the unknown second one is named; the exception may
		// come from validation or loading.
		InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> model("aromatize..frobnicate"));
		assertTrue(e.getMessage().contains("frobnicate"), e.getMessage());
	}
}
