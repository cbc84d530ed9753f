package jp.co.selnevio.cheminfo.jchem;

import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/**
 * Input tables of SMILES and readers of output cells, for the tests of the calculator nodes.
 */
public final class CalcTables {

	private CalcTables() {
	}

	/**
	 * @param smiles one structure per row; null gives a missing cell
	 * @return a table with the SMILES column "Molecule", rows "Row0", "Row1" ...
	 */
	public static BufferedDataTable smiles(final String... smiles) {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(
				new DataTableSpec(new DataColumnSpecCreator("Molecule", SmilesCellFactory.TYPE).createSpec()));
		for (int i = 0; i < smiles.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i,
					smiles[i] == null ? DataType.getMissingCell() : SmilesCellFactory.create(smiles[i])));
		}
		c.close();
		return c.getTable();
	}

	/** @return the rows of a table */
	public static List<DataRow> rows(final BufferedDataTable table) {
		List<DataRow> rows = new ArrayList<>();
		table.forEach(rows::add);
		return rows;
	}

	/** @return the value of a double cell, NaN for a missing one */
	public static double number(final DataCell cell) {
		return cell.isMissing() ? Double.NaN : ((DoubleValue) cell).getDoubleValue();
	}

	/** @return the extra labels of the atoms of a structure cell */
	public static List<String> labels(final DataCell cell) {
		List<String> labels = new ArrayList<>();
		chemaxon.struc.Molecule mol = ((MrvValue) cell).getMolecule();
		for (int i = 0; i < mol.getAtomCount(); i++) {
			labels.add(mol.getAtom(i).getExtraLabel());
		}
		return labels;
	}
}
