package org.knime.core.data.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/** Stand-in for KNIME's NonClosableOutputStream: close() only flushes (and closes the zip entry). */
public class NonClosableOutputStream extends FilterOutputStream {

	public NonClosableOutputStream(final OutputStream out) {
		super(out);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	/** The same for a zip stream; closing ends the current entry. */
	public static class Zip extends NonClosableOutputStream {

		public Zip(final ZipOutputStream out) {
			super(out);
		}

		@Override
		public void close() throws IOException {
			super.close();
			((ZipOutputStream) out).closeEntry();
		}
	}
}
