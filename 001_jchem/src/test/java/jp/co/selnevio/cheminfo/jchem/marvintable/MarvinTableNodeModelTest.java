/*
 * Runs the table node once on two structures and then gives its internal tables to a second model
 * from the same factory, as a loaded node would get them. The content model built from those
 * tables is then checked: its row count, its row keys, which cells accept edits, and that a reset
 * empties it.
 */
package jp.co.selnevio.cheminfo.jchem.marvintable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.co.selnevio.cheminfo.jchem.Structures;

import org.junit.jupiter.api.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.tableview.TableContentModel;

class MarvinTableNodeModelTest {

	@Test
	void keepsTheInputAsItsInternalTableWithEditableStructureCells() throws Exception {
		final ExecutionContext exec = new ExecutionContext();
		final MarvinTableNodeFactory factory = new MarvinTableNodeFactory();
		final MarvinTableNodeModel model = factory.createNodeModel();
		final BufferedDataTable in = Structures.table(exec, "CCO", "c1ccccc1");
		model.execute(new BufferedDataTable[] {in}, exec);

		// The second model is never executed; everything it shows must come from the internal
		// tables handed over in the next line.
		final MarvinTableNodeModel loaded = factory.createNodeModel();
		loaded.setInternalTables(model.getInternalTables());
		final TableContentModel content = loaded.getContentModel();
		assertEquals(2, content.getRowCount());
		assertEquals("Row1", content.getRowKey(1).getString());
		// Cell (0, 0) accepts edits and cell (0, 1) does not, so only the first column is
		// editable.
		assertTrue(content.isCellEditable(0, 0));
		assertFalse(content.isCellEditable(0, 1));
		// The content model fetched before the reset is checked afterwards, so reset must clear
		// that same object.
		loaded.reset();
		assertFalse(content.hasData());
	}
}
