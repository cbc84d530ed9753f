package chemaxon.descriptors;

import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;

/**
 * Stand-in for the library's reaction fingerprint: the chemical fingerprints of the reactant side and of the
 * product side, and their difference (the bits set on one side only). Each part is compared by each binary
 * metric: "ReactantTanimoto", "ProductTanimoto", "DifferenceTanimoto", "ReactantDice" ...
 */
public class ReactionFingerprint extends MolecularDescriptor {

	private static final String[] PARTS = {"Reactant", "Product", "Difference"};

	private final RFParameters m_params;

	/** A reaction fingerprint of the default parameters. */
	public ReactionFingerprint() {
		this(new RFParameters());
	}

	/** @param params the chemical fingerprint parameters of each side */
	public ReactionFingerprint(final RFParameters params) {
		super(3 * params.m_length);
		m_params = params;
	}

	@Override
	public String[] getDissimilarityMetrics() {
		final List<String> names = new ArrayList<String>();
		for (final String part : PARTS) {
			for (final String metric : super.getDissimilarityMetrics()) {
				names.add(part + metric.replace(" ", ""));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public float getDissimilarity(final MolecularDescriptor other, final int metricIndex) {
		final int n = super.getDissimilarityMetrics().length, part = metricIndex / n, len = m_params.m_length;
		final BitSet a = m_bits.get(part * len, part * len + len), b = other.m_bits.get(part * len, part * len + len);
		return com.chemaxon.descriptors.metrics.BinaryMetrics.values()[metricIndex % n].dissimilarity(a, b, len);
	}

	/**
	 * @param mol a reaction
	 * @throws MDGeneratorException if it is no reaction or a side has no fingerprint
	 */
	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		if (!(mol instanceof RxnMolecule)) {
			throw new MDGeneratorException("Not a reaction");
		}
		final IReaction rxn = ((RxnMolecule) mol).reaction();
		final BitSet reactants = side(rxn.getReactants()), products = side(rxn.getProducts());
		final int len = m_params.m_length;
		m_bits.clear();
		for (int i = 0; i < len; i++) {
			m_bits.set(i, reactants.get(i));
			m_bits.set(len + i, products.get(i));
			m_bits.set(2 * len + i, reactants.get(i) != products.get(i));
		}
	}

	private BitSet side(final IAtomContainerSet mols) throws MDGeneratorException {
		final IAtomContainer all = mols.getBuilder().newAtomContainer();
		for (final IAtomContainer ac : mols.atomContainers()) {
			all.add(ac);
		}
		final ChemicalFingerprint cf = new ChemicalFingerprint(m_params);
		cf.generate(new Molecule(all));
		return cf.m_bits;
	}

	@Override
	public ReactionFingerprint clone() {
		return (ReactionFingerprint) super.clone();
	}
}
