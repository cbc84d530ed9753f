package org.knime.core.data.image.png;

import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's PNGImageCellFactory. */
public final class PNGImageCellFactory {

	public static final DataType TYPE = DataType.getType(PNGImageCell.class);

	private PNGImageCellFactory() {
	}

	/** A PNG cell of the bytes; IOException if they do not start with the PNG signature. */
	public static DataCell create(final byte[] bytes) throws IOException {
		if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
			throw new IOException("Not a PNG image");
		}
		return new PNGImageCell(bytes.clone());
	}
}
