package chemaxon.formats.documents.jchemoffice;

import chemaxon.struc.Molecule;

/**
 * Stand-in for the library's structure object of an Office document: the structure and its id.
 */
public interface IMoleculeData {

	/** @return the structure */
	Molecule getMolecule();

	/** @return the id the structure was written with */
	String getId();
}
