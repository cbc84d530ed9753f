package chemaxon.standardizer.configuration.writer;

import chemaxon.standardizer.configuration.StandardizerConfiguration;

import java.io.OutputStream;

/**
 * Stand-in for the library's standardizer configuration writer.
 */
public interface StandardizerConfigurationWriter {

	/**
	 * @param conf the configuration
	 * @param out where it is written (UTF-8)
	 */
	void writeConfiguration(StandardizerConfiguration conf, OutputStream out);
}
