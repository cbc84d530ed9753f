package org.knime.core.node.port;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/** Stand-in for KNIME's PortObjectSpecZipOutputStream: the zip stream a serializer writes to. */
public class PortObjectSpecZipOutputStream extends ZipOutputStream {

	public PortObjectSpecZipOutputStream(final OutputStream out) {
		super(out);
	}
}
