package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

/**
 * Compile-level stand-in for the library's Hückel analysis plug-in: the HuckelAnalysis node is
 * built but not registered (its factory and dialog are not in the sources), so nothing runs it.
 * Its run fails with a message saying so, and no result is made up.
 */
public class HuckelAnalysisPlugin extends CalculatorPlugin {

	@Override
	protected void calculate() {
		throw new UnsupportedOperationException("Hückel analysis is not part of this stand-in.");
	}

	/** @return the total pi energy: NaN, as nothing is calculated */
	public double getHMOTotalPiEnergy() {
		return Double.NaN;
	}

	/**
	 * @param type result type
	 * @param index atom index
	 * @param result the result
	 * @return the results as an atom label
	 */
	public String getResultsAsString(final String type, final int index, final Object result) {
		return getResultAsString(type, index, result);
	}

	/**
	 * @param type result type
	 * @param index atom index
	 * @param result the result
	 * @return the colour of the label as RGB: black
	 */
	public long getResultsAsRGB(final String type, final int index, final Object result) {
		return 0;
	}
}
