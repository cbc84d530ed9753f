package chemaxon.formats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the library's compressor of MDL structure text: GZIP. Decompressing data that is
 * not GZIP returns it as it is, so stored structures may be compressed or not.
 */
public final class MdlCompressor {

	/** Compress. */
	public static final int COMPRESS = 1;

	/** Decompress. */
	public static final int DECOMPRESS = 2;

	private MdlCompressor() {
	}

	/**
	 * @param data structure bytes
	 * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
	 * @return the converted bytes
	 */
	public static byte[] convert(final byte[] data, final int mode) {
		try {
			if (mode == COMPRESS) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (GZIPOutputStream z = new GZIPOutputStream(out)) {
					z.write(data);
				}
				return out.toByteArray();
			}
			if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
				return data;
			}
			try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) {
				return z.readAllBytes();
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
