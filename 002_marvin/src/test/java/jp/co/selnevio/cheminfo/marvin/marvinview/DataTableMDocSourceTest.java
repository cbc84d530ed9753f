/*
 * Checks the document source that feeds a table's rows to a structure viewer one by one. The
 * selected column index picks the structure column. Every other column becomes a string property
 * of that row's molecule, and its label is the row key. `nextDoc` returns null for a row with a
 * missing structure and also after the last row. A caller must therefore count records with
 * `getRecordCountMax` rather than stop at the first null.
 */
package jp.co.selnevio.cheminfo.marvin.marvinview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.MDocument;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;

class DataTableMDocSourceTest {

	@Test
	void readsEachRowAsADocumentWithTheOtherColumnsAsProperties() throws Exception {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator("Molecule", SmilesCellFactory.TYPE).createSpec(),
				new DataColumnSpecCreator("Other", SmilesCellFactory.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow("a", new StringCell("ethanol"), SmilesCellFactory.create("CCO"),
				SmilesCellFactory.create("CN")));
		c.addRowToTable(new DefaultRow("b", new StringCell("none"), DataType.getMissingCell(),
				DataType.getMissingCell()));
		c.addRowToTable(new DefaultRow("c", DataType.getMissingCell(), SmilesCellFactory.create("N"),
				DataType.getMissingCell()));
		c.close();

		DataTableMDocSource source = new DataTableMDocSource(c.getTable());
		// Index 1 is the Molecule column; Name (0) and the second SMILES column Other (2) become
		// properties.
		source.setSelectedMolIndex(1);
		assertEquals(3, source.getRecordCountMax());
		// The label of record 1 is the row key "b", not a cell value.
		assertEquals("b", source.getDocLabel(1, null));

		MDocument first = source.nextDoc();
		assertEquals(3, first.mol().getAtomCount());
		assertEquals("ethanol", MPropHandler.convertToString(first.mol().properties(), "Name"));
		// A structure-typed column that is not selected is still passed on as text, here the
		// SMILES "CN".
		assertEquals("CN", MPropHandler.convertToString(first.mol().properties(), "Other"));
		// Row b's structure is missing, so it yields null, yet the next call still moves on to row
		// c.
		assertNull(source.nextDoc());
		MDocument third = source.nextDoc();
		assertEquals(1, third.mol().getAtomCount());
		// A missing cell adds no property, so reading Name gives null.
		assertNull(MPropHandler.convertToString(third.mol().properties(), "Name"));
		assertNull(source.nextDoc());
	}
}
