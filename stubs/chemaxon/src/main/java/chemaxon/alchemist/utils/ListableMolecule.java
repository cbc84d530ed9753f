package chemaxon.alchemist.utils;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * Stand-in for the library's list entry of a structure: the molecule, shown by its name or else
 * its SMILES.
 */
public class ListableMolecule {

	private final Molecule m_mol;

	/** @param mol the molecule */
	public ListableMolecule(final Molecule mol) {
		m_mol = mol;
	}

	/** @return the molecule */
	public Molecule getMolecule() {
		return m_mol;
	}

	@Override
	public String toString() {
		if (m_mol.getName() != null && !m_mol.getName().isBlank()) {
			return m_mol.getName();
		}
		try {
			return MolExporter.exportToFormat(m_mol, "smiles");
		} catch (final IOException e) {
			return "";
		}
	}
}
