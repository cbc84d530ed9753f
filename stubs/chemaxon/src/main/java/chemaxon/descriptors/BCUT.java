package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.BCUTDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;

/**
 * Stand-in for the library's BCUT descriptor: a float vector of the lowest and highest eigenvalues of the
 * Burden matrices weighted by atomic mass, partial charge and polarizability, from CDK's {@link BCUTDescriptor}.
 */
public class BCUT extends MolecularDescriptor {

	/** A BCUT descriptor. */
	public BCUT() {
		super(0);
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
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
}
