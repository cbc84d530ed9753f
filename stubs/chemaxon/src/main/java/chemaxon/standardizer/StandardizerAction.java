package chemaxon.standardizer;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's standardizer action: one named step, done in place on the molecule
 * with CDK.
 * <ul>
 * <li>aromatize, dearomatize: Daylight aromaticity, Kekulé form;</li>
 * <li>addexplicith, removeexplicith: implicit hydrogens made explicit, explicit ones made implicit;</li>
 * <li>clean2d: a new 2D layout;</li>
 * <li>stripsalts: drops the fragments that are one metal or halogen atom, or water, as long as
 * another fragment is left;</li>
 * <li>keeplargestfragment: keeps the fragment with the most heavy atoms;</li>
 * <li>neutralize: a charged atom takes or gives up hydrogens until it is neutral, where it has
 * them.</li>
 * </ul>
 */
public class StandardizerAction {

	/** The names of the actions, in the order an editor offers them. */
	public static final List<String> NAMES = Arrays.asList("aromatize", "dearomatize", "addexplicith",
			"removeexplicith", "clean2d", "stripsalts", "keeplargestfragment", "neutralize");

	private static final List<String> SALTS = Arrays.asList("Li", "Na", "K", "Rb", "Cs", "Mg", "Ca", "Sr", "Ba", "Zn",
			"Al", "F", "Cl", "Br", "I");

	private final String m_name;

	/**
	 * @param name the action's name
	 * @throws IllegalArgumentException if there is no such action
	 */
	public StandardizerAction(final String name) {
		if (!NAMES.contains(name)) {
			throw new IllegalArgumentException("Unknown standardizer action: " + name);
		}
		m_name = name;
	}

	/** @return the action's name */
	public String getName() {
		return m_name;
	}

	/** @param mol the molecule to change in place */
	public void apply(final Molecule mol) {
		final IAtomContainer ac = mol.cdk();
		switch (m_name) {
		case "aromatize":
			mol.aromatize();
			break;
		case "dearomatize":
			mol.dearomatize();
			break;
		case "addexplicith":
			AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
			break;
		case "removeexplicith":
			AtomContainerManipulator.suppressHydrogens(ac);
			break;
		case "clean2d":
			Cleaner.clean(mol, 2, null);
			break;
		case "stripsalts":
		case "keeplargestfragment":
			keep(ac, m_name.equals("stripsalts"));
			break;
		default:
			neutralize(ac);
		}
	}

	/** Removes salt fragments (while another fragment is left), or all but the largest fragment. */
	private static void keep(final IAtomContainer ac, final boolean salts) {
		final List<IAtomContainer> parts = new ArrayList<>();
		ConnectivityChecker.partitionIntoMolecules(ac).atomContainers().forEach(parts::add);
		IAtomContainer largest = null;
		for (final IAtomContainer p : parts) {
			if (largest == null || heavy(p).size() > heavy(largest).size()) {
				largest = p;
			}
		}
		int removed = 0;
		for (final IAtomContainer p : parts) {
			if (salts ? heavy(p).size() == 1 && isSalt(heavy(p).get(0)) && removed + 1 < parts.size() : p != largest) {
				removed++;
				for (final IAtom a : p.atoms()) {
					ac.removeAtom(ac.getAtom(ac.indexOf(a)));
				}
			}
		}
	}

	private static List<IAtom> heavy(final IAtomContainer p) {
		return AtomContainerManipulator.getHeavyAtoms(p);
	}

	private static boolean isSalt(final IAtom a) {
		return SALTS.contains(a.getSymbol()) || a.getAtomicNumber() == 8 && (a.getFormalCharge() == null || a.getFormalCharge() == 0);
	}

	/**
	 * Moves hydrogens until charged atoms are neutral, where they have or can take them; charges
	 * next to an opposite charge (as in a nitro group) stay.
	 */
	private static void neutralize(final IAtomContainer ac) {
		for (final IAtom a : ac.atoms()) {
			final int q = charge(a);
			final int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
			boolean paired = false;
			for (final IAtom n : ac.getConnectedAtomsList(a)) {
				paired |= charge(n) * q < 0;
			}
			if (!paired && (q < 0 && a.getAtomicNumber() != 6 && !SALTS.contains(a.getSymbol()) || q > 0 && h >= q)) {
				a.setImplicitHydrogenCount(h - q);
				a.setFormalCharge(0);
			}
		}
	}

	private static int charge(final IAtom a) {
		return a.getFormalCharge() == null ? 0 : a.getFormalCharge();
	}
}
