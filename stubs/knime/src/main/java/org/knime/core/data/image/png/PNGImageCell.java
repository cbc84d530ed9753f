package org.knime.core.data.image.png;

import java.util.Arrays;

import org.knime.core.data.DataCell;

/** Stand-in for KNIME's PNGImageCell. */
public final class PNGImageCell extends DataCell implements PNGImageValue {

	private static final long serialVersionUID = 1L;

	private final byte[] m_bytes;

	PNGImageCell(final byte[] bytes) {
		m_bytes = bytes;
	}

	@Override
	public PNGImageContent getImageContent() {
		return new PNGImageContent(m_bytes);
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return Arrays.equals(((PNGImageCell) dc).m_bytes, m_bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_bytes);
	}

	@Override
	public String toString() {
		return "PNG image (" + m_bytes.length + " bytes)";
	}
}
