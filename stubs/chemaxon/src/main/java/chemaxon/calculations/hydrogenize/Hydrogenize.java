package chemaxon.calculations.hydrogenize;

import chemaxon.struc.Molecule;

import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's hydrogen adder and remover: hands the work on to CDK's
 * AtomContainerManipulator.
 */
public final class Hydrogenize {

	private Hydrogenize() {
	}

	/**
	 * Turns the explicit hydrogens that a hydrogen count can stand for into implicit ones, in
	 * place. Hydrogens that carry an isotope or a charge, or that bridge two atoms, stay.
	 *
	 * @param mol the molecule
	 */
	public static void convertExplicitHToImplicit(final Molecule mol) {
		AtomContainerManipulator.suppressHydrogens(mol.cdk());
	}
}
