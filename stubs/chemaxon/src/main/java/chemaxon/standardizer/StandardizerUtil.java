package chemaxon.standardizer;

import chemaxon.standardizer.configuration.reader.StandardizerConfigurationReader;

/**
 * Stand-in for the library's standardizer helpers.
 */
public final class StandardizerUtil {

	private StandardizerUtil() {
	}

	/**
	 * @param config a configuration, XML or action string
	 * @return a reader of it
	 */
	public static StandardizerConfigurationReader initializeReader(final String config) {
		return new StandardizerConfigurationReader(config);
	}
}
