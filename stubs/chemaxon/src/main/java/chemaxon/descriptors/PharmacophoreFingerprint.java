package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import org.openscience.cdk.graph.AllPairsShortestPaths;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's 2D pharmacophore fingerprint; no served package computes one, so this is a
 * plain one of its own. Each heavy atom gets the features its properties show: hydrogen-bond donor (N or O
 * with hydrogens), acceptor (O, or N without hydrogens and positive charge), cation (positive charge), anion
 * (negative charge), aromatic, hydrophobic (C without N or O neighbours, Cl, Br, I). The float vector counts
 * the pairs of feature atoms per pair of features and topological distance within the configured range.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

	private static final int FEATURES = 6;

	private final PFParameters m_params;

	/** @param params the range of distances */
	public PharmacophoreFingerprint(final PFParameters params) {
		super(0);
		m_params = params;
	}

	@Override
	public void generate(final Molecule mol) throws MDGeneratorException {
		final IAtomContainer ac = prepare(mol);
		final int bins = m_params.m_maxDistance - m_params.m_minDistance + 1;
		m_values = new float[FEATURES * FEATURES * bins];
		final boolean[][] f = new boolean[ac.getAtomCount()][];
		for (int i = 0; i < f.length; i++) {
			f[i] = features(ac.getAtom(i));
		}
		final AllPairsShortestPaths paths = new AllPairsShortestPaths(ac);
		for (int i = 0; i < f.length; i++) {
			for (int j = i + 1; j < f.length; j++) {
				final int d = paths.from(i).distanceTo(j);
				if (d < m_params.m_minDistance || d > m_params.m_maxDistance) {
					continue;
				}
				for (int a = 0; a < FEATURES; a++) {
					for (int b = 0; b < FEATURES; b++) {
						if (f[i][a] && f[j][b]) {
							m_values[(Math.min(a, b) * FEATURES + Math.max(a, b)) * bins + d - m_params.m_minDistance]++;
						}
					}
				}
			}
		}
	}

	private static boolean[] features(final IAtom a) {
		final int z = a.getAtomicNumber(), h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
		final int q = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
		boolean polarNeighbour = false;
		for (final IAtom n : a.getContainer().getConnectedAtomsList(a)) {
			polarNeighbour |= n.getAtomicNumber() == 7 || n.getAtomicNumber() == 8;
		}
		return new boolean[] {(z == 7 || z == 8) && h > 0, z == 8 || z == 7 && h == 0 && q <= 0, q > 0, q < 0,
				a.isAromatic(), z == 6 && !polarNeighbour || z == 17 || z == 35 || z == 53};
	}
}
