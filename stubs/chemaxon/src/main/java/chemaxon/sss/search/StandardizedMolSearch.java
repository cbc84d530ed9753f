package chemaxon.sss.search;

import chemaxon.struc.Molecule;

import java.util.Objects;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the library's search with standardisation. Query and target are standardised
 * (copies with hydrogens suppressed and aromaticity perceived, Daylight model), then matched with
 * CDK's Vento-Foggia isomorphism: atoms by element, charge and isotope (and hydrogen count in a
 * duplicate search), bonds by order or aromaticity.
 */
public class StandardizedMolSearch {

	private MolSearchOptions m_opts = new MolSearchOptions(0);

	private Molecule m_query, m_target;

	/** @param opts the search options */
	public void setSearchOptions(final MolSearchOptions opts) {
		m_opts = opts;
	}

	/** @param query the query */
	public void setQuery(final Molecule query) {
		m_query = query;
	}

	/** @param target the target */
	public void setTarget(final Molecule target) {
		m_target = target;
	}

	/**
	 * @return whether the query matches the target (is identical to it, in a duplicate search)
	 * @throws SearchException if the structures can't be standardised
	 */
	public boolean isMatching() throws SearchException {
		final boolean dup = m_opts.m_type == MolSearchOptions.DUPLICATE;
		final AtomMatcher atoms = new AtomMatcher() {
			@Override
			public boolean matches(final IAtom a, final IAtom b) {
				return Objects.equals(a.getAtomicNumber(), b.getAtomicNumber())
						&& Objects.equals(a.getFormalCharge(), b.getFormalCharge())
						&& Objects.equals(a.getMassNumber(), b.getMassNumber())
						&& (!dup || Objects.equals(a.getImplicitHydrogenCount(), b.getImplicitHydrogenCount()));
			}
		};
		try {
			final IAtomContainer q = standardize(m_query), t = standardize(m_target);
			final Pattern p = dup ? VentoFoggia.findIdentical(q, atoms, BondMatcher.forOrder())
					: VentoFoggia.findSubstructure(q, atoms, BondMatcher.forOrder());
			return p.matches(t);
		} catch (final Exception e) {
			throw new SearchException("Can't search: " + e.getMessage(), e);
		}
	}

	private static IAtomContainer standardize(final Molecule mol) throws Exception {
		final IAtomContainer c = AtomContainerManipulator.suppressHydrogens(mol.cdk().clone());
		new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
		return c;
	}
}
