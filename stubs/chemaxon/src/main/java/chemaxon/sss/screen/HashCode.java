package chemaxon.sss.screen;

import chemaxon.struc.Molecule;

import org.openscience.cdk.hash.HashGeneratorMaker;

/**
 * Stand-in for the library's structure hash code: CDK's molecule hash (elements, charges,
 * isotopes, hydrogens suppressed, depth 8), folded to an int. Equal structures give equal codes.
 */
public class HashCode {

	/**
	 * @param mol a molecule
	 * @return its hash code
	 */
	public int getHashCode(final Molecule mol) {
		final long h = new HashGeneratorMaker().depth(8).elemental().charged().isotopic().suppressHydrogens()
				.molecular().generate(mol.cdk());
		return (int) (h ^ h >>> 32);
	}
}
