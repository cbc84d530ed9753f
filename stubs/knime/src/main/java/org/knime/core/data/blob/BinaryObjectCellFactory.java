package org.knime.core.data.blob;

import java.io.IOException;
import java.io.InputStream;

import org.knime.core.data.DataCell;

/** Stand-in for KNIME's BinaryObjectCellFactory: wraps bytes in a {@link BinaryObjectDataCell}. */
public final class BinaryObjectCellFactory {

	public DataCell create(final byte[] bytes) {
		return new BinaryObjectDataCell(bytes.clone());
	}

	public DataCell create(final InputStream in) throws IOException {
		return new BinaryObjectDataCell(in.readAllBytes());
	}
}
