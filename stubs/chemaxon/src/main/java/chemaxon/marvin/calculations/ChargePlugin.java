package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.LonePairElectronChecker;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's partial charge plug-in: per-atom charges through CDK, sigma by
 * Gasteiger-Marsili (from the formal charges), pi by Gasteiger's PEPE (which takes the pi charges
 * from resonance structures, so without "resonance" they are 0), total as their sum. With "implh"
 * the charges of the implicit hydrogens are added to their atom. The major microspecies at the pH
 * is not formed: the molecule is taken as given.
 * <p>
 * Parameters: "implh" and "resonance" ("true" or "false", both true by default). Result types:
 * "total", "pi", "sigma".
 */
public class ChargePlugin extends CalculatorPlugin {

	@Override
	protected void calculate() throws Exception {
		final IAtomContainer ac = m_input.clone().cdk();
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
		AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
		new LonePairElectronChecker().saturate(ac);
		final IAtomContainer sigma = ac.clone(), pi = ac.clone();
		new GasteigerMarsiliPartialCharges() {
			@Override
			public double[] assignGasteigerSigmaMarsiliFactors(final IAtomContainer c) throws CDKException {
				// the start values are the atoms' charges, which CDK sets to 0 first: start from the formal ones
				c.atoms().forEach(a -> a.setCharge((double) a.getFormalCharge()));
				return super.assignGasteigerSigmaMarsiliFactors(c);
			}
		}.assignGasteigerMarsiliSigmaPartialCharges(sigma, true);
		final boolean resonance = !"false".equals(m_params.getProperty("resonance"));
		if (resonance) {
			new GasteigerPEPEPartialCharges().assignGasteigerPiPartialCharges(pi, false);
		}
		final boolean implh = !"false".equals(m_params.getProperty("implh"));
		final int n = m_calc.getAtomCount();
		final Double[] s = new Double[n], p = new Double[n], t = new Double[n];
		for (int i = 0; i < n; i++) {
			s[i] = sigma.getAtom(i).getCharge();
			p[i] = resonance ? pi.getAtom(i).getCharge() : 0;
			for (final IAtom h : ac.getConnectedAtomsList(ac.getAtom(i))) {
				if (implh && h.getIndex() >= n) {
					s[i] += sigma.getAtom(h.getIndex()).getCharge();
					p[i] += resonance ? pi.getAtom(h.getIndex()).getCharge() : 0;
				}
			}
			t[i] = s[i] + p[i];
		}
		m_results.put("sigma", s);
		m_results.put("pi", p);
		m_results.put("total", t);
	}
}
