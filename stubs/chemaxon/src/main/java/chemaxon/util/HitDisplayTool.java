package chemaxon.util;

import chemaxon.enumeration.supergraph.SupergraphException;
import chemaxon.sss.search.MolSearch;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.SearchException;
import chemaxon.sss.search.StandardizedMolSearch;
import chemaxon.struc.Molecule;

import java.util.ArrayList;

/**
 * Stand-in for the library's hit display: searches the query in a target and gives a copy of the
 * target with the first hit coloured and, with an alignment mode, laid out in 2D like the query
 * ({@link MolAligner}). Markush reduction is not done: the stand-in's search has no Markush
 * structures.
 */
public class HitDisplayTool {

	private final HitColoringAndAlignmentOptions m_opts;

	private final Molecule m_query;

	private final MolSearch m_search;

	private ArrayList<int[]> m_hits;

	/**
	 * @param opts display options
	 * @param searchOpts search options
	 * @param query the query
	 * @param search the search to use, or null for a new one
	 */
	public HitDisplayTool(final HitColoringAndAlignmentOptions opts, final MolSearchOptions searchOpts,
			final Molecule query, final MolSearch search) {
		m_opts = opts;
		m_query = query;
		m_search = search == null ? new StandardizedMolSearch() : search;
		m_search.setSearchOptions(searchOpts);
	}

	/**
	 * @param target the target
	 * @return a copy of the target showing the first hit (unchanged if there is none)
	 * @throws SearchException if the search fails
	 * @throws SupergraphException never here; declared for callers
	 */
	public Molecule getHit(final Molecule target) throws SearchException, SupergraphException {
		m_search.setQuery(m_query);
		m_search.setTarget(target);
		final int[] first = m_search.findFirst();
		m_hits = new ArrayList<>();
		final Molecule mol = target.cloneMoleculeWithDocument();
		if (first != null) {
			m_hits.add(first);
			if (m_opts.m_alignment != 0 && first.length == m_query.getAtomCount()) {
				final MolAligner aligner = new MolAligner();
				aligner.setPatternMolecule(m_query.cloneMoleculeWithDocument());
				aligner.setTargetMolecule(mol);
				aligner.align(first);
			}
			if (m_opts.m_coloring) {
				HitDisplayUtil.color(mol.cdk(), first, m_opts);
			}
		}
		return mol;
	}

	/** @return the hits of the last {@link #getHit(Molecule)}: target atom indexes of each */
	public ArrayList<int[]> getHitIndexes() {
		return m_hits;
	}
}
