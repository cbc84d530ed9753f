package chemaxon.formats.documents.jchemexcel;

import chemaxon.formats.documents.jchemoffice.IMoleculeData;

/**
 * Stand-in for the library's structure found in a workbook: the structure and its cell.
 */
public interface IMoleculeMap {

	/** The cell of a structure. */
	interface Location {

		/** @return the row index, from 0 */
		int getRowIndex();

		/** @return the column index, from 0 */
		int getColumnIndex();
	}

	/** @return the cell */
	Location getLocation();

	/** @return the structure; its id is the cell reference, e.g. "B2" */
	IMoleculeData getMoleculeData();
}
