package com.chemaxon.search.mcs;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.graph.ConnectivityChecker;

/**
 * Stand-in for the library's MCS result: the common substructure as a molecule (the matched
 * target atoms in target order, with the matched bonds), the atom mappings both ways and the
 * counts. The similarity is the Tanimoto ratio of atoms plus bonds, common / (query + target -
 * common), counted over heavy atoms.
 */
public class McsSearchResult {

	private final Molecule m_mcs;

	private final int[] m_map, m_rmap;

	private final int m_size, m_qSize, m_tSize;

	McsSearchResult(final Molecule mcs, final int[] map, final int[] rmap, final int qSize, final int tSize) {
		m_mcs = mcs;
		m_map = map;
		m_rmap = rmap;
		m_size = mcs.getAtomCount() + mcs.cdk().getBondCount();
		m_qSize = qSize;
		m_tSize = tSize;
	}

	/** @return the common substructure (a new molecule, target atom order) */
	public Molecule getAsMolecule() {
		return m_mcs;
	}

	/** @return for each query atom, the index of its target atom or -1 */
	public int[] getAtomMapping() {
		return m_map;
	}

	/** @return for each target atom, the index of its query atom or -1 */
	public int[] getAtomReverseMapping() {
		return m_rmap;
	}

	/** @return the indexes of the matched target atoms, ascending */
	public List<Integer> getMatchedTargetAtoms() {
		final List<Integer> l = new ArrayList<>();
		for (int i = 0; i < m_rmap.length; i++) {
			if (m_rmap[i] >= 0) {
				l.add(i);
			}
		}
		return l;
	}

	/** @return the number of atoms of the common substructure */
	public int getAtomCount() {
		return m_mcs.getAtomCount();
	}

	/** @return the number of bonds of the common substructure */
	public int getBondCount() {
		return m_mcs.cdk().getBondCount();
	}

	/** @return the number of disconnected parts of the common substructure */
	public int getFragmentCount() {
		return ConnectivityChecker.partitionIntoMolecules(m_mcs.cdk()).getAtomContainerCount();
	}

	/** @return common / (query + target - common), atoms and bonds counted */
	public float getSimilarity() {
		return (float) m_size / (m_qSize + m_tSize - m_size);
	}
}
