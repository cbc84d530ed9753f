package chemaxon.descriptors;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the library's similarity calculator factory. The parameter string is the metric name
 * (tanimoto, tversky, dice, euclidean, normalized_euclidean, substructure, superstructure), for tversky
 * optionally followed by {@link #SEPARATOR} and the weights alpha and beta, themselves separated by it
 * ("tversky;0.9;0.1"; without weights 0.5 and 0.5).
 */
public final class SimilarityCalculatorFactory {

	/** Separates the metric name and its options. */
	public static final String SEPARATOR = ";";

	private static final List<String> METRICS = Arrays.asList("tanimoto", "tversky", "dice", "euclidean",
			"normalized_euclidean", "substructure", "superstructure");

	private SimilarityCalculatorFactory() {
	}

	/**
	 * @param params the metric name and its options
	 * @return the calculator
	 * @throws ParseException if the metric is unknown or its options are wrong
	 */
	public static SimilarityCalculator create(final String params) throws ParseException {
		final String[] p = String.valueOf(params).split(SEPARATOR, -1);
		final String metric = p[0].trim().toLowerCase();
		if (!METRICS.contains(metric)) {
			throw new ParseException("Unknown similarity metric: " + p[0], 0);
		}
		if (p.length > 1 && !(metric.equals("tversky") && p.length == 3)) {
			throw new ParseException(metric.equals("tversky") ? "Tversky takes two weights, alpha" + SEPARATOR
					+ "beta: " + params : "The metric " + metric + " takes no options: " + params, p[0].length());
		}
		try {
			return p.length == 3 ? new SimilarityCalculator(metric, Double.parseDouble(p[1].trim()), Double
					.parseDouble(p[2].trim())) : new SimilarityCalculator(metric, 0.5, 0.5);
		} catch (final NumberFormatException e) {
			throw new ParseException("Tversky weights must be numbers: " + params, p[0].length());
		}
	}
}
