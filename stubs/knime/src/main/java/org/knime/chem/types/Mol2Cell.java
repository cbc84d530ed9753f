package org.knime.chem.types;

/** Stand-in for KNIME's Mol2Cell: holds the Tripos Mol2 record as text. */
public final class Mol2Cell extends StructureCell implements Mol2Value {

	private static final long serialVersionUID = 1L;

	public Mol2Cell(final String value) {
		super(value);
	}

	@Override
	public String getMol2Value() {
		return getStringValue();
	}
}
