package chemaxon.sss.search;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

/**
 * Stand-in for the library's Markush structure generator, for the R-group decomposition node,
 * which is built but not registered. Generating a Markush structure from targets is not part of
 * this stand-in and is refused with a {@link SearchException}.
 */
public class MarkushGenerator {

	private final MolSearchOptions m_opts = new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE);

	/** @return the search options (live) */
	public MolSearchOptions getSearchOptions() {
		return m_opts;
	}

	/** @param targets the molecules to cover (unused: generation is refused) */
	public void setTargets(final Molecule[] targets) {
	}

	/** @param query the scaffold (unused: generation is refused) */
	public void setQuery(final Molecule query) {
	}

	/**
	 * @return never: refused
	 * @throws SearchException always; generation is not part of this stand-in
	 */
	public RgMolecule generate() throws SearchException {
		throw new SearchException("Markush structure generation is not part of this stand-in", null);
	}

	/** @return the indexes of the targets left out of the last structure: none, as none was made */
	public int[] getSkippedTargetIndexes() {
		return new int[0];
	}
}
