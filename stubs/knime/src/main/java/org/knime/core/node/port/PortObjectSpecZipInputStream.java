package org.knime.core.node.port;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** Stand-in for KNIME's PortObjectSpecZipInputStream: the zip stream a serializer reads from. */
public class PortObjectSpecZipInputStream extends ZipInputStream {

	public PortObjectSpecZipInputStream(final InputStream in) {
		super(in);
	}
}
