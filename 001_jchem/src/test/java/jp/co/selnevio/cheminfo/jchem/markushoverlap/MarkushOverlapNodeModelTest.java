/*
 * Runs the Markush overlap node with one R-group library as query and another as target. It checks
 * the column layout, the two ratios in the first row and the Markush built from the overlap.
 */
package jp.co.selnevio.cheminfo.jchem.markushoverlap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chemaxon.struc.RgMolecule;

import jp.co.selnevio.cheminfo.jchem.Structures;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeSettings;

class MarkushOverlapNodeModelTest {

	@Test
	void givesTheRatiosAndTheMarkushOfTheOverlapOfTwoLibraries() throws Exception {
		final ExecutionContext exec = new ExecutionContext();
		final MarkushOverlapNodeModel model = new MarkushOverlapNodeFactory().createNodeModel();
		final NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		settings.addString("query_structure_column", "Molecule");
		settings.addString("target_structure_column", "Molecule");
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		// query: R1 in {Cl, CH3}, R2 in {OH, CHO}; target: R1 in {Cl, Br}, R2 in {OH, NH2}
		final BufferedDataTable out = model.execute(new BufferedDataTable[] {
			Structures.table(exec, Structures.resource("two_sites.mrv")),
			Structures.table(exec, Structures.resource("two_sites_b.mrv"))}, exec)[0];

		final DataTableSpec spec = out.getDataTableSpec();
		// Seven columns: the ratio column name carries the query row key, and Name comes last at
		// index 6.
		assertEquals(7, spec.getNumColumns());
		assertEquals("Library size ratio (query molecule Row0)", spec.getColumnSpec(2).getName());
		assertEquals("Name", spec.getColumnSpec(6).getName());
		final DataRow row = out.iterator().next();
		// one of the query's four structures (Cl, OH) and two of its four members are shared
		assertEquals(0.25, ((DoubleValue) row.getCell(2)).getDoubleValue(), 1e-9);
		assertEquals(0.5, ((DoubleValue) row.getCell(3)).getDoubleValue(), 1e-9);
		// The overlap comes back as an RgMolecule whose R1 and R2 definitions each hold a single
		// member.
		final RgMolecule markush = (RgMolecule) ((MrvValue) row.getCell(4)).getMolecule();
		assertEquals(1, markush.query().getRGroupDefinitions().get(1).getRGroups().size());
		assertEquals(1, markush.query().getRGroupDefinitions().get(2).getRGroups().size());
	}
}
