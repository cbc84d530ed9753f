package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.formula.IsotopeContainer;
import org.openscience.cdk.formula.IsotopePatternGenerator;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Stand-in for the library's elemental analysis plug-in: formulas, masses and compositions through
 * CDK's molecular formula code, the mass spectrum through CDK's isotope pattern generator.
 * <p>
 * Formulas are in Hill order (C, H, then the rest alphabetically; all alphabetically without
 * carbon) with the charge at the end ("C2H5O-"). Isotope formulas write a labelled isotope as
 * "[13C]" ("D" and "T" for deuterium and tritium with "symbolD"). Dot-disconnected formulas join
 * the fragments' formulas with "."; the grouped form counts equal fragments ("2H2O"). The mass is
 * the average molecular weight with two decimals, the exact mass the monoisotopic one with five.
 * Compositions give each element's (isotope's) share of the mass in percent. The mass spectrum
 * lists each peak as "m/z (relative intensity %)". With "formulafrompseudo" a pseudo atom whose
 * label reads as a formula ("CH3", "COOH") adds that formula; other pseudo atoms add nothing.
 * <p>
 * Parameters: "symbolD" and "formulafrompseudo" ("true" or "false", false by default).
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {

	private IMolecularFormula m_formula;

	private final List<IMolecularFormula> m_fragments = new ArrayList<>();

	/** Takes pseudo atoms too (their labels may be formulas). */
	@Override
	public void checkMolecule(final Molecule mol) throws PluginException {
		if (mol == null || mol.getAtomCount() == 0) {
			throw new PluginException("Empty molecule.");
		}
		if (mol.cdk() instanceof QueryAtomContainer) {
			throw new PluginException("Query structures are not supported.");
		}
	}

	@Override
	protected void calculate() throws Exception {
		m_fragments.clear();
		m_formula = SilentChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class);
		int charge = 0;
		for (final IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(m_input.clone().cdk()).atomContainers()) {
			final IMolecularFormula f = SilentChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class);
			final List<IAtom> pseudo = new ArrayList<>();
			for (final IAtom a : frag.atoms()) {
				if (a instanceof IPseudoAtom) {
					pseudo.add(a);
					final IMolecularFormula p = MolecularFormulaManipulator.getMolecularFormula(
							((IPseudoAtom) a).getLabel(), SilentChemObjectBuilder.getInstance());
					boolean formula = p != null && p.getIsotopeCount() > 0;
					for (final IIsotope i : formula ? p.isotopes() : new ArrayList<IIsotope>()) {
						formula &= Elements.ofString(i.getSymbol()).number() > 0;
					}
					if (formula && isTrue("formulafrompseudo")) {
						f.add(p);
					}
				}
			}
			for (final IAtom a : pseudo) {
				frag.removeAtom(a);
			}
			f.add(MolecularFormulaManipulator.getMolecularFormula(frag));
			f.setCharge(f.getCharge() == null ? 0 : f.getCharge());
			charge += f.getCharge();
			m_fragments.add(f);
			m_formula.add(f);
		}
		m_formula.setCharge(charge);
	}

	private boolean isTrue(final String param) {
		return "true".equals(m_params.getProperty(param));
	}

	/** @return the average molecular weight, two decimals */
	public double getMass() {
		return Math.round(MolecularFormulaManipulator.getMass(m_formula, MolecularFormulaManipulator.MolWeight) * 100)
				/ 100.0;
	}

	/** @return the monoisotopic mass, five decimals */
	public double getExactMass() {
		return Math.round(MolecularFormulaManipulator.getMass(m_formula, MolecularFormulaManipulator.MonoIsotopic)
				* 1e5) / 1e5;
	}

	/** @return the formula, e.g. "C2H6O" */
	public String getFormula() {
		return format(m_formula, false);
	}

	/** @return the formula with labelled isotopes, e.g. "C[13C]H6O" */
	public String getIsotopeFormula() {
		return format(m_formula, true);
	}

	/** @return the fragments' formulas joined by "." */
	public String getDotDisconnectedFormula() {
		return dotted(false, false);
	}

	/** @return the fragments' formulas joined by ".", equal ones counted, e.g. "C2H6O.2H2O" */
	public String getGroupedDotDisconnectedFormula() {
		return dotted(false, true);
	}

	/** @return the fragments' isotope formulas joined by "." */
	public String getDotDisconnectedIsotopeFormula() {
		return dotted(true, false);
	}

	/** @return the atom count, implicit hydrogens included */
	public int getAtomCount() {
		return MolecularFormulaManipulator.getAtomCount(m_formula);
	}

	/** @return each element's share of the mass, e.g. "C 52.14%, H 13.13%, O 34.73%" */
	public String getComposition() {
		return composition(false);
	}

	/** @return each element's or labelled isotope's share of the mass */
	public String getIsotopeComposition() {
		return composition(true);
	}

	/** @return the peaks of the mass spectrum, "m/z (relative intensity %)", joined by ", " */
	public String getMassSpectrum() {
		// labelled isotopes add their fixed mass to the pattern of the other atoms
		final IMolecularFormula natural = SilentChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class),
				labelled = SilentChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class);
		for (final IIsotope i : m_formula.isotopes()) {
			(i.getMassNumber() == null ? natural : labelled).addIsotope(i, m_formula.getIsotopeCount(i));
		}
		final double shift = MolecularFormulaManipulator.getMass(labelled, MolecularFormulaManipulator.MonoIsotopic);
		final List<IsotopeContainer> peaks = natural.getIsotopeCount() == 0 ? List.of(new IsotopeContainer(0, 1))
				: new IsotopePatternGenerator(0.01).getIsotopes(natural).getIsotopes();
		double max = 0;
		for (final IsotopeContainer p : peaks) {
			max = Math.max(max, p.getIntensity());
		}
		final StringJoiner s = new StringJoiner(", ");
		for (final IsotopeContainer p : peaks) {
			s.add(String.format(Locale.ROOT, "%.4f (%.2f%%)", p.getMass() + shift, 100 * p.getIntensity() / max));
		}
		return s.toString();
	}

	private String dotted(final boolean isotopes, final boolean grouped) {
		final Map<String, Integer> counts = new LinkedHashMap<>();
		final StringJoiner s = new StringJoiner(".");
		for (final IMolecularFormula f : m_fragments) {
			counts.merge(format(f, isotopes), 1, Integer::sum);
			s.add(format(f, isotopes));
		}
		if (!grouped) {
			return s.toString();
		}
		final StringJoiner g = new StringJoiner(".");
		counts.forEach((f, n) -> g.add(n > 1 ? n + f : f));
		return g.toString();
	}

	private String composition(final boolean isotopes) {
		final double total = MolecularFormulaManipulator.getMass(m_formula, MolecularFormulaManipulator.MolWeight);
		final StringJoiner s = new StringJoiner(", ");
		symbols(m_formula, isotopes).forEach((symbol, part) -> s.add(String.format(Locale.ROOT, "%s %.2f%%", symbol,
				100 * MolecularFormulaManipulator.getMass(part, MolecularFormulaManipulator.MolWeight) / total)));
		return s.toString();
	}

	private String format(final IMolecularFormula f, final boolean isotopes) {
		final StringBuilder sb = new StringBuilder();
		symbols(f, isotopes).forEach((symbol, part) -> {
			final int n = MolecularFormulaManipulator.getAtomCount(part);
			sb.append(symbol).append(n > 1 ? String.valueOf(n) : "");
		});
		final int charge = f.getCharge() == null ? 0 : f.getCharge();
		return sb.append(charge == 0 ? "" : (Math.abs(charge) > 1 ? String.valueOf(Math.abs(charge)) : "")
				+ (charge > 0 ? "+" : "-")).toString();
	}

	/**
	 * @return the formula split by written symbol ("C", "[13C]", "D" ...), in Hill order
	 */
	private Map<String, IMolecularFormula> symbols(final IMolecularFormula f, final boolean isotopes) {
		final boolean carbon = MolecularFormulaManipulator.getElementCount(f, "C") > 0;
		final Map<String, IMolecularFormula> parts = new TreeMap<>();
		final Map<String, String> written = new LinkedHashMap<>();
		for (final IIsotope i : f.isotopes()) {
			final Integer mass = isotopes ? i.getMassNumber() : null;
			final String symbol = mass == null ? i.getSymbol()
					: isTrue("symbolD") && i.getSymbol().equals("H") && (mass == 2 || mass == 3) ? (mass == 2 ? "D" : "T")
							: "[" + mass + i.getSymbol() + "]";
			// Hill order: carbon, then hydrogen, then alphabetically; each element before its isotopes
			final String key = (carbon && i.getSymbol().equals("C") ? "0" : carbon && i.getSymbol().equals("H") ? "1" : "2")
					+ i.getSymbol() + " " + (mass == null ? 0 : mass + 1000);
			parts.computeIfAbsent(key, k -> SilentChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class))
					.addIsotope(i, f.getIsotopeCount(i));
			written.put(key, symbol);
		}
		final Map<String, IMolecularFormula> result = new LinkedHashMap<>();
		parts.forEach((key, part) -> result.put(written.get(key), part));
		return result;
	}
}
