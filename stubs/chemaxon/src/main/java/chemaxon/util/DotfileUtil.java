package chemaxon.util;

import java.io.File;

/**
 * Stand-in for the library's per-user settings directory helper: a folder in the user's home.
 */
public final class DotfileUtil {

	private DotfileUtil() {
	}

	/** @return the per-user settings directory (not created here) */
	public static File getDotDir() {
		return new File(System.getProperty("user.home"), ".cheminfo");
	}
}
