package org.knime.chem.types;

/** Stand-in for KNIME's InchiCell: holds the InChI string as text. */
public final class InchiCell extends StructureCell implements InchiValue {

	private static final long serialVersionUID = 1L;

	public InchiCell(final String value) {
		super(value);
	}

	@Override
	public String getInchiString() {
		return getStringValue();
	}
}
