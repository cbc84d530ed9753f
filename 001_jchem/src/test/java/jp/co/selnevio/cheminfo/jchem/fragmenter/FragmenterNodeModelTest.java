/*
 * Tests the fragmenter node with the RECAP example configuration from the node's list of examples.
 * That list comes from the bundle's config folder, so startTheParts starts the parts once before
 * the tests. fragment() starts from the saved defaults, then sets the structure column,
 * configuration file and attachment point type, validates, loads and executes on a SMILES table.
 * Results are compared as unique SMILES.
 */
package jp.co.selnevio.cheminfo.jchem.fragmenter;

import static jp.co.selnevio.cheminfo.jchem.StructureTables.column;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.table;
import static jp.co.selnevio.cheminfo.jchem.StructureTables.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;
import org.knime.host.Parts;

class FragmenterNodeModelTest {

	@BeforeAll
	static void startTheParts() throws Exception {
		// the example configurations are listed from the bundle's config folder
		if (JChemNodePlugin.getDefault() == null) {
			Parts.start(Paths.get("..").toAbsolutePath().normalize());
		}
	}

	private static BufferedDataTable fragment(final String attachment, final String... smiles) throws Exception {
		FragmenterNodeModel model = new FragmenterNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Structure");
		settings.addString("file_name", FragmenterNodeModel.EXAMPLE_CONFIG_FILES.stream()
				.filter(f -> f.endsWith("FragmenterRecap.xml")).findFirst().get());
		settings.addString("attachmentPointType", attachment);
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		return model.execute(new BufferedDataTable[] {table(exec, smiles)}, exec)[0];
	}

	@Test
	void recapCutsAnAmideAndAnEsterIntoTheirAcidAndAmineOrAlcoholParts() throws Exception {
		BufferedDataTable out = fragment("none", "CC(=O)NC", "CC(=O)OCC");
		// Fragments come in input row order: the amide gives CC=O and CN, the ester gives CC=O and
		// CCO. The example list holds five files.
		assertEquals(List.of(unique("CC=O"), unique("CN"), unique("CC=O"), unique("CCO")), column(out, 0));
		assertEquals(5, FragmenterNodeModel.EXAMPLE_CONFIG_FILES.size());
	}

	@Test
	void atomAttachmentPointsMarkTheCut() throws Exception {
		// With "atom" attachment points, each cut end carries a * atom.
		assertEquals(List.of(unique("CC(*)=O"), unique("CN*")), column(fragment("atom", "CC(=O)NC"), 0));
	}
}
