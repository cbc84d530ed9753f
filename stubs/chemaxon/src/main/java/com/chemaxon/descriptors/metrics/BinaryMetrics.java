package com.chemaxon.descriptors.metrics;

import java.util.BitSet;

/**
 * Stand-in for the library's binary fingerprint metrics: dissimilarities of two fingerprints of n bits from
 * a and b (the set bits of each) and c (the set bits they share). Own formulas: Tanimoto 1 - c/(a+b-c), Dice
 * 1 - 2c/(a+b), Euclidean sqrt(a+b-2c), Manhattan a+b-2c (both normalized by n), Common max(a,b)-c (normalized
 * by max(a,b)). Two empty fingerprints are at 0.
 */
public enum BinaryMetrics {

	BINARY_TANIMOTO("Tanimoto"), BINARY_DICE("Dice"), BINARY_EUCLIDEAN("Euclidean"),
	BINARY_EUCLIDEAN_NORMALIZED("Normalized Euclidean"), MANHATTAN("Manhattan"),
	MANHATTAN_NORMALIZED("Normalized Manhattan"), BINARY_COMMONPART("Common"),
	BINARY_COMMONPART_NORMALIZED("Normalized Common");

	private final String m_name;

	BinaryMetrics(final String name) {
		m_name = name;
	}

	/** @return Stand-in plumbing: the metric's display name */
	public String getName() {
		return m_name;
	}

	/**
	 * Stand-in plumbing: the dissimilarity of two fingerprints.
	 *
	 * @param x the first fingerprint
	 * @param y the second fingerprint
	 * @param n their length in bits
	 * @return the dissimilarity, 0 for equal fingerprints
	 */
	public float dissimilarity(final BitSet x, final BitSet y, final int n) {
		final BitSet common = (BitSet) x.clone();
		common.and(y);
		final double a = x.cardinality(), b = y.cardinality(), c = common.cardinality(), diff = a + b - 2 * c;
		switch (this) {
		case BINARY_TANIMOTO:
			return a + b - c == 0 ? 0 : (float) (diff / (a + b - c));
		case BINARY_DICE:
			return a + b == 0 ? 0 : (float) (diff / (a + b));
		case BINARY_EUCLIDEAN:
			return (float) Math.sqrt(diff);
		case BINARY_EUCLIDEAN_NORMALIZED:
			return (float) Math.sqrt(diff / n);
		case MANHATTAN:
			return (float) diff;
		case MANHATTAN_NORMALIZED:
			return (float) (diff / n);
		case BINARY_COMMONPART:
			return (float) (Math.max(a, b) - c);
		default:
			return a + b == 0 ? 0 : (float) (1 - c / Math.max(a, b));
		}
	}
}
