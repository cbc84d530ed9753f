package chemaxon.util;

import java.awt.Color;

/**
 * Stand-in for the library's hit display options: whether hits are coloured and in which colour,
 * whether the target is aligned to the query (alignment mode other than 0). The similarity score
 * and Markush display modes are kept as plain state.
 */
public class HitColoringAndAlignmentOptions {

	boolean m_coloring;

	Color m_color = Color.RED;

	int m_alignment, m_score, m_markush;

	/** @param b whether hit atoms are coloured */
	public void setColoringEnabled(final boolean b) {
		m_coloring = b;
	}

	/** @param c colour of the hit atoms */
	public void setHitColor(final Color c) {
		m_color = c;
	}

	/** @param mode 0 for no alignment, else the target is laid out like the query */
	public void setAlignmentMode(final int mode) {
		m_alignment = mode;
	}

	/** @param mode how a similarity score is shown */
	public void setSimilarityScoreDisplay(final int mode) {
		m_score = mode;
	}

	/** @param mode how a Markush hit is shown */
	public void setMarkushDisplayMode(final int mode) {
		m_markush = mode;
	}
}
