package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.LonePairElectronChecker;
import org.openscience.cdk.tools.StructureResonanceGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's resonance plug-in: the resonance structures from CDK's
 * StructureResonanceGenerator (with lone pairs, so charge-separated forms are found too), at most
 * the given count. The major contributors are those with the fewest charged atoms; the canonical
 * form is the one of them whose unique SMILES sorts first.
 */
public class ResonancePlugin extends CalculatorPlugin {

	private int m_max = 1000;

	private boolean m_canonical;

	private boolean m_major = true;

	/** @param max the most resonance structures generated */
	public void setMaxStructureCount(final int max) {
		m_max = max;
	}

	/** @param b whether only the canonical resonance structure is taken */
	public void setTakeCanonicalForm(final boolean b) {
		m_canonical = b;
	}

	/** @param b whether only the major contributors are taken */
	public void setTakeMajorContributors(final boolean b) {
		m_major = b;
	}

	@Override
	protected void calculate() throws Exception {
		final IAtomContainer ac = m_input.clone().cdk();
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
		new LonePairElectronChecker().saturate(ac);
		final StructureResonanceGenerator generator = new StructureResonanceGenerator();
		generator.setMaximalStructures(m_max);
		List<IAtomContainer> found = new ArrayList<>();
		generator.getStructures(ac).atomContainers().forEach(found::add);
		if (m_major || m_canonical) {
			final List<IAtomContainer> major = new ArrayList<>();
			int least = Integer.MAX_VALUE;
			for (final IAtomContainer c : found) {
				final int charged = charged(c);
				if (charged < least) {
					major.clear();
					least = charged;
				}
				if (charged == least) {
					major.add(c);
				}
			}
			found = major;
		}
		if (m_canonical && !found.isEmpty()) {
			final SmilesGenerator smiles = new SmilesGenerator(SmiFlavor.Unique);
			IAtomContainer first = found.get(0);
			for (final IAtomContainer c : found) {
				if (smiles.create(c).compareTo(smiles.create(first)) < 0) {
					first = c;
				}
			}
			found = List.of(first);
		}
		for (final IAtomContainer c : found) {
			m_structures.add(new Molecule(c));
		}
	}

	private static int charged(final IAtomContainer c) {
		int n = 0;
		for (final IAtom a : c.atoms()) {
			n += a.getFormalCharge() == null || a.getFormalCharge() == 0 ? 0 : 1;
		}
		return n;
	}
}
