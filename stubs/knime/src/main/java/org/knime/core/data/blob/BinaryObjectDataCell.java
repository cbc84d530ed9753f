package org.knime.core.data.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's BinaryObjectDataCell: the bytes held in memory. */
public final class BinaryObjectDataCell extends DataCell implements BinaryObjectDataValue {

	private static final long serialVersionUID = 1L;

	public static final DataType TYPE = DataType.getType(BinaryObjectDataCell.class);

	private final byte[] m_bytes;

	BinaryObjectDataCell(final byte[] bytes) {
		m_bytes = bytes;
	}

	@Override
	public long length() {
		return m_bytes.length;
	}

	@Override
	public InputStream openInputStream() {
		return new ByteArrayInputStream(m_bytes);
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		return Arrays.equals(((BinaryObjectDataCell) dc).m_bytes, m_bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_bytes);
	}

	@Override
	public String toString() {
		return "Binary Object (" + m_bytes.length + " bytes)";
	}
}
