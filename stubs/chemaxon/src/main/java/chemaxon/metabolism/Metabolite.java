package chemaxon.metabolism;

import chemaxon.struc.Molecule;

/**
 * Stand-in for the library's metabolite: a structure formed from its parent by one or more
 * biotransformations, with the values that {@link Metabolizer} computes for it.
 */
public class Metabolite {

	final Molecule m_mol;

	final Metabolite m_parent;

	String m_code, m_route = "", m_likelihood;

	int m_generation, m_phase, m_formation, m_degradation, m_globalFormation = -1;

	/** Summed likelihood of the transformations forming it; shares of the substrate. */
	double m_weight, m_production = 1, m_accumulation = 1, m_globalProduction, m_globalAccumulation;

	Metabolite(final Molecule mol, final Metabolite parent) {
		m_mol = mol;
		m_parent = parent;
	}
}
