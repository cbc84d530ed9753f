/*
 * Runs the reactor node with a mapped esterification read from an RXN file. The input table's
 * SMILES columns, in their order, are the reactant columns. `run` writes the reaction file,
 * selects every input column, and applies extra setting pairs before executing. The first output
 * holds products, placed after the reactant columns. The second output holds rows that did not
 * react. The tests cover row-by-row versus combinatorial pairing, the reversed reaction, a
 * reactivity rule, a mapped reaction output, and a reactant count that does not match. Expected
 * and actual SMILES both pass through `unique` before comparison.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.RxnMolecule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;

class ReactorNodeModelTest {

	/** Esterification, mapped: the acid's OH leaves as water. */
	static final String ESTER = "[C:1](=[O:2])[OH:3].[OH:4][C:5]>>[C:1](=[O:2])[O:4][C:5].[OH2:3]";

	@TempDir
	File dir;

	/**
	 * Shared by `table` and `run`, so the input tables come from the same context the model
	 * executes in.
	 */
	private final ExecutionContext m_exec = new ExecutionContext();

	/** @return one SMILES column per name; each row gives one SMILES per column */
	private BufferedDataTable table(final String[] names, final String[]... rows) {
		// Every column is typed SMILES; value j of each row goes to column j, so each row needs at
		// least names.length entries.
		DataTableSpec spec = new DataTableSpec(java.util.Arrays.stream(names)
				.map(n -> new DataColumnSpecCreator(n, SmilesCellFactory.TYPE).createSpec())
				.toArray(org.knime.core.data.DataColumnSpec[]::new));
		BufferedDataContainer c = m_exec.createDataContainer(spec);
		for (int i = 0; i < rows.length; i++) {
			DataCell[] cells = new DataCell[names.length];
			for (int j = 0; j < cells.length; j++) {
				cells[j] = SmilesCellFactory.create(rows[i][j]);
			}
			c.addRowToTable(new DefaultRow("Row" + i, cells));
		}
		c.close();
		return c.getTable();
	}

	private BufferedDataTable[] run(final BufferedDataTable in, final String... keyValues) throws Exception {
		File rxn = new File(dir, "ester.rxn");
		// Converts the reaction SMILES to RXN text on every call and overwrites the file, since
		// the model reads its reaction from a file path.
		Files.writeString(rxn.toPath(), MolExporter.exportToFormat(MolImporter.importMol(ESTER), "rxn"));
		ReactorNodeModel model = (ReactorNodeModel) new ReactorNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("file_name", rxn.getAbsolutePath());
		settings.addInt("reactions", 0);
		List<String> cols = in.getDataTableSpec().getColumnNames().length == 0 ? List.of()
				: List.of(in.getDataTableSpec().getColumnNames());
		// All input columns are chosen as reactants in table order, so column 0 is reactant 0 (the
		// acid) and column 1 reactant 1 (the alcohol).
		new SettingsModelFilterString("structure_columns", cols, List.of()).saveSettingsTo(settings);
		// Arguments come as key, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. A value of "true" or "false" is stored as a boolean, so
		// ("reverse", "true") sets a boolean while ("combType", "Combinatorial") sets a string.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false")) {
				settings.addBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			} else {
				settings.addString(keyValues[i], keyValues[i + 1]);
			}
		}
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model.execute(new BufferedDataTable[] {in}, m_exec);
	}

	@Test
	void eachPairGivesItsEsterAndWaterAndAPairThatDoesNotReactGoesToTheSecondOutput() throws Exception {
		BufferedDataTable[] out = run(table(new String[] {"Acid", "Alcohol"}, new String[] {"CC(=O)O", "OCC"},
				new String[] {"OC(=O)c1ccccc1", "OC"}, new String[] {"c1ccccc1", "OCC"}));
		// Acetic acid with ethanol and benzoic acid with methanol react. After the two reactant
		// columns, the ester is in column 2 and the water in column 3.
		assertEquals(List.of(unique("CCOC(C)=O"), unique("COC(=O)c1ccccc1")), column(out[0], 2));
		assertEquals(List.of(unique("O"), unique("O")), column(out[0], 3));
		// Benzene has no acid group, so its row goes unchanged to the second output.
		assertEquals("c1ccccc1", out[1].iterator().next().getCell(0).toString());
	}

	@Test
	void combinatorialPairsEveryAcidWithEveryAlcoholWhereSequentialPairsRows() throws Exception {
		BufferedDataTable in = table(new String[] {"Acid", "Alcohol"}, new String[] {"CC(=O)O", "OCC"},
				new String[] {"OC(=O)c1ccccc1", "OC"});
		// Row-by-row pairing of 2 rows gives 2 products; combinatorial gives 2 × 2 = 4, each acid
		// in turn with ethanol, then methanol.
		assertEquals(2, run(in)[0].getRowCount());
		assertEquals(List.of(unique("CCOC(C)=O"), unique("COC(C)=O"), unique("CCOC(=O)c1ccccc1"),
				unique("COC(=O)c1ccccc1")), column(run(in, "combType", "Combinatorial")[0], 2));
	}

	@Test
	void reversedTheEsterAndWaterGiveBackAcidAndAlcohol() throws Exception {
		BufferedDataTable[] out = run(table(new String[] {"Ester", "Water"}, new String[] {"CCOC(C)=O", "O"}),
				"reverse", "true");
		assertEquals(List.of(unique("CC(=O)O")), column(out[0], 2));
		assertEquals(List.of(unique("CCO")), column(out[0], 3));
	}

	@Test
	void aReactivityRuleStopsTheHeavierAlcoholUnlessReactivityIsIgnored() throws Exception {
		BufferedDataTable in = table(new String[] {"Acid", "Alcohol"}, new String[] {"CC(=O)O", "OCC"},
				new String[] {"CC(=O)O", "OC"});
		// The rule tests the alcohol: methanol (about 32) passes, while ethanol (about 46) is
		// refused and its row goes to the second output with OCC still in column 1.
		BufferedDataTable[] out = run(in, "reactivity", "mass(reactant(1)) < 40");
		assertEquals(List.of(unique("COC(C)=O")), column(out[0], 2));
		assertEquals("OCC", out[1].iterator().next().getCell(1).toString());
		// With the rule ignored, both pairs react and nothing is refused.
		out = run(in, "reactivity", "mass(reactant(1)) < 40", "ignoreReactivity", "true");
		assertEquals(2, out[0].getRowCount());
		assertEquals(0, out[1].getRowCount());
	}

	@Test
	void theReactionOutputMapsOnlyTheAtomsWhoseBondsChange() throws Exception {
		BufferedDataTable[] out = run(table(new String[] {"Acid", "Alcohol"}, new String[] {"CC(=O)O", "OCC"}),
				"outputType", "Reaction", "mappingStyle", "Changing");
		assertEquals("Reaction", out[0].getDataTableSpec().getColumnSpec(2).getName());
		RxnMolecule rxn = (RxnMolecule) ((MrvValue) out[0].iterator().next().getCell(2)).getMolecule();
		assertEquals(2, rxn.getReactantCount());
		assertEquals(2, rxn.getProductCount());
		// Only the carbonyl carbon and the two oxygens whose bonds change keep map numbers,
		// renumbered 1 to 3; the carbonyl oxygen and the alkyl carbons lose theirs.
		assertEquals("C[C:1](=O)[OH:2].[OH:3]CC>>C[C:1](=O)[O:3]CC.[OH2:2]", MolExporter.exportToFormat(rxn, "smiles"));
	}

	@Test
	void threeReactantColumnsForATwoReactantReactionAreRefused() throws Exception {
		// Three reactant columns against a two-reactant reaction fail in validation or execution
		// with this exact message.
		BufferedDataTable in = table(new String[] {"Acid", "Alcohol", "Other"}, new String[] {"CC(=O)O", "OCC", "C"});
		InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> run(in));
		assertEquals("Number of reactant count from reaction and in list does not match.", e.getMessage());
	}
}
