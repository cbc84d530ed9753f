package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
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
		sigma(sigma);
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

	/**
	 * CDK's Gasteiger-Marsili iteration (20 steps at most, damping 0.5, hydrogen's 20.02), started
	 * from the formal charges, which CDK's own method sets to 0 first: the charges then sum to the
	 * net charge.
	 */
	private static void sigma(final IAtomContainer ac) throws Exception {
		for (final IAtom a : ac.atoms()) {
			a.setCharge((double) a.getFormalCharge());
		}
		// per atom: a, b, c, the denominator, the electronegativity and the charge
		final double[] f = new GasteigerMarsiliPartialCharges().assignGasteigerSigmaMarsiliFactors(ac);
		final double[] old = new double[ac.getAtomCount()];
		double alpha = 1;
		for (int it = 0; it < 20; it++) {
			alpha *= 0.5;
			boolean moved = it == 0;
			for (int j = 0; j < old.length; j++) {
				final double q = f[6 * j + 5];
				moved |= Math.abs(Math.abs(old[j]) - Math.abs(q)) > 0.001;
				old[j] = q;
				f[6 * j + 4] = f[6 * j + 2] * q * q + f[6 * j + 1] * q + f[6 * j];
			}
			if (!moved) {
				break;
			}
			for (final IBond b : ac.bonds()) {
				final int i = b.getBegin().getIndex(), j = b.getEnd().getIndex();
				final int lo = f[6 * i + 4] >= f[6 * j + 4] ? j : i;
				final double q = (f[6 * i + 4] - f[6 * j + 4]) / (ac.getAtom(lo).getAtomicNumber() == 1 ? 20.02
						: f[6 * lo + 3]);
				f[6 * i + 5] -= q * alpha;
				f[6 * j + 5] += q * alpha;
			}
		}
		for (int j = 0; j < old.length; j++) {
			ac.getAtom(j).setCharge(f[6 * j + 5]);
		}
	}
}
