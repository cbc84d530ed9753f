package chemaxon.license;

/**
 * Stand-in for the library's licence handler. It keeps the licence check in force: no product is
 * ever licensed here, whatever key, file, setting, environment or date there is.
 */
public final class LicenseHandler {

	private static final LicenseHandler INSTANCE = new LicenseHandler();

	private LicenseHandler() {
	}

	/** @return the single handler */
	public static LicenseHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Names the environment the library runs in. It is recorded nowhere and grants nothing.
	 *
	 * @param env environment name
	 */
	public void setGlobalLicenseEnvironment(final String env) {
	}

	/**
	 * @param product product name
	 * @return always false: this stand-in holds no licence
	 */
	public boolean isLicensed(final String product) {
		return false;
	}
}
