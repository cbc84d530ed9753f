package jp.co.selnevio.cheminfo.marvin.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for File I/O.
 * 
 */
public final class FileUtil {

	/**
	 * Create URL from String or file name.
	 * 
	 * @param uri
	 *            URL string or file name.
	 * @return URL object.
	 * @throws MalformedURLException
	 *             Unsupported URL.
	 */
	public static URL createURL(final String uri)
			throws MalformedURLException {
		// Null and empty input fail here instead of falling through to the file-path branch.
		if (uri == null || uri.length() == 0) {
			throw new MalformedURLException("Specify a not empty valid URL.");
		}

		URL url;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			// if the url is a simple file name e.g. /home/knime/test.txt
			// we turn it into a valid URL like file:/home/knime/test.txt
			final File file = new File(uri);
			// Relative names resolve against the working directory, and the file need not exist.
			url = file.getAbsoluteFile().toURI().toURL();
		}
		return url;
	}

	/**
	 * Releases a connection that was opened only to read its content type.
	 * 
	 * @param connection
	 *            the connection.
	 */
	public static void closeConnection(final URLConnection connection) {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
			return;
		}
		try {
			connection.getInputStream().close();
		} catch (IOException e) {
			// nothing was opened, so nothing to release
		}
	}
}
