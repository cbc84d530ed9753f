package com.chemaxon.markush.composer;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.util.List;

/**
 * Stand-in for the library's Markush composer, at compile level: no served package composes
 * Markush structures and nothing in the program runs it (its node has no factory), so
 * {@link #run()} refuses with a message.
 */
public class MarkushComposer {

	/** @param opts the options */
	public void setOptions(final MarkushComposerOptions opts) {
	}

	/** @param mols the structures to compose */
	public void setMolecules(final List<Molecule> mols) {
	}

	/** @param scaffold the scaffold to use */
	public void setScaffold(final Molecule scaffold) {
	}

	/** @param strict whether each structure must hold the scaffold */
	public void setStrictScaffoldChecking(final boolean strict) {
	}

	/** @throws MarkushComposerException always: composition is not available here */
	public void run() throws MarkushComposerException {
		throw new MarkushComposerException("Markush composition is not available in this stand-in");
	}

	/** @return the best result (none here) */
	public RgMolecule getPreferredResult() {
		return null;
	}

	/** @return all results (none here) */
	public List<RgMolecule> getResults() {
		return List.of();
	}
}
