package jp.co.selnevio.cheminfo.jchem;

import chemaxon.formats.MolImporter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/** Test input: tables of structures ("Molecule", MRV cells, and "Name") and test resources. */
public final class Structures {

	private Structures() {
	}

	/**
	 * @param name a file under the test resources' "markush" folder
	 * @return its text
	 */
	public static String resource(final String name) throws IOException {
		try (InputStream in = Structures.class.getResourceAsStream("/markush/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @param structures MRV documents or SMILES, one row each (keys Row0, Row1 ...)
	 * @return the table
	 */
	public static BufferedDataTable table(final ExecutionContext exec, final String... structures) throws Exception {
		final BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(
				new DataColumnSpecCreator("Molecule", MrvAdapterCell.RAW_TYPE).createSpec(),
				new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec()));
		for (int i = 0; i < structures.length; i++) {
			c.addRowToTable(new DefaultRow("Row" + i, MrvCellFactory.createAdapterCell(MolImporter.importMol(
					structures[i])), new StringCell("name " + i)));
		}
		c.close();
		return c.getTable();
	}
}
