package chemaxon.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;

/**
 * Stand-in for the library's atom: a view on a CDK atom of a {@link Molecule}. What is set on it
 * is kept as properties of the CDK atom, so every view of the same atom sees it; the MRV writer
 * writes the extra label.
 */
public class MolAtom {

	private static final String EXTRA_LABEL = "chemaxon.extraLabel";

	private static final String EXTRA_LABEL_COLOR = "chemaxon.extraLabelColor";

	private final IAtom m_atom;

	/**
	 * Stand-in plumbing: a view on the given CDK atom.
	 *
	 * @param atom the atom
	 */
	public MolAtom(final IAtom atom) {
		m_atom = atom;
	}

	/** @param label text shown beside the atom (a calculated value); null removes it */
	public void setExtraLabel(final String label) {
		m_atom.setProperty(EXTRA_LABEL, label);
	}

	/** @return the text shown beside the atom, or null */
	public String getExtraLabel() {
		return m_atom.getProperty(EXTRA_LABEL);
	}

	/** @param rgb colour of the extra label, as RGB */
	public void setExtraLabelColor(final long rgb) {
		m_atom.setProperty(EXTRA_LABEL_COLOR, rgb);
	}

	/** @param map atom map number, 0 for none */
	public void setAtomMap(final int map) {
		if (map == 0) {
			m_atom.removeProperty(CDKConstants.ATOM_ATOM_MAPPING);
		} else {
			m_atom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
		}
	}
}
