package chemaxon.marvin.alignment;

import chemaxon.struc.Molecule;

/** Stand-in for the library's 3D similarity: the target is scored where it is, without moving it. */
public class PairwiseSimilarity3D extends PairwiseComparison {

	@Override
	void place(final Molecule query, final Molecule target) {
	}
}
