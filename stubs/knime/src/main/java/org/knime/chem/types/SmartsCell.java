package org.knime.chem.types;

/** Stand-in for KNIME's SmartsCell: holds the SMARTS string as text. */
public final class SmartsCell extends StructureCell implements SmartsValue {

	private static final long serialVersionUID = 1L;

	public SmartsCell(final String value) {
		super(value);
	}

	@Override
	public String getSmartsValue() {
		return getStringValue();
	}
}
