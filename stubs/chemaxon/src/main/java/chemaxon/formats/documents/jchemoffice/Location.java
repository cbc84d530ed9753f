package chemaxon.formats.documents.jchemoffice;

/**
 * Stand-in for the library's place of a structure object in an Office document: the top left
 * corner in points on its page, and the page (1-based).
 */
public final class Location {

	private final int m_x, m_y, m_page;

	Location(final int x, final int y, final int page) {
		m_x = x;
		m_y = y;
		m_page = page;
	}

	/** @return the distance from the left edge of the page, in points */
	public int getX() {
		return m_x;
	}

	/** @return the distance from the top edge of the page, in points */
	public int getY() {
		return m_y;
	}

	/** @return the page (Word) or slide (PowerPoint), from 1 */
	public int getPageNumber() {
		return m_page;
	}
}
