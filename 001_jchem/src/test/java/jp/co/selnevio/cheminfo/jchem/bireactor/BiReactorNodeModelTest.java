/*
 * Runs the two-input reactor node model with an esterification read from a temporary MRV file, and
 * checks the product and synthesis-code columns. run writes the MRV text into the JUnit temporary
 * directory and points file_name at it. It then selects reaction 0 and the "Structure" column of
 * both inputs, and lets each test add its own keys before validation. StructureTables.column turns
 * column 2 of the first output into unique SMILES, so products compare regardless of atom order.
 */
package jp.co.selnevio.cheminfo.jchem.bireactor;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class BiReactorNodeModelTest {

	/** Esterification as an MRV reaction with the schema property "Schema". */
	private static final String MRV = "<cml><MDocument><MChemicalStruct><reaction>"
			+ "<propertyList><property title=\"Schema\"><scalar>EST</scalar></property></propertyList>"
			+ "<reactantList><molecule><atomArray atomID=\"a1 a2 a3\" elementType=\"C O O\" mrvMap=\"1 2 3\"/>"
			+ "<bondArray><bond atomRefs2=\"a1 a2\" order=\"2\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/></bondArray></molecule>"
			+ "<molecule><atomArray atomID=\"a1 a2\" elementType=\"O C\" mrvMap=\"4 5\"/>"
			+ "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></reactantList>"
			+ "<productList><molecule><atomArray atomID=\"a1 a2 a3 a4\" elementType=\"C O O C\" mrvMap=\"1 2 4 5\"/>"
			+ "<bondArray><bond atomRefs2=\"a1 a2\" order=\"2\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/>"
			+ "<bond atomRefs2=\"a3 a4\" order=\"1\"/></bondArray></molecule>"
			+ "<molecule><atomArray atomID=\"a1\" elementType=\"O\" mrvMap=\"3\"/></molecule></productList>"
			+ "</reaction></MChemicalStruct></MDocument></cml>";

	/**
	 * JUnit supplies a fresh directory to each test, so every test writes its own copy of
	 * ester.mrv.
	 */
	@TempDir
	File dir;

	private final ExecutionContext m_exec = new ExecutionContext();

	private BufferedDataTable[] run(final String[] acids, final String[] alcohols, final Consumer<NodeSettings> set)
			throws Exception {
		File file = new File(dir, "ester.mrv");
		Files.writeString(file.toPath(), MRV);
		BiReactorNodeModel model = new BiReactorNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("file_name", file.getAbsolutePath());
		settings.addInt("reactions", 0);
		settings.addString("structure_column_1", "Structure");
		settings.addString("structure_column_2", "Structure");
		// The test's keys are added after the shared ones and before validateSettings, so they are
		// validated and loaded along with them.
		set.accept(settings);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model.execute(new BufferedDataTable[] {table(m_exec, acids), table(m_exec, alcohols)}, m_exec);
	}

	@Test
	void combinatorialEsterificationWritesTheSynthesisCodeOfEachProduct() throws Exception {
		BufferedDataTable out = run(new String[] {"CC(=O)O"}, new String[] {"OCC", "OC"}, s -> {
			s.addString("combType", "Combinatorial");
			s.addBoolean("synthesisCode", true);
			s.addString("reaction_properties_column", "Schema");
			s.addString("reactant1_properties_column", "Structure");
			s.addString("reactant2_properties_column", "Structure");
		})[0];
		// Combinatorial mode pairs the one acid with each of the two alcohols, giving two products
		// in the alcohols' order.
		assertEquals(List.of(unique("CCOC(C)=O"), unique("COC(C)=O")), column(out, 2));
		List<String> codes = new ArrayList<>();
		for (DataRow row : out) {
			// Cells 3 and 5 are joined with a space. As expected below, each holds the schema
			// value "EST", both reactant SMILES and the suffix 1/1 or 1/2.
			codes.add(row.getCell(3) + " " + row.getCell(5));
		}
		assertEquals(List.of("EST(CC(=O)O, OCC):1/1 EST(CC(=O)O, OCC):1/2", "EST(CC(=O)O, OC):1/1 EST(CC(=O)O, OC):1/2"),
				codes);
	}

	@Test
	void ratioOneToTwoEsterifiesBothAcidGroups() throws Exception {
		BufferedDataTable out = run(new String[] {"OC(=O)CC(=O)O"}, new String[] {"OC"},
				s -> s.addIntArray("ratio", 1, 2))[0];
		assertEquals(List.of(unique("COC(=O)CC(=O)OC")), column(out, 2));
	}
}
