package chemaxon.jchem.db;

/**
 * Stand-in for the library's structure table constants: the default fingerprint of each table
 * type (molecules, reactions, any structures, Markush libraries, query structures), indexed by
 * the type number.
 */
public final class TableTypeConstants {

	/** Default fingerprint length in 32-bit ints. */
	public static final int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 32, 16, 64, 16};

	/** Default number of bits set per pattern. */
	public static final int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 2, 2, 2, 2};

	/** Default longest pattern, in bonds. */
	public static final int[] FP_DEFAULT_PATTERN_LENGTH = {5, 5, 5, 5, 5};

	private TableTypeConstants() {
	}
}
