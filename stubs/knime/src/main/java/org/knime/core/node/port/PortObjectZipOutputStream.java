package org.knime.core.node.port;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/** Stand-in for KNIME's PortObjectZipOutputStream: the zip stream a serializer writes to. */
public class PortObjectZipOutputStream extends ZipOutputStream {

	public PortObjectZipOutputStream(final OutputStream out) {
		super(out);
	}
}
