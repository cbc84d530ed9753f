package chemaxon.marvin.alignment;

import chemaxon.struc.Molecule;

/**
 * Stand-in for the library's pairwise flexible alignment: each target is laid onto the query by
 * {@link Alignment} (rigidly) before it is scored. The minimum common size is plain state: the MCS alignment
 * takes any common substructure of three atoms or more.
 */
public class PairwiseAlignment extends PairwiseComparison {

	private final AlignmentProperties m_props;

	private AlignmentAccuracyMode m_mode = AlignmentAccuracyMode.NORMAL;

	private int m_minimumCommonSize;

	/** @param props the alignment type */
	public PairwiseAlignment(final AlignmentProperties props) {
		m_props = props;
	}

	/** @param size the smallest common substructure to align by (plain state) */
	public void setMinimumCommonSize(final int size) {
		m_minimumCommonSize = size;
	}

	/** @param mode the accuracy */
	public void setMode(final AlignmentAccuracyMode mode) {
		m_mode = mode;
	}

	@Override
	void place(final Molecule query, final Molecule target) throws AlignmentException {
		final Alignment a = new Alignment(m_props);
		a.setMode(m_mode);
		a.addMolecule(query, false, false);
		a.addMolecule(target, false, true);
		try {
			a.align();
		} catch (final IllegalStateException e) {
			throw new AlignmentException(e.getMessage());
		}
	}
}
