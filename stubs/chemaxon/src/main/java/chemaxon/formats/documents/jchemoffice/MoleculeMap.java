package chemaxon.formats.documents.jchemoffice;

/**
 * Stand-in for the library's structure object found in an Office document: the structure with
 * its id, and where it stands.
 */
public final class MoleculeMap {

	private final IMoleculeData m_data;

	private final Location m_location;

	MoleculeMap(final IMoleculeData data, final Location location) {
		m_data = data;
		m_location = location;
	}

	/** @return the structure and its id */
	public IMoleculeData getMoleculeData() {
		return m_data;
	}

	/** @return the page and position */
	public Location getLocation() {
		return m_location;
	}
}
