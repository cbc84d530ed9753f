package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import java.util.Random;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;

/**
 * Stand-in for the library's chemical (path-based) fingerprint: the paths of up to the set number of bonds
 * come from CDK's path {@link Fingerprinter}; each path sets the set number of bits, chosen from its hash.
 */
public class ChemicalFingerprint extends MolecularDescriptor {

	private final CFParameters m_params;

	/** @param params the length, longest path and bits per path */
	public ChemicalFingerprint(final CFParameters params) {
		super(params.m_length);
		m_params = params;
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		m_bits.clear();
		try {
			for (final String path : new Fingerprinter(m_length, m_params.m_bondCount).getRawFingerprint(prepare(
					mol)).keySet()) {
				final Random r = new Random(path.hashCode());
				for (int i = 0; i < m_params.m_bitCount; i++) {
					m_bits.set(r.nextInt(m_length));
				}
			}
		} catch (final CDKException e) {
			throw new MDGeneratorException(e.getMessage());
		}
	}
}
