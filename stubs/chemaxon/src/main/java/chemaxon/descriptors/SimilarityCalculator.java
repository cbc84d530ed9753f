package chemaxon.descriptors;

/**
 * Stand-in for the library's similarity calculator: compares a query fingerprint with targets, both given as
 * ints of 32 bits each, from a (the query's set bits), b (the target's) and c (those they share): Tanimoto
 * c/(a+b-c), Tversky c/(alpha(a-c)+beta(b-c)+c), Dice 2c/(a+b), Euclidean 1/(1+d) with the distance
 * d = sqrt(a+b-2c), normalized Euclidean 1-sqrt((a+b-2c)/n) over n bits, substructure c/a (how much of the
 * query the target holds), superstructure c/b. The dissimilarity is 1 - similarity, for Euclidean d. An
 * undefined ratio (0/0) gives NaN. Made by {@link SimilarityCalculatorFactory}.
 */
public class SimilarityCalculator {

	private final String m_metric;

	private final double m_alpha;

	private final double m_beta;

	private int[] m_query;

	SimilarityCalculator(final String metric, final double alpha, final double beta) {
		m_metric = metric;
		m_alpha = alpha;
		m_beta = beta;
	}

	/** @param fingerprint the query fingerprint */
	public void setQueryFingerprint(final int[] fingerprint) {
		m_query = fingerprint;
	}

	/**
	 * @param target the target fingerprint, as long as the query's
	 * @return the similarity of query and target
	 * @throws SimilarityException if there is no query or the lengths differ
	 */
	public float getSimilarity(final int[] target) throws SimilarityException {
		if (m_query == null || m_query.length != target.length) {
			throw new SimilarityException(m_query == null ? "No query fingerprint" : "The query fingerprint has "
					+ 32 * m_query.length + " bits, the target " + 32 * target.length);
		}
		double a = 0, b = 0, c = 0;
		for (int i = 0; i < target.length; i++) {
			a += Integer.bitCount(m_query[i]);
			b += Integer.bitCount(target[i]);
			c += Integer.bitCount(m_query[i] & target[i]);
		}
		switch (m_metric) {
		case "tanimoto":
			return (float) (c / (a + b - c));
		case "tversky":
			return (float) (c / (m_alpha * (a - c) + m_beta * (b - c) + c));
		case "dice":
			return (float) (2 * c / (a + b));
		case "euclidean":
			return (float) (1 / (1 + Math.sqrt(a + b - 2 * c)));
		case "normalized_euclidean":
			return (float) (1 - Math.sqrt((a + b - 2 * c) / (32.0 * target.length)));
		case "substructure":
			return (float) (c / a);
		default:
			return (float) (c / b);
		}
	}

	/**
	 * @param target the target fingerprint, as long as the query's
	 * @return the dissimilarity of query and target
	 * @throws SimilarityException if there is no query or the lengths differ
	 */
	public float getDissimilarity(final int[] target) throws SimilarityException {
		final float s = getSimilarity(target);
		return m_metric.equals("euclidean") ? 1 / s - 1 : 1 - s;
	}
}
