package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's extended-connectivity fingerprint (ECFP, or FCFP with functional atom classes):
 * CDK's {@link CircularFingerprinter} gives the features, each an integer identifier and the atoms it covers;
 * each distinct identifier i sets bit i modulo the length. Diameters above 6 are taken as 6, CDK's largest.
 */
public class ECFP extends MolecularDescriptor {

	private static final int[] ECFP_CLASSES = {CircularFingerprinter.CLASS_ECFP0, CircularFingerprinter.CLASS_ECFP2,
			CircularFingerprinter.CLASS_ECFP4, CircularFingerprinter.CLASS_ECFP6};

	private static final int[] FCFP_CLASSES = {CircularFingerprinter.CLASS_FCFP0, CircularFingerprinter.CLASS_FCFP2,
			CircularFingerprinter.CLASS_FCFP4, CircularFingerprinter.CLASS_FCFP6};

	private final ECFPParameters m_params;

	private int[] m_identifiers = new int[0];

	private int[][] m_atoms = new int[0][];

	private IAtomContainer m_ac;

	/** @param params the length, diameter and atom typing */
	public ECFP(final ECFPParameters params) {
		super(params.m_length);
		m_params = params;
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		final CircularFingerprinter fp = new CircularFingerprinter((m_params.m_functional ? FCFP_CLASSES
				: ECFP_CLASSES)[Math.min(Math.max(m_params.m_diameter, 0), 6) / 2], m_length);
		m_ac = prepare(mol);
		try {
			fp.calculate(m_ac);
		} catch (final CDKException e) {
			throw new MDGeneratorException(e.getMessage());
		}
		final Map<Integer, int[]> features = new LinkedHashMap<Integer, int[]>();
		for (int i = 0; i < fp.getFPCount(); i++) {
			features.putIfAbsent(fp.getFP(i).hashCode, fp.getFP(i).atoms);
		}
		m_bits.clear();
		m_identifiers = new int[features.size()];
		m_atoms = features.values().toArray(new int[features.size()][]);
		int i = 0;
		for (final int id : features.keySet()) {
			m_identifiers[i++] = id;
			m_bits.set(Math.floorMod(id, m_length));
		}
	}

	/** @return Stand-in plumbing: the distinct feature identifiers, atoms first, then by growing neighbourhood */
	public int[] getIdentifiers() {
		return m_identifiers.clone();
	}

	/**
	 * Stand-in plumbing: the substructure of a feature.
	 *
	 * @param i index of the feature in {@link #getIdentifiers()}
	 * @return the atoms it covers with the bonds between them
	 */
	public Molecule getSubstructure(final int i) {
		try {
			return new Molecule(AtomContainerManipulator.extractSubstructure(m_ac, m_atoms[i]));
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
