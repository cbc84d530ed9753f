package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.struc.Molecule;

import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tautomers.InChITautomerGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's tautomer plug-in (built, but no registered node uses it): the
 * tautomers from CDK's InChI-based tautomer generator, at most the given count. The canonical,
 * major and dominant forms are each the one tautomer whose unique SMILES sorts first; there is no
 * served model of the distribution at a pH, so it is NaN. The path length and the protection
 * options are not used.
 */
public class TautomerizationPlugin extends CalculatorPlugin {

	private int m_max = 1000;

	private boolean m_one;

	/** @param b whether the dominant tautomers are taken */
	public void setTakeDominantTautomers(final boolean b) {
		m_one |= b;
	}

	/** @param b whether the distribution of the dominant tautomers is calculated (not here) */
	public void setDominantTautomerDistributionCalculation(final boolean b) {
	}

	/** @param b whether only the canonical tautomer is taken */
	public void setTakeCanonicalForm(final boolean b) {
		m_one |= b;
	}

	/** @param b whether only the major tautomer is taken */
	public void setTakeMajorTautomer(final boolean b) {
		m_one |= b;
	}

	/** @param max the most tautomers generated */
	public void setMaxStructureCount(final int max) {
		m_max = max;
	}

	/** @param b the normal generation mode (not used here) */
	public void setNormalTautomerGenerationMode(final boolean b) {
	}

	/** @param length the longest tautomerization path (not used here) */
	public void setMaximumTautomerizationPathLength(final int length) {
	}

	/** @param b protection option (not used here) */
	public void setProtectAromaticity(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setProtectCharge(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setExcludeAntiAromaticCompounds(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setProtectDoubleBondStereo(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setProtectAllTetrahedralStereoCenters(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setProtectLabeledTetrahedralStereoCenters(final boolean b) {
	}

	/** @param b protection option (not used here) */
	public void setProtectEsterGroups(final boolean b) {
	}

	/** @param b ring-chain tautomerism (not used here) */
	public void setRingChainTautomerizationAllowed(final boolean b) {
	}

	@Override
	protected void calculate() throws Exception {
		final IAtomContainer ac = m_input.clone().cdk();
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
		final List<IAtomContainer> tautomers = new InChITautomerGenerator().getTautomers(ac);
		final SmilesGenerator smiles = new SmilesGenerator(SmiFlavor.Unique);
		IAtomContainer first = tautomers.get(0);
		for (final IAtomContainer t : tautomers) {
			if (smiles.create(t).compareTo(smiles.create(first)) < 0) {
				first = t;
			}
		}
		for (final IAtomContainer t : m_one ? List.of(first) : tautomers.subList(0, Math.min(m_max, tautomers.size()))) {
			m_structures.add(new Molecule(t));
		}
	}

	/**
	 * @param i tautomer index
	 * @return its share at the pH: NaN, as it is not calculated here
	 */
	public double getDominantTautomerDistribution(final int i) {
		return Double.NaN;
	}
}
