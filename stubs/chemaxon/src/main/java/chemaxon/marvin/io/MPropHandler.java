package chemaxon.marvin.io;

import chemaxon.struc.MPropertyContainer;

/**
 * Stand-in for the library's property conversion helper.
 */
public final class MPropHandler {

	private MPropHandler() {
	}

	/**
	 * @param props property container
	 * @param key property name
	 * @return the value as text, or null if there is no such property
	 */
	public static String convertToString(final MPropertyContainer props, final String key) {
		final Object v = props.get(key);
		return v == null ? null : v.toString();
	}
}
