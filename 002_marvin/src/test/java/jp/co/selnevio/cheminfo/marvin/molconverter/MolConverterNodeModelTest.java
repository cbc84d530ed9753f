/*
 * Checks the converter node, which rewrites an SDF structure column in another format. The helper
 * `run` starts from the factory's default settings and applies key/value pairs. It builds a
 * one-column "Molecule" SDF table and requires the configured spec to equal the executed one. The
 * tests cover replacing the column or appending a new one, largest-fragment and 3D cleaning
 * options, and rows that can't be parsed. Missing or unparsable cells come out as missing cells
 * without stopping the rest of the table. Unknown formats, bad atom maps and unknown dimensions
 * are refused as invalid settings.
 */
package jp.co.selnevio.cheminfo.marvin.molconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;

class MolConverterNodeModelTest {

	/**
	 * Builds an SDF cell by parsing the SMILES and writing it as SDF, so inputs are real molfiles.
	 */
	private static DataCell sdf(final String smiles) throws Exception {
		return SdfCellFactory.create(MolExporter.exportToFormat(MolImporter.importMol(smiles), "sdf"));
	}

	/** Runs the node as its factory creates it, with the given settings, on one structure column. */
	private static BufferedDataTable run(final String[] keyValues, final DataCell... cells) throws Exception {
		MolConverterNodeModel model = new MolConverterNodeFactory().createNodeModel();
		NodeSettings settings = new NodeSettings("model");
		model.saveSettingsTo(settings);
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1].equals("true")) {
				settings.addBoolean(keyValues[i], true);
			} else {
				settings.addString(keyValues[i], keyValues[i + 1]);
			}
		}
		model.validateSettings(settings);
		model.loadValidatedSettingsFrom(settings);
		ExecutionContext exec = new ExecutionContext();
		BufferedDataContainer container = exec.createDataContainer(
				new DataTableSpec(new DataColumnSpecCreator("Molecule", SdfCellFactory.TYPE).createSpec()));
		for (int i = 0; i < cells.length; i++) {
			// Rows are keyed Row0, Row1 and so on, in the order of `cells`; a missing cell is
			// allowed.
			container.addRowToTable(new DefaultRow("Row" + i, cells[i]));
		}
		container.close();
		DataTableSpec outSpec = model.configure(new DataTableSpec[] {container.getTable().getDataTableSpec()})[0];
		BufferedDataTable out = model.execute(new BufferedDataTable[] {container.getTable()}, exec)[0];
		assertEquals(outSpec, out.getDataTableSpec());
		return out;
	}

	/**
	 * Walks the table's iterator up to the wanted row, because the table is only read in sequence.
	 * It throws IndexOutOfBoundsException when `row` is at or past the row count.
	 */
	private static DataCell cell(final BufferedDataTable table, final int row, final int col) {
		int i = 0;
		for (DataRow r : table) {
			if (i++ == row) {
				return r.getCell(col);
			}
		}
		throw new IndexOutOfBoundsException();
	}

	@Test
	void convertsSdfColumnToSmilesAndMrvKeepingMissingCells() throws Exception {
		DataCell[] in = {sdf("CCO"), sdf("c1ccccc1"), DataType.getMissingCell()};

		BufferedDataTable smiles = run(new String[] {"outformat", "smiles:u"}, in);
		assertEquals(1, smiles.getDataTableSpec().getNumColumns());
		assertEquals("Molecule", smiles.getDataTableSpec().getColumnSpec(0).getName());
		// Both sides pass through unique SMILES, so "OCC" matches the input "CCO" whatever order
		// the converter writes the atoms in.
		assertEquals(MolExporter.exportToFormat(MolImporter.importMol("OCC"), "smiles:u"),
				((SmilesValue) cell(smiles, 0, 0)).getSmilesValue());
		// The Kekulé form of benzene gives the same unique SMILES as the aromatic input
		// "c1ccccc1".
		assertEquals(MolExporter.exportToFormat(MolImporter.importMol("C1=CC=CC=C1"), "smiles:u"),
				((SmilesValue) cell(smiles, 1, 0)).getSmilesValue());
		assertTrue(cell(smiles, 2, 0).isMissing());

		BufferedDataTable mrv = run(new String[] {"outformat", "mrv"}, in);
		assertTrue(mrv.getDataTableSpec().getColumnSpec(0).getType().isCompatible(MrvValue.class));
		assertEquals(6, ((MrvValue) cell(mrv, 1, 0)).getMolecule().getAtomCount());
		// The MRV text is parsed again to show the stored text, and not just the held molecule,
		// carries all 6 atoms.
		assertEquals(6, MolImporter.importMol(((MrvValue) cell(mrv, 1, 0)).getMrvValue()).getAtomCount());
		assertTrue(cell(mrv, 2, 0).isMissing());
	}

	@Test
	void appendKeepsTheSourceColumnUnderAUniqueName() throws Exception {
		BufferedDataTable out = run(new String[] {"outformat", "smiles", "append", "true",
				"appendColumnName", "Molecule"}, sdf("CCO"));
		DataTableSpec spec = out.getDataTableSpec();
		assertEquals(2, spec.getNumColumns());
		assertTrue(spec.getColumnSpec(0).getType().isCompatible(org.knime.chem.types.SdfValue.class));
		// "Molecule" is already taken by the source column, so the appended column gets a
		// different name that starts with it.
		assertTrue(spec.getColumnSpec(1).getName().startsWith("Molecule"));
		assertTrue(!spec.getColumnSpec(1).getName().equals("Molecule"));
		assertEquals("CCO", ((SmilesValue) cell(out, 0, 1)).getSmilesValue());
	}

	@Test
	void keepsTheLargestFragmentAndCleansIn3D() throws Exception {
		BufferedDataTable out = run(new String[] {"outformat", "mrv", "fragments", "true", "cleaning", "true",
				"dimensions", "dim3"}, sdf("CCO.[Na+].[Cl-]"));
		MrvValue mol = (MrvValue) cell(out, 0, 0);
		assertEquals(3, mol.getMolecule().getAtomCount());
		assertEquals(3, mol.getMolecule().getDim());
	}

	@Test
	void anUnparsableStructureBecomesAMissingCell() throws Exception {
		BufferedDataTable out = run(new String[] {"outformat", "smiles"},
				SdfCellFactory.create("not a molfile\n\n\nM  END\n$$$$\n"), sdf("C"));
		assertTrue(cell(out, 0, 0).isMissing());
		assertEquals("C", ((SmilesValue) cell(out, 1, 0)).getSmilesValue());
	}

	@Test
	void refusesBadSettings() {
		// `run` gets no rows here, so only the settings can cause the exception.
		assertThrows(InvalidSettingsException.class, () -> run(new String[] {"outformat", "nosuchformat"}));
		// An atom map is only checked with cleaning on; "x" is not a number.
		assertThrows(InvalidSettingsException.class, () -> run(new String[] {"cleaning", "true", "atomMap", "1,x"}));
		assertThrows(InvalidSettingsException.class, () -> run(new String[] {"dimensions", "dim4"}));
	}
}
