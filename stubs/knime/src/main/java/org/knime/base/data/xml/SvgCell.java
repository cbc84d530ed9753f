package org.knime.base.data.xml;

import org.knime.core.data.DataCell;
import org.knime.core.data.StringValue;

/** Stand-in for KNIME's SvgCell: holds the SVG document as text. */
public final class SvgCell extends DataCell implements StringValue {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the raw SVG text, while KNIME's SvgCell holds a parsed SVG document instead.
	 */
	private final String m_svg;

	SvgCell(final String svg) {
		m_svg = svg;
	}

	@Override
	public String getStringValue() {
		return m_svg;
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return ((SvgCell) dc).m_svg.equals(m_svg);
	}

	@Override
	public int hashCode() {
		return m_svg.hashCode();
	}

	@Override
	public String toString() {
		return m_svg;
	}
}
