package org.knime.chem.types;

/** Stand-in for KNIME's CMLCell: holds the CML document as text. */
public final class CMLCell extends StructureCell implements CMLValue {

	private static final long serialVersionUID = 1L;

	public CMLCell(final String value) {
		super(value);
	}

	@Override
	public String getCMLValue() {
		return getStringValue();
	}
}
