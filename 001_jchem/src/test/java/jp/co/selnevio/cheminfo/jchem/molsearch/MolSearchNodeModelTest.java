/*
 * Runs the structure search node with queries and targets in one structure column and an optional
 * Chemical Terms filter. It compares the row keys of its two outputs, hits on port 0 and the
 * remaining targets on port 1. The host is started once before the tests, so the filter list can
 * be read from its configuration. One test searches without a filter and one uses a named filter
 * from the list. A third checks that a filter with an unknown function is refused while the
 * settings are loaded.
 */
package jp.co.selnevio.cheminfo.jchem.molsearch;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.host.Parts;

class MolSearchNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	/**
	 * If the plugin already exists, the parts are not started a second time.
	 */
	@BeforeAll
	static void startTheParts() throws Exception {
		// the filter list is read from the bundle's config folder, as in the running host
		if (JChemNodePlugin.getDefault() == null) {
			Parts.start(Paths.get("..").toAbsolutePath().normalize());
		}
	}

	/**
	 * The filter expression is set as chemTerms over the saved defaults, then validated and
	 * loaded. A bad expression therefore fails here, before execute.
	 */
	private static MolSearchNodeModel model(final String chemTerms) throws Exception {
		MolSearchNodeModel model = new MolSearchNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("query_structure_column", "Structure");
		settings.addString("target_structure_column", "Structure");
		settings.addString("chemTerms", chemTerms);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model;
	}

	private static List<String> keys(final BufferedDataTable table) {
		List<String> keys = new ArrayList<>();
		for (DataRow row : table) {
			keys.add(row.getKey().getString());
		}
		return keys;
	}

	@Test
	void findsBenzeneInTolueneAndNotInEthanol() throws Exception {
		// Benzene is found in toluene but not in ethanol, so toluene's key Row0 goes to the first
		// output and ethanol's Row1 to the second.
		BufferedDataTable[] out = model("").execute(new BufferedDataTable[] {table(m_exec, "c1ccccc1"),
			table(m_exec, "Cc1ccccc1", "CCO")}, m_exec);
		assertEquals(List.of("Row0"), keys(out[0]));
		assertEquals(List.of("Row1"), keys(out[1]));
	}

	@Test
	void aChemicalTermsFilterFromTheListDropsAHit() throws Exception {
		// FILTERS maps a display name in the filter list to its expression.
		String ringsOnly = MolSearchNodeModel.FILTERS.get("Ring systems only");
		// Methane as query matches both targets, so only the filter decides. Toluene, Row1, is
		// kept, and ethanol, Row0, is moved to the second output.
		BufferedDataTable[] out = model(ringsOnly).execute(new BufferedDataTable[] {table(m_exec, "C"),
			table(m_exec, "CCO", "Cc1ccccc1")}, m_exec);
		assertEquals(List.of("Row1"), keys(out[0]));
		assertEquals(List.of("Row0"), keys(out[1]));
	}

	@Test
	void aFilterWithAnUnknownFunctionIsRefused() {
		// The exception comes from model(), while the settings are validated or loaded, and its
		// message must name the unknown function.
		InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> model("noSuchFunction() > 1"));
		assertTrue(e.getMessage().contains("noSuchFunction"), e.getMessage());
	}
}
