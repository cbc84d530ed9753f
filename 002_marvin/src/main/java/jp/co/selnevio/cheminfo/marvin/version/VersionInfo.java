package jp.co.selnevio.cheminfo.marvin.version;

/**
 * Version information about the Marvin extension currently in use.
 *
 */
public final class VersionInfo {

	/**
	 * KNIME version that supports and tested this Marvin extension.
	 */
	public static final String KNIME_VERSION = "4.0.0";

	/**
	 * Version of the ChemAxon library in use.
	 */
	public static final String CHEMAXON_VERSION = com.chemaxon.version.VersionInfo
			.getVersion();
	/**
	 * For example, ChemAxon "19.9.0" gives "4.0.0.v190900".
	 */
	public static final String MARVIN_EXTENSIONS_VERSION = KNIME_VERSION
			+ ".v" + getQualifier(CHEMAXON_VERSION);

	public static final String MARVIN_VERSION = CHEMAXON_VERSION;

	/**
	 * Get qualifier for version number.
	 * 
	 * @param version dot-separated version number
	 * @return each part of the version as two digits, concatenated
	 */
	static String getQualifier(final String version) {
		StringBuilder sb = new StringBuilder();
		// Every part must be an integer, or class initialization fails. Parts above 99 add three
		// digits.
		for (String number : version.split("\\.")) {
			sb.append(String.format("%02d", Integer.parseInt(number)));
		}
		return sb.toString();
	}
}
