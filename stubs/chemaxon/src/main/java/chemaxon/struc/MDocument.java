package chemaxon.struc;

/**
 * Stand-in for the library's document: a container around one main molecule (the unit the
 * viewer's document sources hand out).
 */
public class MDocument {

	/** The main molecule. */
	final Molecule m_mol;

	/** @param mol the main molecule; it now belongs to this document */
	public MDocument(final Molecule mol) {
		m_mol = mol;
		mol.m_doc = this;
	}

	/** @return Stand-in plumbing: the main molecule */
	public Molecule mol() {
		return m_mol;
	}
}
