package chemaxon.formats.documents.jchemexcel;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the library's reader of the structures in a workbook.
 */
public interface IWorkbookReader {

	/** @return the names of the visible sheets */
	ArrayList<String> getSheetNames();

	/** @return the Apache POI workbook */
	Object getWorkBook();

	void setStartRowIndex(int index);

	void setEndRowIndex(int index);

	void setStartColumnIndex(int index);

	void setEndColumnIndex(int index);

	/** @param detectHeader whether the first row of the range is a header without structures */
	void setDetectHeader(boolean detectHeader);

	/** @param structuresOnly whether only structures are read (the only kind read here) */
	void setIsReadStructuresOnly(boolean structuresOnly);

	/**
	 * @param sheetName the sheet
	 * @return the structures in the range, row by row
	 * @throws IOException if a structure can't be read
	 */
	Iterable<IMoleculeMap> read(String sheetName) throws IOException;
}
