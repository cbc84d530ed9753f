package jp.co.selnevio.cheminfo.jchem.license;

import chemaxon.license.LicenseHandler;

import org.knime.core.node.InvalidSettingsException;

/**
 * Checks that the JChem library is licensed for a category of nodes.
 */
public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	/**
	 * @return the shared instance
	 */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Asks the library whether the category is licensed.
	 *
	 * @param category the license category, e.g. "Marvin Category"
	 * @throws InvalidSettingsException if the category is not licensed
	 */
	public void validate(final String category) throws InvalidSettingsException {
		if (!LicenseHandler.getInstance().isLicensed(category)) {
			throw new InvalidSettingsException("No valid license for " + category + ".");
		}
	}
}
