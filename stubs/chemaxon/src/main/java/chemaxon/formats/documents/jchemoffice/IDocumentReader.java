package chemaxon.formats.documents.jchemoffice;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the library's reader of the structure objects in an Office document.
 */
public interface IDocumentReader {

	/**
	 * @return the structures in the order they were written
	 * @throws IOException if the document or a structure can't be read
	 */
	List<MoleculeMap> getAllStructures() throws IOException;
}
