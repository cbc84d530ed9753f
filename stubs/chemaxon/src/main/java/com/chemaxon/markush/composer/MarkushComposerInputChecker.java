package com.chemaxon.markush.composer;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's check of Markush composition input, at compile level (nothing in
 * the program runs the composition): structures without atoms are ignored, the others kept.
 */
public class MarkushComposerInputChecker {

	private final List<Molecule> m_mols;

	private int m_ignored;

	/**
	 * @param mols the structures to compose
	 * @param opts the options
	 */
	public MarkushComposerInputChecker(final List<Molecule> mols, final MarkushComposerOptions opts) {
		m_mols = mols;
	}

	/**
	 * @param mols the structures to compose
	 * @param opts the options
	 * @param scaffold the given scaffold
	 * @param strict whether each structure must hold the scaffold
	 */
	public MarkushComposerInputChecker(final List<Molecule> mols, final MarkushComposerOptions opts,
			final Molecule scaffold, final boolean strict) {
		m_mols = mols;
	}

	/** @return the structures that can be composed */
	public List<Molecule> check() {
		final List<Molecule> ok = new ArrayList<>();
		for (final Molecule m : m_mols) {
			if (m.getAtomCount() > 0) {
				ok.add(m);
			}
		}
		m_ignored = m_mols.size() - ok.size();
		return ok;
	}

	/** @return how many structures the last check ignored */
	public int getIgnoredStructureCount() {
		return m_ignored;
	}
}
