package chemaxon.checkers;

import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.chemaxon.alchemist.configbuilder.Item;

import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.ISingleElectron;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.BondManipulator;

/**
 * Stand-in for the library's structure checker: one named check with its fix, done with CDK.
 * <ul>
 * <li>valence: an atom CDK can't type from its element, charge, bonds and hydrogens (a five-valent
 * carbon); fixed by taking hydrogens away, then lowering multiple bonds (the atom at the other end
 * takes a hydrogen), while that helps;</li>
 * <li>aromaticity: atoms or bonds marked aromatic that the Daylight model does not find aromatic;
 * fixed by perceiving aromaticity again;</li>
 * <li>explicith: explicit hydrogen atoms; fixed by making them implicit;</li>
 * <li>charge: a net charge; fixed by the standardizer's neutralize action;</li>
 * <li>radical: unpaired electrons; fixed by hydrogens in their place.</li>
 * </ul>
 * It is also an item of the checker editor.
 */
public class StructureChecker implements Item {

	/** The names of the checkers, in the order an editor offers them. */
	public static final List<String> NAMES = Arrays.asList("valence", "aromaticity", "explicith", "charge", "radical");

	private static final List<String> PROBLEMS = Arrays.asList("Valence error", "Aromaticity error", "Explicit hydrogen",
			"Charge", "Radical");

	private final String m_name;

	private final Descriptor m_descriptor = new Descriptor();

	/**
	 * @param name the checker's name
	 * @throws IllegalArgumentException if there is no such checker
	 */
	public StructureChecker(final String name) {
		if (!NAMES.contains(name)) {
			throw new IllegalArgumentException("Unknown structure checker: " + name);
		}
		m_name = name;
	}

	/** @return the checker's name */
	public String getName() {
		return m_name;
	}

	/** @return the checker's settings */
	public Descriptor getDescriptor() {
		return m_descriptor;
	}

	/** @return what the checker reports */
	@Override
	public String toString() {
		return PROBLEMS.get(NAMES.indexOf(m_name));
	}

	/**
	 * @param mol the molecule
	 * @return whether the problem is found
	 */
	public boolean check(final Molecule mol) {
		final IAtomContainer ac = mol.cdk();
		switch (m_name) {
		case "valence":
			return !invalid(ac).isEmpty();
		case "aromaticity":
			return !wronglyAromatic(ac).isEmpty();
		case "explicith":
			for (final IAtom a : ac.atoms()) {
				if (a.getAtomicNumber() == 1 && ac.getConnectedBondsCount(a) == 1) {
					return true;
				}
			}
			return false;
		case "charge":
			return AtomContainerManipulator.getTotalFormalCharge(ac) != 0;
		default:
			return ac.getSingleElectronCount() > 0;
		}
	}

	/** @param mol the molecule to fix in place; {@link #check(Molecule)} tells if it worked */
	public void fix(final Molecule mol) {
		final IAtomContainer ac = mol.cdk();
		switch (m_name) {
		case "valence":
			for (final IAtom a : invalid(ac)) {
				boolean changed = true;
				while (changed && type(ac, a) == null) {
					changed = false;
					if (a.getImplicitHydrogenCount() != null && a.getImplicitHydrogenCount() > 0) {
						a.setImplicitHydrogenCount(a.getImplicitHydrogenCount() - 1);
						changed = true;
					} else {
						for (final IBond b : ac.getConnectedBondsList(a)) {
							if (!changed && b.getOrder().numeric() > 1) {
								// the atom at the other end keeps its valence with a hydrogen more
								BondManipulator.decreaseBondOrder(b);
								final IAtom o = b.getOther(a);
								o.setImplicitHydrogenCount((o.getImplicitHydrogenCount() == null ? 0 : o.getImplicitHydrogenCount()) + 1);
								changed = true;
							}
						}
					}
				}
			}
			break;
		case "aromaticity":
			for (final Object o : wronglyAromatic(ac)) {
				if (o instanceof IAtom) {
					((IAtom) o).setIsAromatic(false);
				} else {
					((IBond) o).setIsAromatic(false);
				}
			}
			mol.aromatize();
			break;
		case "explicith":
			AtomContainerManipulator.suppressHydrogens(ac);
			break;
		case "charge":
			new Standardizer("neutralize").standardize(mol);
			break;
		default:
			for (final ISingleElectron e : ac.singleElectrons()) {
				final IAtom a = e.getAtom();
				a.setImplicitHydrogenCount((a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount()) + 1);
			}
			while (ac.getSingleElectronCount() > 0) {
				ac.removeSingleElectron(0);
			}
		}
	}

	private static List<IAtom> invalid(final IAtomContainer ac) {
		final List<IAtom> bad = new java.util.ArrayList<>();
		for (final IAtom a : ac.atoms()) {
			if (a.getAtomicNumber() != null && a.getAtomicNumber() > 0 && type(ac, a) == null) {
				bad.add(a);
			}
		}
		return bad;
	}

	private static IAtomType type(final IAtomContainer ac, final IAtom a) {
		try {
			final IAtomType t = CDKAtomTypeMatcher.getInstance(ac.getBuilder()).findMatchingAtomType(ac, a);
			return t == null || "X".equals(t.getAtomTypeName()) ? null : t;
		} catch (final CDKException e) {
			return null;
		}
	}

	/** The atoms and bonds marked aromatic that the Daylight model does not find aromatic. */
	private static List<Object> wronglyAromatic(final IAtomContainer ac) {
		final List<Object> wrong = new java.util.ArrayList<>();
		try {
			final IAtomContainer c = ac.clone();
			for (final IAtom a : c.atoms()) {
				a.setIsAromatic(false);
			}
			for (final IBond b : c.bonds()) {
				b.setIsAromatic(false);
			}
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
			for (int i = 0; i < ac.getAtomCount(); i++) {
				if (ac.getAtom(i).isAromatic() && !c.getAtom(i).isAromatic()) {
					wrong.add(ac.getAtom(i));
				}
			}
			for (int i = 0; i < ac.getBondCount(); i++) {
				if (ac.getBond(i).isAromatic() && !c.getBond(i).isAromatic()) {
					wrong.add(ac.getBond(i));
				}
			}
		} catch (final CloneNotSupportedException | CDKException e) {
			throw new IllegalStateException(e);
		}
		return wrong;
	}

	/** The checker's settings: its fix mode. */
	public static final class Descriptor {

		private FixMode m_fixMode = FixMode.FIX;

		/** @return the fix mode */
		public FixMode getFixMode() {
			return m_fixMode;
		}

		/** @param mode the fix mode */
		public void setFixMode(final FixMode mode) {
			m_fixMode = mode;
		}
	}
}
