package chemaxon.struc;

import java.io.Serializable;

/**
 * Stand-in for the library's typed molecule property: a value kept with its type. Its text form
 * ({@link #toString()}) is what structure files (SD fields, MRV properties) hold.
 */
public abstract class MProp implements Serializable {

	private static final long serialVersionUID = 1L;

	/** @return the value (Integer, Double, int[], double[] or String) */
	public abstract Object getPropValue();

	/** @return the value as written to files; arrays as their elements separated by spaces */
	@Override
	public String toString() {
		final Object v = getPropValue();
		return v instanceof int[] ? java.util.Arrays.toString((int[]) v).replaceAll("[\\[\\],]", "")
				: v instanceof double[] ? java.util.Arrays.toString((double[]) v).replaceAll("[\\[\\],]", "")
						: String.valueOf(v);
	}
}
