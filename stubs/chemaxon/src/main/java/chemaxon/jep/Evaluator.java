package chemaxon.jep;

import chemaxon.formats.MolExporter;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fragment.MurckoFragmenter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IElement;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IRing;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.qsar.descriptors.molecular.ALOGPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.RotatableBondsCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Stand-in for the library's Chemical Terms evaluator. {@link #compile} parses an expression into
 * a {@link ChemJEP}; the functions are computed by CDK.
 *
 * <pre>
 *   or      := and (('||' | 'or') and)*
 *   and     := not (('&amp;&amp;' | 'and') not)*
 *   not     := ('!' | 'not') not | compare
 *   compare := sum (('&lt;' | '&lt;=' | '&gt;' | '&gt;=' | '==' | '!=') sum)?
 *   sum     := product (('+' | '-') product)*
 *   product := unary (('*' | '/' | '%') unary)*
 *   unary   := ('-' | '+') unary | power
 *   power   := atom ('^' unary)?
 *   atom    := number | 'text' | "text" | true | false | '(' or ')'
 *            | name | name '(' [or (',' or)*] ')'
 * </pre>
 *
 * Booleans count as 1 and 0 in arithmetic, so comparisons can be added up; integers stay integers
 * under + - * and %. A bare name is a call without arguments ({@code molString(bmf, "smiles")}).
 * <p>
 * <b>Functions.</b> All of them stand in the one table {@link #FUNCTIONS}. A call gets the context,
 * a molecule and its arguments: when the first argument is a molecule (as in
 * {@code mass(reactant(0))}) that is the molecule and the others are the arguments, else the
 * context's molecule is. A name that is not in the table is refused at compile time with a
 * {@link ParseException} naming it. To add a function, add one entry to the static block below:
 * {@code FUNCTIONS.put("name", (ctx, mol, args) -> value);}, the value an Integer, Double, Boolean,
 * String or Molecule (or an array of these).
 */
public class Evaluator {

	/** A function of the table. */
	public interface Function {

		/**
		 * @param ctx the evaluation context
		 * @param mol the molecule the function is computed for (may be null)
		 * @param args the other arguments: Integer, Double, Boolean, String or Molecule
		 * @return the value
		 * @throws Exception if it can't be computed for this molecule
		 */
		Object apply(MolContext ctx, Molecule mol, Object[] args) throws Exception;
	}

	/** A node of the compiled expression. */
	interface Node {
		Object eval(MolContext ctx) throws Exception;
	}

	/** The functions by name. */
	public static final Map<String, Function> FUNCTIONS = new HashMap<>();

	static {
		FUNCTIONS.put("reactant", (ctx, mol, a) -> ctx.getReactants()[(int) num(a[0])]);
		FUNCTIONS.put("product", (ctx, mol, a) -> ctx.getProducts()[(int) num(a[0])]);
		FUNCTIONS.put("mass", (ctx, mol, a) -> AtomContainerManipulator.getMass(ac(mol), AtomContainerManipulator.MolWeight));
		FUNCTIONS.put("formula", (ctx, mol, a) -> MolecularFormulaManipulator.getString(formula(mol)));
		FUNCTIONS.put("composition", (ctx, mol, a) -> {
			final IMolecularFormula f = formula(mol);
			final double total = MolecularFormulaManipulator.getMass(f, MolecularFormulaManipulator.MolWeight);
			final StringBuilder sb = new StringBuilder();
			for (final IElement e : MolecularFormulaManipulator.elements(f)) {
				final IMolecularFormula one = MolecularFormulaManipulator.getMolecularFormula(
						e.getSymbol() + MolecularFormulaManipulator.getElementCount(f, e), f.getBuilder());
				sb.append(sb.length() > 0 ? " " : "").append(e.getSymbol()).append(String.format(" %.2f%%",
						100 * MolecularFormulaManipulator.getMass(one, MolecularFormulaManipulator.MolWeight) / total));
			}
			return sb.toString();
		});
		FUNCTIONS.put("atomCount", (ctx, mol, a) -> {
			final boolean h = a.length == 0 || a[0].toString().equals("1") || a[0].toString().equals("H");
			return count(mol, at -> a.length == 0 || a[0].toString().equals(at.getSymbol())
					|| a[0].toString().equals(String.valueOf(at.getAtomicNumber()))) + (h ? implicitH(mol) : 0);
		});
		FUNCTIONS.put("bondCount", (ctx, mol, a) -> ac(mol).getBondCount() + implicitH(mol));
		FUNCTIONS.put("charge", (ctx, mol, a) -> AtomContainerManipulator.getTotalFormalCharge(ac(mol)));
		FUNCTIONS.put("aromaticAtomCount", (ctx, mol, a) -> count(new Molecule(typed(mol, false)), IAtom::isAromatic));
		FUNCTIONS.put("ringCount", (ctx, mol, a) -> Cycles.sssr(ac(mol)).numberOfCycles());
		FUNCTIONS.put("aromaticRingCount", (ctx, mol, a) -> aromaticRings(mol, false));
		FUNCTIONS.put("fusedAromaticRingCount", (ctx, mol, a) -> aromaticRings(mol, true));
		FUNCTIONS.put("donorCount", (ctx, mol, a) -> descriptor(new HBondDonorCountDescriptor(), mol, false, 0));
		FUNCTIONS.put("acceptorCount", (ctx, mol, a) -> descriptor(new HBondAcceptorCountDescriptor(), mol, false, 0));
		FUNCTIONS.put("rotatableBondCount", (ctx, mol, a) -> descriptor(new RotatableBondsCountDescriptor(), mol, false, 0));
		FUNCTIONS.put("logP", (ctx, mol, a) -> descriptor(new XLogPDescriptor(), mol, false, 0));
		FUNCTIONS.put("PSA", (ctx, mol, a) -> descriptor(new TPSADescriptor(), mol, false, 0));
		FUNCTIONS.put("topologicalPolarSurfaceArea", FUNCTIONS.get("PSA"));
		FUNCTIONS.put("refractivity", (ctx, mol, a) -> descriptor(new ALOGPDescriptor(), mol, true, 2));
		FUNCTIONS.put("chiralCenterCount", (ctx, mol, a) -> stereocenters(mol, false));
		FUNCTIONS.put("asymmetricAtomCount", (ctx, mol, a) -> stereocenters(mol, true));
		FUNCTIONS.put("molString", (ctx, mol, a) -> MolExporter.exportToFormat(mol, a[0].toString()));
		FUNCTIONS.put("molFormat", FUNCTIONS.get("molString"));
		FUNCTIONS.put("bmf", (ctx, mol, a) -> {
			final IAtomContainer s = MurckoFragmenter.scaffold(ac(mol).clone());
			if (s == null) {
				return new Molecule();
			}
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(s);
			CDKHydrogenAdder.getInstance(s.getBuilder()).addImplicitHydrogens(s);
			return new Molecule(s);
		});
		FUNCTIONS.put("match", (ctx, mol, a) -> SmartsPattern.create(a[a.length - 1].toString()).matches(ac(mol).clone()));
	}

	/**
	 * @param expr a Chemical Terms expression
	 * @param ctxClass the context class it will be evaluated with
	 * @return the compiled expression
	 * @throws ParseException if the expression can't be read or names an unknown function
	 */
	public ChemJEP compile(final String expr, final Class<? extends MolContext> ctxClass) throws ParseException {
		final Parser p = new Parser(expr);
		final Node n = p.or();
		p.ws();
		if (p.m_pos < expr.length()) {
			throw new ParseException("Unexpected \"" + expr.substring(p.m_pos) + "\" at position " + p.m_pos);
		}
		return new ChemJEP(n);
	}

	/** Recursive descent over the expression text. */
	private static final class Parser {

		private final String m_s;

		private int m_pos;

		private Parser(final String s) {
			m_s = s;
		}

		private void ws() {
			while (m_pos < m_s.length() && Character.isWhitespace(m_s.charAt(m_pos))) {
				m_pos++;
			}
		}

		/** Takes the token if it comes next (a word only when it is whole). */
		private boolean eat(final String tok) {
			ws();
			final int end = m_pos + tok.length();
			if (!m_s.startsWith(tok, m_pos) || Character.isLetter(tok.charAt(0)) && end < m_s.length()
					&& Character.isJavaIdentifierPart(m_s.charAt(end))) {
				return false;
			}
			m_pos = end;
			return true;
		}

		private Node or() throws ParseException {
			Node n = and();
			while (eat("||") || eat("or")) {
				final Node a = n, b = and();
				n = ctx -> logical(a, ctx) || logical(b, ctx);
			}
			return n;
		}

		private Node and() throws ParseException {
			Node n = not();
			while (eat("&&") || eat("and")) {
				final Node a = n, b = not();
				n = ctx -> logical(a, ctx) && logical(b, ctx);
			}
			return n;
		}

		private Node not() throws ParseException {
			if (eat("!") || eat("not")) {
				final Node a = not();
				return ctx -> !logical(a, ctx);
			}
			return compare();
		}

		private Node compare() throws ParseException {
			final Node a = sum();
			for (final String op : List.of("<=", ">=", "==", "!=", "<", ">")) {
				if (eat(op)) {
					final Node b = sum();
					return ctx -> {
						final Object x = a.eval(ctx), y = b.eval(ctx);
						final int c = x instanceof String && y instanceof String ? ((String) x).compareTo((String) y)
								: Double.compare(num(x), num(y));
						return switch (op) {
						case "<=" -> c <= 0;
						case ">=" -> c >= 0;
						case "==" -> c == 0;
						case "!=" -> c != 0;
						case "<" -> c < 0;
						default -> c > 0;
						};
					};
				}
			}
			return a;
		}

		private Node sum() throws ParseException {
			Node n = product();
			for (char op = next("+-"); op != 0; op = next("+-")) {
				n = arith(op, n, product());
			}
			return n;
		}

		private Node product() throws ParseException {
			Node n = unary();
			for (char op = next("*/%"); op != 0; op = next("*/%")) {
				n = arith(op, n, unary());
			}
			return n;
		}

		private Node unary() throws ParseException {
			if (eat("-")) {
				return arith('-', ctx -> 0, unary());
			}
			if (eat("+")) {
				return unary();
			}
			final Node a = atom();
			return eat("^") ? arith('^', a, unary()) : a;
		}

		/** @return the next character if it is one of ops (and then taken), else 0 */
		private char next(final String ops) {
			ws();
			if (m_pos < m_s.length() && ops.indexOf(m_s.charAt(m_pos)) >= 0) {
				return m_s.charAt(m_pos++);
			}
			return 0;
		}

		private Node atom() throws ParseException {
			ws();
			if (m_pos >= m_s.length()) {
				throw new ParseException("Unexpected end of expression: " + m_s);
			}
			final char c = m_s.charAt(m_pos);
			if (eat("(")) {
				final Node n = or();
				if (!eat(")")) {
					throw new ParseException("Missing ) at position " + m_pos + " in " + m_s);
				}
				return n;
			}
			if (c == '\'' || c == '"') {
				final int end = m_s.indexOf(c, m_pos + 1);
				if (end < 0) {
					throw new ParseException("Unclosed text at position " + m_pos + " in " + m_s);
				}
				final String text = m_s.substring(m_pos + 1, end);
				m_pos = end + 1;
				return ctx -> text;
			}
			final int start = m_pos;
			if (Character.isDigit(c) || c == '.') {
				while (m_pos < m_s.length() && (Character.isDigit(m_s.charAt(m_pos)) || m_s.charAt(m_pos) == '.'
						|| "eE".indexOf(m_s.charAt(m_pos)) >= 0
						|| "+-".indexOf(m_s.charAt(m_pos)) >= 0 && "eE".indexOf(m_s.charAt(m_pos - 1)) >= 0)) {
					m_pos++;
				}
				final String t = m_s.substring(start, m_pos);
				try {
					final Object v = t.matches("\\d+") ? (Object) Integer.valueOf(t) : (Object) Double.valueOf(t);
					return ctx -> v;
				} catch (final NumberFormatException e) {
					throw new ParseException("Invalid number: " + t);
				}
			}
			if (!Character.isJavaIdentifierStart(c)) {
				throw new ParseException("Unexpected \"" + c + "\" at position " + m_pos + " in " + m_s);
			}
			while (m_pos < m_s.length() && Character.isJavaIdentifierPart(m_s.charAt(m_pos))) {
				m_pos++;
			}
			final String name = m_s.substring(start, m_pos);
			if (name.equals("true") || name.equals("false")) {
				final Boolean b = Boolean.valueOf(name);
				return ctx -> b;
			}
			final Function f = FUNCTIONS.get(name);
			if (f == null) {
				throw new ParseException("Unknown function: " + name);
			}
			final List<Node> args = new java.util.ArrayList<>();
			if (eat("(") && !eat(")")) {
				do {
					args.add(or());
				} while (eat(","));
				if (!eat(")")) {
					throw new ParseException("Missing ) after the arguments of " + name);
				}
			}
			return ctx -> {
				final Object[] v = new Object[args.size()];
				for (int i = 0; i < v.length; i++) {
					v[i] = args.get(i).eval(ctx);
				}
				return v.length > 0 && v[0] instanceof Molecule ? f.apply(ctx, (Molecule) v[0], Arrays.copyOfRange(v, 1, v.length))
						: f.apply(ctx, ctx.getMolecule(), v);
			};
		}
	}

	private static boolean logical(final Node n, final MolContext ctx) throws Exception {
		return ChemJEP.getLogicalValue(n.eval(ctx)) == 1;
	}

	private static Node arith(final char op, final Node a, final Node b) {
		return ctx -> {
			final Object x = a.eval(ctx), y = b.eval(ctx);
			if (op == '+' && (x instanceof String || y instanceof String)) {
				return String.valueOf(x) + y;
			}
			if ((x instanceof Integer || x instanceof Boolean) && (y instanceof Integer || y instanceof Boolean)
					&& "+-*%".indexOf(op) >= 0) {
				final int i = (int) num(x), j = (int) num(y);
				return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : i % j;
			}
			final double u = num(x), v = num(y);
			return switch (op) {
			case '+' -> u + v;
			case '-' -> u - v;
			case '*' -> u * v;
			case '/' -> u / v;
			case '%' -> u % v;
			default -> Math.pow(u, v);
			};
		};
	}

	/** @return a value as a number: booleans as 1 and 0, text parsed */
	static double num(final Object o) throws ParseException {
		if (o instanceof Boolean) {
			return (Boolean) o ? 1 : 0;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(o));
		} catch (final NumberFormatException e) {
			throw new ParseException("Not a number: " + o);
		}
	}

	private static IAtomContainer ac(final Molecule mol) throws ParseException {
		if (mol == null) {
			throw new ParseException("No molecule to compute the function for");
		}
		return mol.cdk();
	}

	/** @return a copy with atom types and aromaticity perceived, with explicit hydrogens if asked */
	private static IAtomContainer typed(final Molecule mol, final boolean explicitH) throws Exception {
		final IAtomContainer ac = ac(mol).clone();
		if (explicitH) {
			AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
		}
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
		Aromaticity.cdkLegacy().apply(ac);
		return ac;
	}

	private static int count(final Molecule mol, final Predicate<IAtom> p) throws ParseException {
		int n = 0;
		for (final IAtom a : ac(mol).atoms()) {
			n += p.test(a) ? 1 : 0;
		}
		return n;
	}

	private static int implicitH(final Molecule mol) throws ParseException {
		int n = 0;
		for (final IAtom a : ac(mol).atoms()) {
			n += a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
		}
		return n;
	}

	private static IMolecularFormula formula(final Molecule mol) throws ParseException {
		return MolecularFormulaManipulator.getMolecularFormula(ac(mol));
	}

	/** @return the aromatic rings of the smallest set, only those fused to another one if asked */
	private static int aromaticRings(final Molecule mol, final boolean fused) throws Exception {
		final List<IRing> rings = new java.util.ArrayList<>();
		for (final IAtomContainer r : Cycles.sssr(typed(mol, false)).toRingSet().atomContainers()) {
			boolean arom = true;
			for (final IBond b : r.bonds()) {
				arom &= b.isAromatic();
			}
			if (arom) {
				rings.add((IRing) r);
			}
		}
		int n = 0;
		for (final IRing r : rings) {
			boolean shares = false;
			for (final IRing o : rings) {
				for (final IBond b : r.bonds()) {
					shares |= o != r && o.contains(b);
				}
			}
			n += !fused || shares ? 1 : 0;
		}
		return n;
	}

	/** @return value k of a CDK descriptor, an Integer or a Double */
	private static Object descriptor(final IMolecularDescriptor d, final Molecule mol, final boolean explicitH, final int k)
			throws Exception {
		final DescriptorValue dv = d.calculate(typed(mol, explicitH));
		if (dv.getException() != null) {
			throw new CDKException(dv.getException().getMessage());
		}
		final Object v = dv.getValue();
		return v instanceof IntegerResult ? (Object) ((IntegerResult) v).intValue()
				: v instanceof DoubleResult ? (Object) ((DoubleResult) v).doubleValue() : (Object) ((DoubleArrayResult) v).get(k);
	}

	/** @return the tetrahedral stereocentres, only the true (not para) ones if asked */
	private static int stereocenters(final Molecule mol, final boolean trueOnly) throws ParseException {
		final Stereocenters s = Stereocenters.of(ac(mol));
		int n = 0;
		for (int i = 0; i < ac(mol).getAtomCount(); i++) {
			n += s.isStereocenter(i) && s.elementType(i) == Stereocenters.Type.Tetracoordinate
					&& (!trueOnly || s.stereocenterType(i) == Stereocenters.Stereocenter.True) ? 1 : 0;
		}
		return n;
	}
}
