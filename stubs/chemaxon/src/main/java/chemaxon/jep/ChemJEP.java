package chemaxon.jep;

import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;

/**
 * Stand-in for the library's compiled Chemical Terms expression: the tree that {@link Evaluator}
 * built, evaluated against a context.
 */
public class ChemJEP {

	private final Evaluator.Node m_root;

	ChemJEP(final Evaluator.Node root) {
		m_root = root;
	}

	/**
	 * @param ctx the context: the molecule, and the reaction for reaction rules
	 * @return the value: Integer, Double, Boolean, String, Molecule
	 * @throws ParseException if a function fails for this molecule
	 */
	public Object evaluate(final MolContext ctx) throws ParseException {
		try {
			return m_root.eval(ctx);
		} catch (final ParseException e) {
			throw e;
		} catch (final Exception e) {
			throw new ParseException(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * @param o an evaluation result
	 * @return 1 for true or a non-zero number, 0 for false or zero, -1 for anything else
	 */
	public static int getLogicalValue(final Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o ? 1 : 0;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0 ? 1 : 0;
		}
		return -1;
	}
}
