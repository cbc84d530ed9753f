package chemaxon.sss.search;

import chemaxon.sss.search.options.HaltOnErrorOption;

/**
 * Stand-in for the library's database search options: the structure search options plus the
 * search type 3 (similarity: the dissimilarity of the chemical fingerprints below a threshold),
 * the largest number of hits (0 no limit), a time limit in milliseconds (0 none), non-hits
 * instead of hits, an SQL query giving the cd_ids to search among, and whether an unreadable
 * structure stops the search. The absolute stereo option is kept as plain state.
 */
public class JChemSearchOptions extends MolSearchOptions {

	private int m_maxResults;

	private long m_timeout;

	private boolean m_nonHits;

	private String m_filterQuery;

	private HaltOnErrorOption m_halt = HaltOnErrorOption.DEFAULT;

	private int m_absoluteStereo;

	private float m_threshold = 0.5f;

	private String m_metric;

	private String m_metricParameters;

	/**
	 * @param type the search type (2 substructure, 3 similarity, 4 full, 5 duplicate, 6 superstructure,
	 *        7 full fragment)
	 */
	public JChemSearchOptions(final int type) {
		super(type);
	}

	/** @param max the largest number of hits, 0 for no limit */
	public void setMaxResultCount(final int max) {
		m_maxResults = max;
	}

	/** @return Stand-in plumbing: the largest number of hits, 0 for no limit */
	public int getMaxResultCount() {
		return m_maxResults;
	}

	/** @param ms the time limit in milliseconds, 0 for none */
	public void setTimeoutLimitMilliseconds(final long ms) {
		m_timeout = ms;
	}

	/** @return Stand-in plumbing: the time limit in milliseconds, 0 for none */
	public long getTimeoutLimitMilliseconds() {
		return m_timeout;
	}

	/** @param b whether the non-hits are returned instead of the hits */
	public void setReturnsNonHits(final boolean b) {
		m_nonHits = b;
	}

	/** @return Stand-in plumbing: whether the non-hits are returned instead of the hits */
	public boolean isReturnsNonHits() {
		return m_nonHits;
	}

	/** @param sql a query whose first column gives the cd_ids to search among, or null for all */
	public void setFilterQuery(final String sql) {
		m_filterQuery = sql;
	}

	/** @return Stand-in plumbing: the filter query, or null */
	public String getFilterQuery() {
		return m_filterQuery;
	}

	/** @param halt whether an unreadable structure stops the search */
	public void setHaltOnError(final HaltOnErrorOption halt) {
		m_halt = halt;
	}

	/** @return Stand-in plumbing: whether an unreadable structure stops the search */
	public HaltOnErrorOption getHaltOnError() {
		return m_halt;
	}

	/** @param mode absolute stereo mode (plain state) */
	public void setAbsoluteStereo(final int mode) {
		m_absoluteStereo = mode;
	}

	/** @param t the largest dissimilarity of a similarity hit */
	public void setDissimilarityThreshold(final float t) {
		m_threshold = t;
	}

	/** @return Stand-in plumbing: the largest dissimilarity of a similarity hit */
	public float getDissimilarityThreshold() {
		return m_threshold;
	}

	/**
	 * @param metric tanimoto (also null), dice, euclidean, normalized_euclidean, tversky,
	 *        substructure or superstructure
	 */
	public void setDissimilarityMetric(final String metric) {
		m_metric = metric;
	}

	/** @return Stand-in plumbing: the metric, or null */
	public String getDissimilarityMetric() {
		return m_metric;
	}

	/** @param params the Tversky weights of the query and the target, as "alpha,beta" */
	public void setDissimilarityMetricParameters(final String params) {
		m_metricParameters = params;
	}

	/** @return Stand-in plumbing: the metric parameters, or null */
	public String getDissimilarityMetricParameters() {
		return m_metricParameters;
	}
}
