package chemaxon.fragmenter;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's CCQ bond fragmenter. CCQ bonds are the single bonds between a carbon
 * and a carbon or heteroatom; the bonds of aromatic rings (Daylight model) and the single bonds in
 * aliphatic rings count only when asked for. Cutting all of them leaves the basic pieces of the molecule (on a copy without hydrogens).
 * The fragments are all connected combinations of pieces that hold at most the maximum number of
 * CCQ bonds (no limit unless set), each with hydrogens where bonds were cut, as unique SMILES in
 * Kekulé form, each fragment once.
 */
public class MoleculeFragmenter {

	private int m_maxBonds = Integer.MAX_VALUE;

	private boolean m_aromatic, m_aliphaticRing, m_explicitH;

	private Molecule m_mol;

	/** @param n the most CCQ bonds a fragment holds */
	public void setMaxBondCount(final int n) {
		m_maxBonds = n;
	}

	/** @param b whether CCQ bonds in aromatic rings are cut too */
	public void setCleaveAromaticBonds(final boolean b) {
		m_aromatic = b;
	}

	/** @param b whether CCQ bonds in aliphatic rings are cut too */
	public void setCleaveAliphaticRingBonds(final boolean b) {
		m_aliphaticRing = b;
	}

	/** @param b whether the fragments have explicit hydrogens */
	public void setExplicitizedOutput(final boolean b) {
		m_explicitH = b;
	}

	/** @param mol the molecule to fragment */
	public void setMolecule(final Molecule mol) {
		m_mol = mol;
	}

	/**
	 * @return the fragments as SMILES
	 * @throws Exception if CDK can't handle the molecule
	 */
	public String[] calculateFragmentsArray() throws Exception {
		final IAtomContainer ac = AtomContainerManipulator.suppressHydrogens(m_mol.cdk().clone());
		new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
		Cycles.markRingAtomsAndBonds(ac);
		final BitSet ccq = new BitSet();
		for (final IBond b : ac.bonds()) {
			final int z1 = b.getBegin().getAtomicNumber(), z2 = b.getEnd().getAtomicNumber();
			if ((z1 == 6 || z2 == 6) && z1 > 1 && z2 > 1 && (b.isAromatic() ? m_aromatic
					: b.getOrder() == IBond.Order.SINGLE && (!b.isInRing() || m_aliphaticRing))) {
				ccq.set(b.getIndex());
			}
		}
		final List<BitSet> pieces = ExhaustiveFragmenter.parts(ac, ccq);
		final int[] piece = new int[ac.getAtomCount()];
		for (int p = 0; p < pieces.size(); p++) {
			for (int i = pieces.get(p).nextSetBit(0); i >= 0; i = pieces.get(p).nextSetBit(i + 1)) {
				piece[i] = p;
			}
		}
		final Set<BitSet> seen = new HashSet<>();
		final List<BitSet> todo = new ArrayList<>();
		for (int p = 0; p < pieces.size(); p++) {
			final BitSet s = new BitSet();
			s.set(p);
			seen.add(s);
			todo.add(s);
		}
		final Set<String> smiles = new LinkedHashSet<>();
		final SmilesGenerator sg = new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.Stereo);
		while (!todo.isEmpty()) {
			final BitSet set = todo.remove(0);
			final BitSet atoms = new BitSet();
			set.stream().forEach(p -> atoms.or(pieces.get(p)));
			final IAtomContainer frag = ExhaustiveFragmenter.extract(ac, atoms, 0);
			if (m_explicitH) {
				AtomContainerManipulator.convertImplicitToExplicitHydrogens(frag);
			}
			smiles.add(sg.create(frag));
			for (final IBond b : ac.bonds()) {
				final int p = piece[b.getBegin().getIndex()], q = piece[b.getEnd().getIndex()];
				if (ccq.get(b.getIndex()) && set.get(p) != set.get(q)) {
					final BitSet next = (BitSet) set.clone();
					next.set(p);
					next.set(q);
					if (inner(ac, ccq, piece, next) <= m_maxBonds && seen.add(next)) {
						todo.add(next);
					}
				}
			}
		}
		return smiles.toArray(new String[0]);
	}

	/** The number of CCQ bonds inside a set of pieces. */
	private static int inner(final IAtomContainer ac, final BitSet ccq, final int[] piece, final BitSet set) {
		int n = 0;
		for (int b = ccq.nextSetBit(0); b >= 0; b = ccq.nextSetBit(b + 1)) {
			final IBond bond = ac.getBond(b);
			n += set.get(piece[bond.getBegin().getIndex()]) && set.get(piece[bond.getEnd().getIndex()]) ? 1 : 0;
		}
		return n;
	}
}
