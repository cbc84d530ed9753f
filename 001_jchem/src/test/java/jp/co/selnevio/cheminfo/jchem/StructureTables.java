package jp.co.selnevio.cheminfo.jchem;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/** Test helper: SMILES tables in, unique SMILES out. */
public final class StructureTables {

	private StructureTables() {
	}

	/** @return a table with one SMILES column "Structure", rows Row0, Row1... */
	public static BufferedDataTable table(final ExecutionContext exec, final String... smiles) {
		BufferedDataContainer c = exec.createDataContainer(
				new DataTableSpec(new DataColumnSpecCreator("Structure", SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		return c.getTable();
	}

	/** @return the unique SMILES of a SMILES string */
	public static String unique(final String smiles) throws Exception {
		return unique(MolImporter.importMol(smiles));
	}

	/** @return the unique SMILES of a molecule */
	public static String unique(final Molecule mol) throws Exception {
		return MolExporter.exportToFormat(mol, "smiles:u");
	}

	/** @return the unique SMILES of the molecule in each row's cell of that column */
	public static List<String> column(final BufferedDataTable table, final int col) throws Exception {
		List<String> l = new ArrayList<>();
		for (DataRow row : table) {
			DataCell cell = row.getCell(col);
			l.add(cell.isMissing() ? null : unique(((MrvValue) cell).getMolecule()));
		}
		return l;
	}
}
