package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.Polarizability;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.BCUTDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's BCUT descriptor: a float vector of the lowest and highest eigenvalues of the
 * Burden matrices weighted by atomic mass, partial charge and polarizability, from CDK's {@link BCUTDescriptor}.
 * <p>
 * Made with a weighting and counts, it is the eigenvalues of one Burden matrix of its own, through Jama:
 * the heavy atoms' property on the diagonal (atomic number, atomic mass, Gasteiger-Marsili charge or
 * CDK's effective atom polarizability), 0.1 times the bond order (1.5 for aromatic bonds) between bonded
 * atoms, plus 0.01 where one of them is terminal, and 0.001 between the others. The vector is the lowest
 * eigenvalues in rising order, then the highest in falling order; NaN where the matrix has fewer.
 */
public class BCUT extends MolecularDescriptor {

	/** "atomicNumber", "mass", "charge" or "polarizability"; null for CDK's three weightings. */
	private final String m_weighting;

	private final int m_lowest;

	private final int m_highest;

	/** A BCUT descriptor. */
	public BCUT() {
		this(null, 1, 1);
	}

	/**
	 * @param weighting the property on the diagonal: "atomicNumber", "mass", "charge" or "polarizability"
	 * @param lowest how many of the lowest eigenvalues
	 * @param highest how many of the highest eigenvalues
	 */
	public BCUT(final String weighting, final int lowest, final int highest) {
		super(0);
		m_weighting = weighting;
		m_lowest = lowest;
		m_highest = highest;
	}

	/** @return the values of the descriptor */
	public float[] toFloatArray() {
		return m_values.clone();
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		if (m_weighting != null) {
			burden(mol);
			return;
		}
		final DescriptorValue v = new BCUTDescriptor().calculate(prepare(mol));
		if (v.getException() != null) {
			throw new MDGeneratorException(v.getException().getMessage());
		}
		final DoubleArrayResult r = (DoubleArrayResult) v.getValue();
		m_values = new float[r.length()];
		for (int i = 0; i < m_values.length; i++) {
			m_values[i] = (float) r.get(i);
		}
	}

	private void burden(final Molecule mol) throws MDGeneratorException {
		try {
			final IAtomContainer all = mol.cdk().clone();
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(all);
			AtomContainerManipulator.convertImplicitToExplicitHydrogens(all);
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(all);
			if (m_weighting.equals("charge")) {
				new GasteigerMarsiliPartialCharges().assignGasteigerMarsiliSigmaPartialCharges(all, true);
			}
			final List<IAtom> heavy = new ArrayList<>();
			for (final IAtom a : all.atoms()) {
				if (a.getAtomicNumber() != 1) {
					heavy.add(a);
				}
			}
			final int n = heavy.size();
			final int[] degree = new int[n];
			for (int i = 0; i < n; i++) {
				for (final IAtom nb : all.getConnectedAtomsList(heavy.get(i))) {
					degree[i] += nb.getAtomicNumber() == 1 ? 0 : 1;
				}
			}
			final double[][] b = new double[n][n];
			for (int i = 0; i < n; i++) {
				final IAtom a = heavy.get(i);
				b[i][i] = m_weighting.equals("atomicNumber") ? a.getAtomicNumber()
						: m_weighting.equals("mass") ? Isotopes.getInstance().getNaturalMass(a)
								: m_weighting.equals("charge") ? a.getCharge()
										: new Polarizability().calculateGHEffectiveAtomPolarizability(all, a, 100, true);
				for (int j = 0; j < n; j++) {
					if (i != j) {
						final IBond bond = all.getBond(heavy.get(i), heavy.get(j));
						b[i][j] = bond == null ? 0.001 : 0.1 * (bond.isAromatic() ? 1.5 : bond.getOrder().numeric())
								+ (degree[i] == 1 || degree[j] == 1 ? 0.01 : 0);
					}
				}
			}
			final double[] ev = n == 0 ? new double[0] : new Matrix(b).eig().getRealEigenvalues();
			Arrays.sort(ev);
			m_values = new float[m_lowest + m_highest];
			for (int i = 0; i < m_values.length; i++) {
				final int k = i < m_lowest ? i : n - 1 - (i - m_lowest);
				m_values[i] = k >= 0 && k < n && (i < m_lowest ? i < n : i - m_lowest < n) ? (float) ev[k] : Float.NaN;
			}
		} catch (final Exception e) {
			throw new MDGeneratorException(e.getMessage());
		}
	}
}
