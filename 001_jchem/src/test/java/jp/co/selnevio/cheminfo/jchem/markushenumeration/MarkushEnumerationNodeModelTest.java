/*
 * Exercises the Markush enumeration node on R-group structures obtained through the Structures
 * helper. run() builds a model from its factory, overlays key/value pairs on its saved defaults
 * and executes it on a table of the given structure strings. The tests cover full enumeration with
 * codes, the same library read from MRV and from RGfile, size counting, and the capped and random
 * modes.
 */
package jp.co.selnevio.cheminfo.jchem.markushenumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.Structures;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.LongValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MarkushEnumerationNodeModelTest {

	private final ExecutionContext m_exec = new ExecutionContext();

	/** Runs the node, made by its factory, with its default settings and the given ones over them. */
	private BufferedDataTable run(final String[] keyValues, final String... structures) throws Exception {
		final MarkushEnumerationNodeModel model = new MarkushEnumerationNodeFactory().createNodeModel();
		final NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("structure_column", "Molecule");
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.setFromString(keyValues[i], keyValues[i + 1]);
		}
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		return model.execute(new BufferedDataTable[] {Structures.table(m_exec, structures)}, m_exec)[0];
	}

	@Test
	void enumeratesTwoSitesWithTwoMembersEachIntoFourStructuresWithTheirCodes() throws Exception {
		// With code set to true, the second column holds the R-group choices, for example
		// R1=2,R2=1 for the third product.
		final BufferedDataTable out = run(new String[] {"code", "true"}, Structures.resource("two_sites.mrv"));
		final List<String> keys = new ArrayList<>(), codes = new ArrayList<>();
		final Set<String> smiles = new HashSet<>();
		for (final DataRow row : out) {
			keys.add(row.getKey().getString());
			codes.add(((StringValue) row.getCell(1)).getStringValue());
			smiles.add(MolExporter.exportToFormat(((MrvValue) row.getCell(0)).getMolecule(), "smiles:u"));
		}
		// The first product keeps the input key and later ones get _1, _2 and _3. In the codes, R2
		// varies fastest.
		assertEquals(List.of("Row0", "Row0_1", "Row0_2", "Row0_3"), keys);
		assertEquals(List.of("R1=1,R2=1", "R1=1,R2=2", "R1=2,R2=1", "R1=2,R2=2"), codes);
		// smiles:u gives unique SMILES, so the set compares structures whatever order the node
		// produced them in.
		assertEquals(Set.of("c1cc(ccc1Cl)O", "c1cc(ccc1C=O)Cl", "Cc1ccc(cc1)O", "Cc1ccc(cc1)C=O"), smiles);
	}

	@Test
	void anRGfileEnumeratesToTheSameStructuresAsItsMrv() throws Exception {
		final List<Set<String>> both = new ArrayList<>();
		for (final String file : new String[] {"two_sites.mrv", "two_sites.rgf"}) {
			final Set<String> smiles = new HashSet<>();
			// Default settings; only the sets of structures are compared, not keys or codes.
			for (final DataRow row : run(new String[0], Structures.resource(file))) {
				smiles.add(MolExporter.exportToFormat(((MrvValue) row.getCell(0)).getMolecule(), "smiles:u"));
			}
			both.add(smiles);
		}
		assertEquals(both.get(0), both.get(1));
	}

	@Test
	void sizeCountsTheLibraryWithoutEnumeratingItAndRefusesHomologyGroups() throws Exception {
		// eight sites with ten members each: 10^8 structures, far too many to enumerate here
		final StringBuilder mrv = new StringBuilder("<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>");
		for (int i = 1; i <= 8; i++) {
			mrv.append("<atom id=\"c").append(i).append("\" elementType=\"C\"/><atom id=\"r").append(i)
					.append("\" elementType=\"R\" rgroupRef=\"1\"/>");
		}
		mrv.append("</atomArray><bondArray>");
		for (int i = 1; i <= 8; i++) {
			mrv.append("<bond atomRefs2=\"c").append(i).append(" r").append(i).append("\" order=\"1\"/>");
			// The chain bond from c(i-1) to c(i) is added only from i = 2, because c1 has no
			// predecessor.
			mrv.append(i > 1 ? "<bond atomRefs2=\"c" + (i - 1) + " c" + i + "\" order=\"1\"/>" : "");
		}
		mrv.append("</bondArray></molecule><Rgroup rgroupID=\"1\">");
		for (final String e : "F Cl Br I O N S C P B".split(" ")) {
			mrv.append("<molecule><atomArray atomID=\"a1\" elementType=\"").append(e)
					.append("\" attachmentPoint=\"1\"/></molecule>");
		}
		mrv.append("</Rgroup></MChemicalStruct></MDocument></cml>");
		// Three inputs: the generated library, plain ethanol, and a SMILES whose atom is labelled
		// Alkyl, a homology group. The test expects size 1 for ethanol and a missing cell for the
		// homology group.
		final BufferedDataTable out = run(new String[] {"calculationType", "size"}, mrv.toString(), "CCO",
				"CC* |$;;Alkyl$|");
		final List<DataRow> rows = new ArrayList<>();
		out.forEach(rows::add);
		// The size goes into a third column, at index 2.
		assertEquals("Markush library size", out.getDataTableSpec().getColumnSpec(2).getName());
		assertEquals(100000000L, ((LongValue) rows.get(0).getCell(2)).getLongValue());
		assertEquals(1L, ((LongValue) rows.get(1).getCell(2)).getLongValue());
		assertTrue(rows.get(2).getCell(2).isMissing());
	}

	@Test
	void generateMaxStopsAtItsLimitAndRandomDrawsDistinctStructures() throws Exception {
		final String two = Structures.resource("two_sites.mrv");
		// generateMax with generateSize 3 must stop after three of the four products.
		assertEquals(3, run(new String[] {"calculationSize", "generateMax", "generateSize", "3"}, two).getRowCount());
		final Set<String> smiles = new HashSet<>();
		// Two identical rows with randomSize 3. The first four key characters, Row0 or Row1, tell
		// the rows apart, so six distinct strings mean each row drew three different structures.
		for (final DataRow row : run(new String[] {"calculationType", "random", "randomSize", "3"}, two, two)) {
			smiles.add(row.getKey().getString().substring(0, 4) + MolExporter.exportToFormat(((MrvValue) row
					.getCell(0)).getMolecule(), "smiles:u"));
		}
		assertEquals(6, smiles.size());
	}
}
