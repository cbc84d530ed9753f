package org.knime.chem.types;

/** Stand-in for KNIME's RxnCell: holds the MDL reaction file as text. */
public final class RxnCell extends StructureCell implements RxnValue {

	private static final long serialVersionUID = 1L;

	public RxnCell(final String value) {
		super(value);
	}

	@Override
	public String getRxnValue() {
		return getStringValue();
	}
}
