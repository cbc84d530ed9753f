package chemaxon.standardizer.configuration.reader;

import chemaxon.standardizer.StandardizerAction;
import chemaxon.standardizer.configuration.StandardizerConfiguration;

import java.io.IOException;
import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the library's standardizer configuration reader. A configuration is either an
 * action string, the action names joined by "..", or an XML document whose {@code action}
 * elements name the actions in order ({@code <standardizer><action name="aromatize"/></standardizer>}).
 */
public class StandardizerConfigurationReader {

	private final String m_text;

	/** @param text the configuration, XML or action string */
	public StandardizerConfigurationReader(final String text) {
		m_text = text.trim();
	}

	/**
	 * @return the configuration
	 * @throws IOException if the XML can't be read or an action is unknown (named in the message)
	 */
	public StandardizerConfiguration getConfiguration() throws IOException {
		final StandardizerConfiguration conf = new StandardizerConfiguration();
		try {
			if (m_text.startsWith("<")) {
				for (final Element e : new SAXReader().read(new StringReader(m_text)).getRootElement().elements("action")) {
					conf.addAction(new StandardizerAction(e.attributeValue("name", "").trim()));
				}
			} else if (!m_text.isEmpty()) {
				for (final String name : m_text.split("\\.\\.")) {
					conf.addAction(new StandardizerAction(name.trim()));
				}
			}
		} catch (final DocumentException | IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		return conf;
	}
}
