package chemaxon.metabolism;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.reaction.ReactionException;
import chemaxon.reaction.Reactor;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;
import chemaxon.util.progress.ProgressEventObject;
import chemaxon.util.progress.ProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's metabolite predictor; no served package predicts metabolism, so this
 * is a plain stand-in computed from the input. The default library is six mapped
 * biotransformations (aromatic and benzylic hydroxylation, N- and O-dealkylation, ester
 * hydrolysis: phase 1; glucuronidation: phase 2), each with a likelihood; a user library is a list
 * of one-reactant reactions whose properties NAME, PHASE and LIKELIHOOD (percent, 50 if absent)
 * are read. Every biotransformation is applied by the reaction stand-in ({@link Reactor}), one
 * generation after the other; only the first product of a reaction is the metabolite, and a
 * structure formed from one parent by several reactions or sites is one metabolite.
 * <p>
 * The values are a simple share model: a parent's production (the substrate's is 1) is split
 * among its metabolites in proportion to the likelihoods of the reactions forming them, with a
 * share of 1 that stays as the parent: production = parent production * likelihood / (1 + sum of
 * the likelihoods), accumulation = what stays. Formation counts the reactions forming a
 * metabolite from its parent, degradation the metabolites formed from it. A metabolite below the
 * unlikely limit, or for which the exclude condition holds, is dropped; only the ones at the
 * likely limit or above ("likely", the others "unlikely") are metabolised further, unless the
 * termination condition holds for them. In fast mode only reactions with a likelihood at the fast
 * mode limit or above are applied. The conditions are Chemical Terms ({@link Evaluator}). The
 * synthesis code is the parent's code and the metabolite's number among its parent's, e.g.
 * "1.2.1"; the route names the biotransformations from the substrate.
 */
public class Metabolizer {

	/** The default library: name, phase, likelihood, reaction SMARTS, example reaction. */
	private static final String[][] LIBRARY = {
		{"Aromatic hydroxylation", "1", "0.3", "[c;H1:1]>>[c:1]O", "c1ccccc1>>Oc1ccccc1"},
		{"Benzylic hydroxylation", "1", "0.5", "[CH3:1][c:2]>>[c:2][C:1]O", "Cc1ccccc1>>OCc1ccccc1"},
		{"N-dealkylation", "1", "0.6", "[N;X3;!$(N-C=O):1][CX4:2]>>[N:1]", "CN(C)c1ccccc1>>CNc1ccccc1"},
		{"O-dealkylation", "1", "0.6", "[c:1][O:2][CX4:3]>>[c:1][O:2]", "COc1ccccc1>>Oc1ccccc1"},
		{"Ester hydrolysis", "1", "0.8", "[C:1](=[O:2])[O:3][CX4:4]>>[C:1](=[O:2])[O:3]",
			"COC(=O)c1ccccc1>>OC(=O)c1ccccc1"},
		{"Glucuronidation", "2", "0.4", "[O;H1:1][#6:2]>>[#6:2][O:1]C1OC(C(=O)O)C(O)C(O)C1O",
			"Oc1ccccc1>>OC(=O)C1OC(Oc2ccccc2)C(O)C(O)C1O"}};

	/** The listeners told of each generation. */
	public final Progress progressEvent = new Progress();

	private List<RxnMolecule> m_reactions;

	private ChemJEP m_exclude, m_termination;

	private double m_likely = .1, m_unlikely = .001, m_fast = .1;

	private boolean m_exhaustive;

	private int m_generations = 3, m_population;

	private Molecule m_substrate;

	private String m_id;

	private volatile boolean m_cancel;

	/** The listeners of a metabolizer. */
	public static final class Progress {

		private final List<ProgressListener> m_listeners = new CopyOnWriteArrayList<>();

		/** @param l a listener */
		public void addListener(final ProgressListener l) {
			m_listeners.add(l);
		}

		void fire(final String message) {
			m_listeners.forEach(l -> l.handleEvent(new ProgressEventObject(message)));
		}
	}

	/** One biotransformation, its reaction compiled. */
	private static final class Transformation {
		String m_name;
		int m_phase;
		double m_likelihood;
		final Reactor m_reactor = new Reactor();
	}

	/** @param reactions the biotransformations to use instead of the default library */
	public void setReactions(final List<RxnMolecule> reactions) {
		m_reactions = reactions;
	}

	/**
	 * @param cond Chemical Terms that drop a metabolite when true; null or blank for none
	 * @throws MetabolizerException if the expression can't be read
	 */
	public void setExcludeCondition(final String cond) throws MetabolizerException {
		m_exclude = compile(cond, "exclude");
	}

	/**
	 * @param cond Chemical Terms that stop a route at a metabolite when true; null or blank for none
	 * @throws MetabolizerException if the expression can't be read
	 */
	public void setTerminationCondition(final String cond) throws MetabolizerException {
		m_termination = compile(cond, "termination");
	}

	private static ChemJEP compile(final String cond, final String what) throws MetabolizerException {
		try {
			return cond == null || cond.isBlank() ? null : new Evaluator().compile(cond, MolContext.class);
		} catch (final ParseException e) {
			throw new MetabolizerException("Invalid " + what + " condition: " + e.getMessage());
		}
	}

	/** @param limit production (a fraction) from which a metabolite is likely and metabolised further */
	public void setLikelyLimit(final double limit) {
		m_likely = limit;
	}

	/** @param limit production (a fraction) below which a metabolite is dropped */
	public void setUnlikelyLimit(final double limit) {
		m_unlikely = limit;
	}

	/** @param exhaustive whether every reaction is applied (else only those at the fast mode limit) */
	public void setExhaustive(final boolean exhaustive) {
		m_exhaustive = exhaustive;
	}

	/** @param limit the smallest reaction likelihood (a fraction) applied in fast mode */
	public void setFastModeLimit(final double limit) {
		m_fast = limit;
	}

	/** @param limit the number of generations */
	public void setGenerationLimit(final int limit) {
		m_generations = limit;
	}

	/** @param limit the most metabolites of a substrate, 0 for no limit */
	public void setPopulationLimit(final int limit) {
		m_population = limit;
	}

	/**
	 * @param substrate the structure to metabolise
	 * @param id its synthesis code
	 */
	public void setSubstrate(final Molecule substrate, final String id) {
		m_substrate = substrate;
		m_id = id;
	}

	/** Stops a running enumeration. */
	public void cancel() {
		m_cancel = true;
	}

	/** @return the default library's biotransformations with an example each, named after it */
	public List<BiotransformationInfo> getBiotransformationInfo() {
		final List<BiotransformationInfo> infos = new ArrayList<>();
		for (final String[] t : LIBRARY) {
			try {
				final Molecule example = MolImporter.importMol(t[4], "smiles");
				example.cdk().setTitle(t[0]);
				infos.add(new BiotransformationInfo(t[0], example));
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return infos;
	}

	/** @return the library's biotransformations, their reactions compiled */
	private List<Transformation> library() throws MetabolizerException {
		final List<Transformation> lib = new ArrayList<>();
		try {
			for (int i = 0; i < (m_reactions == null ? LIBRARY.length : m_reactions.size()); i++) {
				final Transformation t = new Transformation();
				final RxnMolecule rxn = m_reactions == null ? (RxnMolecule) MolImporter.importMol(LIBRARY[i][3], "smarts")
						: m_reactions.get(i);
				if (rxn == null || rxn.getReactantCount() != 1) {
					throw new MetabolizerException("Biotransformation " + (i + 1) + " is no reaction of one reactant");
				}
				final Object name = rxn.properties().get("NAME"), phase = rxn.properties().get("PHASE"),
						likelihood = rxn.properties().get("LIKELIHOOD");
				t.m_name = m_reactions == null ? LIBRARY[i][0] : name != null ? name.toString()
						: rxn.getName() != null && !rxn.getName().isEmpty() ? rxn.getName() : "Reaction " + (i + 1);
				t.m_phase = Integer.parseInt(m_reactions == null ? LIBRARY[i][1] : phase == null ? "1" : phase.toString().trim());
				t.m_likelihood = m_reactions == null ? Double.parseDouble(LIBRARY[i][2])
						: likelihood == null ? .5 : Double.parseDouble(likelihood.toString().trim()) / 100;
				t.m_reactor.setReaction(rxn);
				lib.add(t);
			}
		} catch (final IOException | ReactionException | NumberFormatException e) {
			throw new MetabolizerException("Invalid biotransformation library: " + e.getMessage());
		}
		return lib;
	}

	/**
	 * @return the metabolites of the substrate, generation by generation
	 * @throws MetabolizerException if the library or a condition can't be used, or on cancel
	 */
	public List<Metabolite> enumerate() throws MetabolizerException {
		m_cancel = false;
		final List<Transformation> lib = library();
		final Metabolite substrate = new Metabolite(m_substrate, null);
		substrate.m_code = m_id;
		final List<Metabolite> all = new ArrayList<>();
		List<Metabolite> current = List.of(substrate);
		for (int g = 1; g <= m_generations && !current.isEmpty(); g++) {
			final List<Metabolite> next = new ArrayList<>();
			for (final Metabolite parent : current) {
				if (m_cancel) {
					throw new MetabolizerException("The metabolite enumeration was cancelled");
				}
				final Map<String, Metabolite> kids = new LinkedHashMap<>();
				double sum = 0;
				for (final Transformation t : lib) {
					if (!m_exhaustive && t.m_likelihood < m_fast) {
						continue;
					}
					try {
						t.m_reactor.setReactants(new Molecule[] {parent.m_mol});
						for (Molecule[] p; (p = t.m_reactor.react()) != null;) {
							final Molecule product = p[0];
							final Metabolite k = kids.computeIfAbsent(MolExporter.exportToFormat(product, "smiles:u"),
									s -> new Metabolite(product, parent));
							k.m_route += (k.m_formation++ > 0 ? "/" : "") + t.m_name;
							k.m_phase = Math.max(k.m_phase, t.m_phase);
							k.m_weight += t.m_likelihood;
							sum += t.m_likelihood;
						}
					} catch (final ReactionException | IOException e) {
						throw new MetabolizerException(t.m_name + ": " + e.getMessage());
					}
				}
				parent.m_accumulation = parent.m_production / (1 + sum);
				for (final Metabolite k : kids.values()) {
					k.m_production = k.m_accumulation = parent.m_production * k.m_weight / (1 + sum);
					if (k.m_production < m_unlikely || holds(m_exclude, k) || m_population > 0 && all.size() >= m_population) {
						continue;
					}
					k.m_code = parent.m_code + "." + ++parent.m_degradation;
					k.m_generation = g;
					k.m_route = parent.m_route.isEmpty() ? k.m_route : parent.m_route + " > " + k.m_route;
					k.m_likelihood = k.m_production >= m_likely ? "likely" : "unlikely";
					all.add(k);
					if (k.m_production >= m_likely && !holds(m_termination, k)) {
						next.add(k);
					}
				}
			}
			progressEvent.fire("Generation " + g + ": " + all.size() + " metabolites");
			current = next;
		}
		return all;
	}

	/** @return whether a condition is set and true for the metabolite */
	private static boolean holds(final ChemJEP cond, final Metabolite m) throws MetabolizerException {
		if (cond == null) {
			return false;
		}
		final MolContext ctx = new MolContext();
		ctx.setMolecule(m.m_mol);
		try {
			return ChemJEP.getLogicalValue(cond.evaluate(ctx)) == 1;
		} catch (final ParseException e) {
			throw new MetabolizerException("Condition: " + e.getMessage());
		}
	}

	/**
	 * Sums the metabolites of each structure over their routes.
	 *
	 * @param metabolites the metabolites of a substrate
	 * @param number the most structures kept, those of the highest global accumulation; 0 for all
	 * @param accumulation the smallest global accumulation (a fraction) kept
	 * @return one metabolite per structure (its first route), with the global formation (number of
	 *         routes), production and accumulation
	 */
	public List<Metabolite> calculateGlobals(final List<Metabolite> metabolites, final int number,
			final double accumulation) {
		final Map<String, Metabolite> first = new LinkedHashMap<>();
		for (final Metabolite m : metabolites) {
			try {
				final Metabolite f = first.computeIfAbsent(MolExporter.exportToFormat(m.m_mol, "smiles:u"), s -> m);
				f.m_globalFormation = f == m ? 1 : f.m_globalFormation + 1;
				f.m_globalProduction = (f == m ? 0 : f.m_globalProduction) + m.m_production;
				f.m_globalAccumulation = (f == m ? 0 : f.m_globalAccumulation) + m.m_accumulation;
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}
		final List<Metabolite> kept = new ArrayList<>(first.values());
		kept.removeIf(m -> m.m_globalAccumulation < accumulation);
		if (number > 0 && kept.size() > number) {
			final List<Metabolite> top = new ArrayList<>(kept);
			top.sort(Comparator.comparingDouble((Metabolite m) -> -m.m_globalAccumulation));
			kept.retainAll(top.subList(0, number));
		}
		return kept;
	}

	/**
	 * @param metabolites metabolites
	 * @param flags export flags (unused here)
	 * @return their structures with their values as properties
	 */
	public static List<Molecule> exportMetabolites(final List<Metabolite> metabolites, final int flags) {
		final List<Molecule> mols = new ArrayList<>();
		for (final Metabolite m : metabolites) {
			mols.add(properties(m, m.m_mol.clone()));
		}
		return mols;
	}

	/**
	 * @param metabolites metabolites
	 * @param flags export flags (unused here)
	 * @return the reactions from each metabolite's parent to it, with its values as properties
	 */
	public static List<RxnMolecule> exportTransformations(final List<Metabolite> metabolites, final int flags) {
		final List<RxnMolecule> rxns = new ArrayList<>();
		for (final Metabolite m : metabolites) {
			final IReaction r = SilentChemObjectBuilder.getInstance().newReaction();
			r.addReactant(m.m_parent.m_mol.clone().cdk());
			r.addProduct(m.m_mol.clone().cdk());
			rxns.add((RxnMolecule) properties(m, new RxnMolecule(r)));
		}
		return rxns;
	}

	/** Sets a metabolite's values on a molecule, shares in percent. */
	private static Molecule properties(final Metabolite m, final Molecule mol) {
		mol.setProperty("Synthesis Code", m.m_code);
		mol.setProperty("Generation", String.valueOf(m.m_generation));
		mol.setProperty("Phase", String.valueOf(m.m_phase));
		mol.setProperty("Formation", String.valueOf(m.m_formation));
		mol.setProperty("Degradation", String.valueOf(m.m_degradation));
		mol.setProperty("Production", percent(m.m_production));
		mol.setProperty("Accumulation", percent(m.m_accumulation));
		mol.setProperty("Route", m.m_route);
		if (m.m_globalFormation > 0) {
			mol.setProperty("Global Formation", String.valueOf(m.m_globalFormation));
			mol.setProperty("Global Production", percent(m.m_globalProduction));
			mol.setProperty("Global Accumulation", percent(m.m_globalAccumulation));
		}
		mol.setProperty("Likelihood", m.m_likelihood);
		mol.setProperty("Exact Mass", String.valueOf(AtomContainerManipulator.getMass(m.m_mol.cdk(),
				AtomContainerManipulator.MonoIsotopic)));
		return mol;
	}

	private static String percent(final double share) {
		return String.format(Locale.ROOT, "%.2f%%", 100 * share);
	}
}
