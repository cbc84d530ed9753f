package chemaxon.jep.context;

import chemaxon.struc.Molecule;

/**
 * Stand-in for the library's evaluation context of Chemical Terms expressions: the molecule that
 * the functions are computed for and, when a reaction rule is evaluated, the reactants and products
 * of the reaction step that {@code reactant(i)} and {@code product(i)} give.
 */
public class MolContext {

	private Molecule m_mol;

	private Molecule[] m_reactants = new Molecule[0];

	private Molecule[] m_products = new Molecule[0];

	/** @param mol the molecule the functions are computed for */
	public void setMolecule(final Molecule mol) {
		m_mol = mol;
	}

	/** @return the molecule the functions are computed for */
	public Molecule getMolecule() {
		return m_mol;
	}

	/**
	 * Stand-in plumbing: the reaction step a reaction rule is evaluated for.
	 *
	 * @param reactants the reactants, in reaction order
	 * @param products the products, in reaction order (empty before the reaction is applied)
	 */
	public void setReaction(final Molecule[] reactants, final Molecule[] products) {
		m_reactants = reactants;
		m_products = products;
	}

	/** @return Stand-in plumbing: the reactants of the reaction step */
	public Molecule[] getReactants() {
		return m_reactants;
	}

	/** @return Stand-in plumbing: the products of the reaction step */
	public Molecule[] getProducts() {
		return m_products;
	}
}
