package org.knime.core.node.port;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** Stand-in for KNIME's PortObjectZipInputStream: the zip stream a serializer reads from. */
public class PortObjectZipInputStream extends ZipInputStream {

	public PortObjectZipInputStream(final InputStream in) {
		super(in);
	}
}
