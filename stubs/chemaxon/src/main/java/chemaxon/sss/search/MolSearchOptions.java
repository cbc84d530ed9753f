package chemaxon.sss.search;

/**
 * Stand-in for the library's search options: the search type. Type 5 is a duplicate search
 * (whole structures identical); any other type is a substructure search.
 */
public class MolSearchOptions {

	/** The duplicate search type. */
	static final int DUPLICATE = 5;

	/** The search type. */
	final int m_type;

	/** @param type search type */
	public MolSearchOptions(final int type) {
		m_type = type;
	}
}
