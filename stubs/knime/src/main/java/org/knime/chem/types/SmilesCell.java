package org.knime.chem.types;

/** Stand-in for KNIME's SmilesCell: holds the SMILES string as text. */
public final class SmilesCell extends StructureCell implements SmilesValue {

	private static final long serialVersionUID = 1L;

	public SmilesCell(final String value) {
		super(value);
	}

	@Override
	public String getSmilesValue() {
		return getStringValue();
	}
}
