package org.knime.chem.types;

/** Stand-in for KNIME's MolCell: holds the MDL molfile as text. */
public final class MolCell extends StructureCell implements MolValue {

	private static final long serialVersionUID = 1L;

	public MolCell(final String value) {
		super(value);
	}

	@Override
	public String getMolValue() {
		return getStringValue();
	}
}
