package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

/**
 * Compile-level stand-in for the library's topology analysis plug-in: the TopologyAnalysis node is
 * built but not registered (its factory is not in the sources), so nothing runs it. Its run fails
 * with a message saying so; the getters, reached only after a successful run, throw.
 */
public class TopologyAnalyserPlugin extends CalculatorPlugin {

	/** @param method the aromatization method (1 basic, 2 general, 3 loose) */
	public void setAromatizationMethod(final int method) {
	}

	@Override
	protected void calculate() {
		throw none();
	}

	private static UnsupportedOperationException none() {
		return new UnsupportedOperationException("Topology analysis is not part of this stand-in.");
	}

	// The descriptors, none of them calculated here.

	public int getAliphaticAtomCount() {
		throw none();
	}

	public int getAliphaticBondCount() {
		throw none();
	}

	public int getAromaticAtomCount() {
		throw none();
	}

	public int getAromaticBondCount() {
		throw none();
	}

	public int getAsymmetricAtomCount() {
		throw none();
	}

	public int getAllAtomCount() {
		throw none();
	}

	public int getBondCount() {
		throw none();
	}

	public int getChainAtomCount() {
		throw none();
	}

	public int getChainBondCount() {
		throw none();
	}

	public int getChiralCenterCount() {
		throw none();
	}

	public int getRingAtomCount() {
		throw none();
	}

	public int getRingBondCount() {
		throw none();
	}

	public int getRotatableBondCount() {
		throw none();
	}

	public int getStereoDoubleBondCount() {
		throw none();
	}

	public int getAliphaticRingCount() {
		throw none();
	}

	public int getAromaticRingCount() {
		throw none();
	}

	public int getCarboRingCount() {
		throw none();
	}

	public int getCarboaliphaticRingCount() {
		throw none();
	}

	public int getCarboaromaticRingCount() {
		throw none();
	}

	public int getFusedAliphaticRingCount() {
		throw none();
	}

	public int getFusedAromaticRingCount() {
		throw none();
	}

	public int getFusedRingCount() {
		throw none();
	}

	public int getHeteroRingCount() {
		throw none();
	}

	public int getHeteroaliphaticRingCount() {
		throw none();
	}

	public int getHeteroaromaticRingCount() {
		throw none();
	}

	public int getLargestRingSize() {
		throw none();
	}

	public int getLargestRingSystemSize() {
		throw none();
	}

	public int getRingCount() {
		throw none();
	}

	public int getRingSystemCount() {
		throw none();
	}

	public int getSmallestRingSize() {
		throw none();
	}

	public int getSmallestRingSystemSize() {
		throw none();
	}

	public int getPlattIndex() {
		throw none();
	}

	public int getHyperWienerIndex() {
		throw none();
	}

	public int getSzegedIndex() {
		throw none();
	}

	public int getWienerIndex() {
		throw none();
	}

	public int getWienerPolarity() {
		throw none();
	}

	public int getCyclomaticNumber() {
		throw none();
	}

	public int getFragmentCount() {
		throw none();
	}

	public double getRandicIndex() {
		throw none();
	}

	public double getBalabanIndex() {
		throw none();
	}

	public double getHararyIndex() {
		throw none();
	}

	public double getFsp3() {
		throw none();
	}
}
