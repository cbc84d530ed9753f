package chemaxon.marvin.alignment;

/**
 * Stand-in for the library's alignment types: a shape alignment with extended atom types, alone
 * or constrained by the maximum common substructure. See {@link Alignment} for what the stand-in
 * does with each.
 */
public enum AlignmentProperties {
	/** Shape and atom types. */
	GAUSS_FAST_EXTENDED_ATOMTYPE,
	/** Shape and atom types, over the maximum common substructure. */
	GAUSS_FAST_EXTENDED_ATOMTYPE_MCS,
	/** Shape and pharmacophore features; the stand-in aligns it as the shape with atom types. */
	GAUSS_FAST_PHARMACOPHORE
}
