package org.knime.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's FileUtil: turns paths and URLs into each other, temporary folders, streams. */
public final class FileUtil {

	private FileUtil() {
	}

	/** A URL as given (when it names a protocol), else the URL of the local path. */
	public static URL toURL(final String urlOrPath) throws InvalidPathException, MalformedURLException {
		if (urlOrPath.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			return new URL(urlOrPath);
		}
		return Paths.get(urlOrPath).toAbsolutePath().toUri().toURL();
	}

	/** The file of a file: URL, null for other protocols. */
	public static File getFileFromURL(final URL url) {
		if (!"file".equalsIgnoreCase(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	/** The local path of a file: URL, null for other protocols. */
	public static Path resolveToPath(final URL url) throws IOException, URISyntaxException, InvalidPathException {
		File f = getFileFromURL(url);
		return f == null ? null : f.toPath();
	}

	public static InputStream openInputStream(final String loc) throws IOException, InvalidSettingsException {
		if (loc == null || loc.trim().isEmpty()) {
			throw new InvalidSettingsException("No location provided");
		}
		return toURL(loc).openStream();
	}

	/** A connection to write to the URL; HTTP URLs use the given method (e.g. PUT). */
	public static URLConnection openOutputConnection(final URL url, final String httpMethod) throws IOException {
		URLConnection c = url.openConnection();
		if (c instanceof HttpURLConnection) {
			((HttpURLConnection) c).setRequestMethod(httpMethod);
		}
		c.setDoOutput(true);
		return c;
	}

	public static File createTempDir(final String prefix) throws IOException {
		File d = Files.createTempDirectory(prefix).toFile();
		d.deleteOnExit();
		return d;
	}

	public static boolean deleteRecursively(final File dir) {
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			return false;
		}
		return !dir.exists();
	}

	/** Copies all characters of the reader to the writer; neither is closed. */
	public static void copy(final java.io.Reader in, final java.io.Writer out) throws IOException {
		in.transferTo(out);
	}
}
