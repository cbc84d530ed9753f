package chemaxon.standardizer;

import chemaxon.standardizer.configuration.StandardizerConfiguration;
import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * Stand-in for the library's standardizer: does the actions of a configuration in order, each in
 * place on the molecule (see {@link StandardizerAction}).
 */
public class Standardizer {

	private final StandardizerConfiguration m_conf;

	/**
	 * @param config a configuration, XML or action string
	 * @throws IllegalArgumentException if it can't be read or names an unknown action
	 */
	public Standardizer(final String config) {
		try {
			m_conf = StandardizerUtil.initializeReader(config).getConfiguration();
		} catch (final IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** @param mol the molecule to standardize in place */
	public void standardize(final Molecule mol) {
		for (final StandardizerAction a : m_conf.getActions()) {
			a.apply(mol);
		}
	}
}
