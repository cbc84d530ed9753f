package chemaxon.sss.search;

import chemaxon.sss.search.options.HomologyTranslationOption;

/**
 * Stand-in for the library's search options. The search type: 2 substructure (also any unknown
 * type), 4 full, 5 duplicate, 6 superstructure, 7 full fragment. The options that {@link MolSearch}
 * applies: charge, isotope and radical matching (0 on: a query atom that has one must match it, 1
 * exact, 2 ignore), stereo (1 off, anything else on), the vague bond level (3 and more: any bond
 * matches any bond) and the Chemical Terms filter, which the target must pass. Tautomer, homology,
 * Markush, R atom, valence, double bond stereo, exact query atom and query order options are kept
 * as plain state: the stand-in's search has no tautomers, homology groups or R-group queries.
 */
public class MolSearchOptions {

	/** The substructure search type. */
	static final int SUBSTRUCTURE = 2;

	/** The full search type: the query covers the whole target. */
	static final int FULL = 4;

	/** The duplicate search type: whole structures identical. */
	static final int DUPLICATE = 5;

	/** The superstructure search type: the target is a substructure of the query. */
	static final int SUPERSTRUCTURE = 6;

	/** The full fragment search type: the query covers whole fragments of the target. */
	static final int FULL_FRAGMENT = 7;

	/** The search type. */
	final int m_type;

	int m_charge, m_isotope, m_radical, m_stereo, m_vagueBond;

	String m_chemTerms;

	private int m_tautomer, m_dbStereo, m_undefinedR, m_hitOrdering;

	private boolean m_keepQueryOrder, m_markush, m_valence, m_exactQueryAtom, m_bridgingR, m_rLigandEquality;

	private HomologyTranslationOption m_narrow, m_broad;

	/** @param type search type */
	public MolSearchOptions(final int type) {
		m_type = type;
	}

	/** @return the search type */
	public int getSearchType() {
		return m_type;
	}

	/** @param filter a Chemical Terms expression the target must pass; null or empty for none */
	public void setChemTermsFilter(final String filter) {
		m_chemTerms = filter;
	}

	/** @param mode 0 on, 1 exact, 2 ignore */
	public void setChargeMatching(final int mode) {
		m_charge = mode;
	}

	/** @param mode 0 on, 1 exact, 2 ignore */
	public void setIsotopeMatching(final int mode) {
		m_isotope = mode;
	}

	/** @param mode 0 on, 1 exact, 2 ignore */
	public void setRadicalMatching(final int mode) {
		m_radical = mode;
	}

	/** @param type 1 off, else stereo must match */
	public void setStereoSearchType(final int type) {
		m_stereo = type;
	}

	/** @param level 3 or more: any bond matches any bond */
	public void setVagueBondLevel(final int level) {
		m_vagueBond = level;
	}

	/** @param mode tautomer search mode (plain state) */
	public void setTautomerSearch(final int mode) {
		m_tautomer = mode;
	}

	/** @param mode double bond stereo matching (plain state) */
	public void setDoubleBondStereoMatchingMode(final int mode) {
		m_dbStereo = mode;
	}

	/** @param b valence matching (plain state) */
	public void setValenceMatching(final boolean b) {
		m_valence = b;
	}

	/** @param b exact query atom matching (plain state) */
	public void setExactQueryAtomMatching(final boolean b) {
		m_exactQueryAtom = b;
	}

	/** @param b keep the query atom order (plain state) */
	public void setKeepQueryOrder(final boolean b) {
		m_keepQueryOrder = b;
	}

	/** @param b Markush search (plain state) */
	public void setMarkushEnabled(final boolean b) {
		m_markush = b;
	}

	/** @param o homology narrow translation (plain state) */
	public void setHomologyNarrowTranslation(final HomologyTranslationOption o) {
		m_narrow = o;
	}

	/** @param o homology broad translation (plain state) */
	public void setHomologyBroadTranslation(final HomologyTranslationOption o) {
		m_broad = o;
	}

	/** @param mode undefined R atom matching (plain state) */
	public void setUndefinedRAtom(final int mode) {
		m_undefinedR = mode;
	}

	/** @param mode order of R-group decomposition hits (plain state) */
	public void setHitOrdering(final int mode) {
		m_hitOrdering = mode;
	}

	/** @param b bridging R atoms allowed (plain state) */
	public void setBridgingRAllowed(final boolean b) {
		m_bridgingR = b;
	}

	/** @param b R ligand equality check (plain state) */
	public void setRLigandEqualityCheck(final boolean b) {
		m_rLigandEquality = b;
	}
}
