package com.chemaxon.descriptors.metrics;

/**
 * Stand-in for the library's float vector metrics: dissimilarities of two vectors of one length. Own
 * formulas: Tanimoto 1 - xy/(xx+yy-xy) (two zero vectors are at 0), Euclidean, its square, Manhattan and the
 * maximum of the differences.
 */
public enum FloatVectorMetrics {

	TANIMOTO_HISTOGRAM("Tanimoto"), EUCLIDEAN("Euclidean"), EUCLIDEAN_SQR("Square of Euclidean"),
	MANHATTAN("Manhattan"), MAXIMUM("Uniform / maximum norm based");

	private final String m_name;

	FloatVectorMetrics(final String name) {
		m_name = name;
	}

	/** @return Stand-in plumbing: the metric's display name */
	public String getName() {
		return m_name;
	}

	/**
	 * Stand-in plumbing: the dissimilarity of two vectors.
	 *
	 * @param x the first vector
	 * @param y the second vector, as long as x
	 * @return the dissimilarity, 0 for equal vectors
	 */
	public float dissimilarity(final float[] x, final float[] y) {
		double xx = 0, yy = 0, xy = 0, sqr = 0, sum = 0, max = 0;
		for (int i = 0; i < x.length; i++) {
			final double d = Math.abs(x[i] - y[i]);
			xx += x[i] * x[i];
			yy += y[i] * y[i];
			xy += x[i] * y[i];
			sqr += d * d;
			sum += d;
			max = Math.max(max, d);
		}
		switch (this) {
		case TANIMOTO_HISTOGRAM:
			return xx + yy - xy == 0 ? 0 : (float) (1 - xy / (xx + yy - xy));
		case EUCLIDEAN:
			return (float) Math.sqrt(sqr);
		case EUCLIDEAN_SQR:
			return (float) sqr;
		case MANHATTAN:
			return (float) sum;
		default:
			return (float) max;
		}
	}
}
