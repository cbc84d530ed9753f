package chemaxon.sss.search;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.PseudoAtom;

/**
 * Stand-in for the library's R-group decomposition, for the R-group nodes that are built but not
 * registered. Adding R atoms to a scaffold is done; decomposing a target into its ligands is not
 * part of this stand-in and is refused with a {@link SearchException}.
 */
public class RGroupDecomposition {

	private final MolSearchOptions m_opts = new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE);

	/**
	 * Puts R atoms in place of the implicit hydrogens of a scaffold.
	 *
	 * @param mol the scaffold, changed in place
	 * @param type 0: a new R-group number for every hydrogen; 1: one number for the hydrogens of
	 *        each atom
	 */
	public static void addRGroups(final Molecule mol, final int type) {
		final IAtomContainer ac = mol.cdk();
		final List<IAtom> atoms = new ArrayList<>();
		ac.atoms().forEach(atoms::add);
		int r = 0;
		for (final IAtom a : atoms) {
			final int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
			r += h > 0 && type == 1 ? 1 : 0;
			for (int i = 0; i < h; i++) {
				final IAtom ra = new PseudoAtom("R" + (type == 1 ? r : ++r));
				ra.setImplicitHydrogenCount(0);
				ac.addAtom(ra);
				ac.addBond(ac.indexOf(a), ac.getAtomCount() - 1, IBond.Order.SINGLE);
			}
			a.setImplicitHydrogenCount(0);
		}
	}

	/** @return the search options (live) */
	public MolSearchOptions getSearchOptions() {
		return m_opts;
	}

	/** @param type how attachment points are shown (unused: decomposition is refused) */
	public void setAttachmentType(final int type) {
	}

	/** @param align whether ligands are aligned (unused: decomposition is refused) */
	public void setAlign(final boolean align) {
	}

	/** @param query the scaffold with R atoms (unused: decomposition is refused) */
	public void setQuery(final Molecule query) {
	}

	/** @param target the molecule to decompose (unused: decomposition is refused) */
	public void setTarget(final Molecule target) {
	}

	/**
	 * @param from the first hit
	 * @param cols the fixed columns
	 * @return never: refused
	 * @throws SearchException always; decomposition is not part of this stand-in
	 */
	public Molecule[][] findLigandTable(final int from, final int cols) throws SearchException {
		throw new SearchException("R-group decomposition is not part of this stand-in", null);
	}

	/**
	 * @param cols the fixed columns
	 * @return never: refused
	 * @throws SearchException always; decomposition is not part of this stand-in
	 */
	public Molecule[] findLigandTableRow(final int cols) throws SearchException {
		throw new SearchException("R-group decomposition is not part of this stand-in", null);
	}
}
