package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import com.chemaxon.descriptors.metrics.BinaryMetrics;
import com.chemaxon.descriptors.metrics.FloatVectorMetrics;

import java.util.Arrays;
import java.util.BitSet;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's molecular descriptor: a fingerprint (bits of a fixed length) or a float vector,
 * made from a molecule by the subclass. Two descriptors are compared by a metric of {@link BinaryMetrics}
 * (fingerprints) or {@link FloatVectorMetrics} (float vectors), given by its index in
 * {@link #getDissimilarityMetrics()}.
 */
public abstract class MolecularDescriptor implements Cloneable {

	/** The bits of a fingerprint; null for a float vector. */
	protected BitSet m_bits;

	/** The length of a fingerprint in bits. */
	protected int m_length;

	/** The values of a float vector. */
	protected float[] m_values = new float[0];

	/** @param length the length of the fingerprint in bits, 0 for a float vector */
	protected MolecularDescriptor(final int length) {
		m_length = length;
		m_bits = length > 0 ? new BitSet(length) : null;
	}

	/**
	 * Makes the descriptor of a molecule, replacing the former one.
	 *
	 * @param mol the molecule
	 * @throws MDGeneratorException if the descriptor can't be made
	 */
	public abstract void generate(Molecule mol) throws MDGeneratorException;

	/** @return the names of the metrics, indexed as {@link #getDissimilarity(MolecularDescriptor, int)} takes them */
	public String[] getDissimilarityMetrics() {
		return m_bits != null ? Arrays.stream(BinaryMetrics.values()).map(BinaryMetrics::getName).toArray(String[]::new)
				: Arrays.stream(FloatVectorMetrics.values()).map(FloatVectorMetrics::getName).toArray(String[]::new);
	}

	/**
	 * @param other a descriptor of the same kind and parameters
	 * @param metricIndex index of the metric in {@link #getDissimilarityMetrics()}
	 * @return the dissimilarity, 0 for equal descriptors
	 */
	public float getDissimilarity(final MolecularDescriptor other, final int metricIndex) {
		return m_bits != null ? BinaryMetrics.values()[metricIndex].dissimilarity(m_bits, other.m_bits, m_length)
				: FloatVectorMetrics.values()[metricIndex].dissimilarity(m_values, other.m_values);
	}

	/** @return Stand-in plumbing: the length of the fingerprint in bits */
	public int getLength() {
		return m_length;
	}

	/** @return Stand-in plumbing: a copy of the fingerprint's bits */
	public BitSet toBitSet() {
		return (BitSet) m_bits.clone();
	}

	/** @return a copy of this descriptor */
	@Override
	public MolecularDescriptor clone() {
		try {
			final MolecularDescriptor d = (MolecularDescriptor) super.clone();
			d.m_bits = m_bits == null ? null : (BitSet) m_bits.clone();
			d.m_values = m_values.clone();
			return d;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stand-in plumbing: a copy of the molecule as CDK's fingerprinters take it: atom types configured,
	 * hydrogens implicit, aromaticity perceived (Daylight model).
	 *
	 * @param mol the molecule
	 * @return the copy
	 * @throws MDGeneratorException if the atoms can't be typed
	 */
	protected static IAtomContainer prepare(final Molecule mol) throws MDGeneratorException {
		try {
			final IAtomContainer ac = AtomContainerManipulator.suppressHydrogens(mol.cdk().clone());
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
			return ac;
		} catch (final CDKException | CloneNotSupportedException e) {
			throw new MDGeneratorException(e.getMessage());
		}
	}
}
