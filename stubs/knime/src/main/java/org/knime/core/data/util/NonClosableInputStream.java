package org.knime.core.data.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** Stand-in for KNIME's NonClosableInputStream: close() leaves the underlying stream open. */
public class NonClosableInputStream extends FilterInputStream {

	public NonClosableInputStream(final InputStream in) {
		super(in);
	}

	@Override
	public void close() {
	}

	/** The same for a zip stream. */
	public static class Zip extends NonClosableInputStream {

		public Zip(final ZipInputStream in) {
			super(in);
		}
	}
}
