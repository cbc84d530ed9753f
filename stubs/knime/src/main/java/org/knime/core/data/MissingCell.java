package org.knime.core.data;

/** Stand-in for KNIME's MissingCell: the one missing value, shown as "?". */
public final class MissingCell extends DataCell {

	private static final long serialVersionUID = 1L;

	static final MissingCell INSTANCE = new MissingCell();

	private MissingCell() {
	}

	@Override
	public boolean isMissing() {
		return true;
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return true;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "?";
	}
}
