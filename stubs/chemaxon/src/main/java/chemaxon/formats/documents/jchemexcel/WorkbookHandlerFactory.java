package chemaxon.formats.documents.jchemexcel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the library's factory of workbook readers; the reader is {@link WorkbookReader}.
 */
public final class WorkbookHandlerFactory {

	private WorkbookHandlerFactory() {
	}

	/**
	 * @param in an .xls or .xlsx workbook
	 * @return a reader of its structures
	 * @throws IOException if it is no workbook
	 */
	public static IWorkbookReader createWorkbookReader(final InputStream in) throws IOException {
		return new WorkbookReader(in);
	}
}
