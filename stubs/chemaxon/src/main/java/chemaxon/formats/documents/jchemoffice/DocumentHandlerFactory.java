package chemaxon.formats.documents.jchemoffice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the library's factory of Office document readers and writers; both are
 * {@link OfficeDocument}.
 */
public final class DocumentHandlerFactory {

	private DocumentHandlerFactory() {
	}

	/**
	 * @param type Word or PowerPoint
	 * @param in the document
	 * @return a reader of its structure objects
	 * @throws IOException if it is no document of that type
	 */
	public static IDocumentReader createDocumentReader(final DocumentType type, final InputStream in)
			throws IOException {
		return new OfficeDocument(type, in);
	}

	/**
	 * @param type Word or PowerPoint
	 * @param out where the new document goes
	 * @return a writer of structure objects
	 */
	public static IDocumentWriter createDocumentWriter(final DocumentType type, final OutputStream out) {
		return new OfficeDocument(type, out);
	}
}
