package chemaxon.formats.documents.jchemoffice;

import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * Stand-in for the library's writer of structure objects into a new Office document.
 */
public interface IDocumentWriter {

	/**
	 * @param count the structures on each page (slide), laid out in a grid; 1 by default
	 */
	void setStructuresPerPage(int count);

	/**
	 * Adds a structure object, with a picture and the id and properties below it.
	 *
	 * @param mol the structure
	 * @param id its id
	 * @throws IOException if it can't be written
	 */
	void addStructure(Molecule mol, String id) throws IOException;

	/**
	 * Writes the document to the stream (which stays open).
	 *
	 * @throws IOException if it can't be written
	 */
	void close() throws IOException;
}
