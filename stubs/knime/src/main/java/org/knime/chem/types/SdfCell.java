package org.knime.chem.types;

/** Stand-in for KNIME's SdfCell: holds the SD file record as text. */
public final class SdfCell extends StructureCell implements SdfValue {

	private static final long serialVersionUID = 1L;

	public SdfCell(final String value) {
		super(value);
	}

	@Override
	public String getSdfValue() {
		return getStringValue();
	}
}
