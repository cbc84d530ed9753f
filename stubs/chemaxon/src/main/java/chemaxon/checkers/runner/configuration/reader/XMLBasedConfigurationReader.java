package chemaxon.checkers.runner.configuration.reader;

import chemaxon.checkers.FixMode;
import chemaxon.checkers.StructureChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the library's XML checker configuration: {@code <checkers>} holding one
 * {@code <checker name="valence" fix="fix"/>} per checker, in order, the fix mode "fix" (the
 * default), "ask" or "none". Read with dom4j.
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {

	private final List<StructureChecker> m_checkers = new ArrayList<>();

	/**
	 * @param in the configuration
	 * @throws IOException if it can't be read or names an unknown checker
	 */
	public XMLBasedConfigurationReader(final InputStream in) throws IOException {
		try {
			for (final Element e : new SAXReader().read(in).getRootElement().elements("checker")) {
				final StructureChecker c = new StructureChecker(e.attributeValue("name", ""));
				c.getDescriptor().setFixMode(FixMode.valueOf(e.attributeValue("fix", "fix").toUpperCase(Locale.ROOT)));
				m_checkers.add(c);
			}
		} catch (final DocumentException | IllegalArgumentException e) {
			throw new IOException("Structure checker configuration: " + e.getMessage(), e);
		}
	}

	@Override
	public List<StructureChecker> getCheckers() {
		return m_checkers;
	}
}
