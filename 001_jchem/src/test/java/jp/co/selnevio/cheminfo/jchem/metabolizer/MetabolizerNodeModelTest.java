/*
 * Runs the metabolizer node on SMILES structures and indexes its output rows by the unique SMILES
 * of each metabolite, keeping their output order. A helper then turns those rows into the
 * synthesis codes in order plus the highest generation reached, so one string can be compared per
 * test. The tests check one first-generation product in detail. They then check how the generation
 * limit, the likely limit and a termination condition cut off further metabolism.
 */
package jp.co.selnevio.cheminfo.jchem.metabolizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.Structures;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MetabolizerNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	/**
	 * Runs the node, made by its factory, on the structures with the settings given over its
	 * defaults.
	 *
	 * @return each metabolite's unique SMILES to its row
	 */
	private Map<String, DataRow> run(final String[] keyValues, final String... structures) throws Exception {
		final MetabolizerNodeModel model = new MetabolizerNodeFactory().createNodeModel();
		final NodeSettings settings = new NodeSettings("model");
		// The defaults are saved first so that every key exists. The pairs below then replace
		// values with setFromString instead of adding new keys.
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		// keyValues alternates key and value, so an odd length fails on the missing last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.setFromString(keyValues[i], keyValues[i + 1]);
		}
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		final BufferedDataTable out = model.execute(new BufferedDataTable[] {Structures.table(m_exec, structures)},
				m_exec)[0];
		// A LinkedHashMap keeps rows in output order, which codes() depends on. If two rows share
		// a unique SMILES, the later row replaces the earlier one but takes its place in the
		// order.
		final Map<String, DataRow> rows = new LinkedHashMap<>();
		for (final DataRow row : out) {
			// Keying on unique SMILES makes the lookups in the tests independent of how the node
			// writes the atoms.
			rows.put(MolExporter.exportToFormat(((MrvValue) row.getCell(0)).getMolecule(), "smiles:u"), row);
		}
		return rows;
	}

	/** @return the synthesis codes of the metabolites and the highest generation, as "codes | n" */
	private static String codes(final Map<String, DataRow> rows) {
		final StringBuilder sb = new StringBuilder();
		int max = 0;
		for (final DataRow row : rows.values()) {
			sb.append(((StringValue) row.getCell(1)).getStringValue()).append(' ');
			// The generation is in cell 2, and only its largest value survives the loop.
			max = Math.max(max, ((IntValue) row.getCell(2)).getIntValue());
		}
		// For example, four first-generation rows give "1.1 1.2 1.3 1.4 | 1", and every code is
		// followed by a space.
		return sb.append("| ").append(max).toString();
	}

	@Test
	void metabolisesAMethylEsterAndAnNMethylAmine() throws Exception {
		// An empty key-value array runs the node with its defaults.
		final Map<String, DataRow> rows = run(new String[0], "COC(=O)c1ccccc1", "CNCc1ccccc1");
		final DataRow acid = rows.get("c1ccc(cc1)C(=O)O");
		// The acid comes from the first input row, so its key starts with that row's key.
		assertTrue(acid.getKey().getString().startsWith("Row0"));
		assertEquals("1.4", ((StringValue) acid.getCell(1)).getStringValue());
		assertEquals(1, ((IntValue) acid.getCell(2)).getIntValue());
		assertEquals("Ester hydrolysis", ((StringValue) acid.getCell(8)).getStringValue());
		assertEquals("likely", ((StringValue) acid.getCell(12)).getStringValue());
		// The amine comes from the second input row, so its key carries Row1.
		assertTrue(rows.get("c1ccc(cc1)CN").getKey().getString().startsWith("Row1"));
		// the acyl glucuronide of the acid, in the second generation
		assertTrue(codes(rows).contains(" 1.4.4 "), codes(rows));
	}

	@Test
	void theGenerationAndLikelyLimitsBoundWhatIsMetabolisedFurther() throws Exception {
		// With defaults, the ester is metabolised down to a second generation.
		assertTrue(codes(run(new String[0], "COC(=O)c1ccccc1")).endsWith("| 2"));
		// With a generation limit of 1, only the four direct products are left, and the highest
		// generation is 1.
		assertEquals("1.1 1.2 1.3 1.4 | 1", codes(run(new String[] {"generationLimit", "1"}, "COC(=O)c1ccccc1")));
		// only the acid (29.6 %) reaches a likely limit of 20 %: the second generation comes from it alone
		final String codes = codes(run(new String[] {"likelyLimit", "20"}, "COC(=O)c1ccccc1"));
		// The four first-generation codes must be followed by at least one 1.4.x code and by no
		// children of 1.1 to 1.3.
		assertTrue(codes.matches("1\\.1 1\\.2 1\\.3 1\\.4( 1\\.4\\.\\d)+ \\| 2"), codes);
	}

	@Test
	void aTerminationConditionStopsTheRouteAtTheMetabolitesItHoldsFor() throws Exception {
		// The condition matches a carboxylic acid, so the acid, code 1.4, is produced but not
		// metabolised further.
		final String codes = codes(run(new String[] {"terminationCondition", "match('C(=O)[OH]')"}, "COC(=O)c1ccccc1"));
		assertFalse(codes.contains("1.4."), codes);
		// Products the condition does not hold for are still metabolised, so 1.1 gets its child
		// 1.1.1.
		assertTrue(codes.contains("1.1.1 "), codes);
	}
}
