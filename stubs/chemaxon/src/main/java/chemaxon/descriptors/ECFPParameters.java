package chemaxon.descriptors;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the library's ECFP parameters: fingerprint length, diameter (0, 2, 4 or 6, CDK's range) and
 * ECFP or FCFP atom typing. An XML configuration holds them as attributes of its {@code Parameters} element:
 * {@code <ECFPConfiguration><Parameters Length="1024" Diameter="4" Type="ECFP"/></ECFPConfiguration>};
 * a missing attribute keeps its default (1024, 4, ECFP).
 */
public class ECFPParameters {

	int m_length = 1024;

	int m_diameter = 4;

	boolean m_functional;

	/** ECFP4 folded to 1024 bits. */
	public ECFPParameters() {
	}

	/**
	 * Stand-in plumbing: parameters given one by one.
	 *
	 * @param length the fingerprint length in bits
	 * @param diameter the diameter of the atom neighbourhoods, in bonds
	 * @param functional FCFP (functional atom classes) rather than ECFP
	 */
	public ECFPParameters(final int length, final int diameter, final boolean functional) {
		m_length = length;
		m_diameter = diameter;
		m_functional = functional;
	}

	/**
	 * @param config the XML configuration file
	 * @throws IOException if it can't be read or holds no valid parameters
	 */
	public ECFPParameters(final File config) throws IOException {
		final Element p = parameters(new InputSource(config.toURI().toString()), config.getName());
		try {
			m_length = attribute(p, "Length", m_length);
			m_diameter = attribute(p, "Diameter", m_diameter);
		} catch (final NumberFormatException e) {
			throw new IOException("Not a number in " + config.getName() + ": " + e.getMessage(), e);
		}
		final String type = p.getAttribute("Type");
		if (!type.isEmpty() && !type.equals("ECFP") && !type.equals("FCFP")) {
			throw new IOException("Type must be ECFP or FCFP in " + config.getName() + ": " + type);
		}
		m_functional = type.equals("FCFP");
	}

	/**
	 * Stand-in plumbing: the first {@code Parameters} element of an XML configuration.
	 *
	 * @param src the XML
	 * @param name the name of the configuration, for messages
	 * @return the element
	 * @throws IOException if the XML can't be read or has no such element
	 */
	static Element parameters(final InputSource src, final String name) throws IOException {
		try {
			final NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src)
					.getElementsByTagName("Parameters");
			if (l.getLength() == 0) {
				throw new IOException("No Parameters element in the configuration " + name);
			}
			return (Element) l.item(0);
		} catch (final SAXException | ParserConfigurationException e) {
			throw new IOException("Can't read the configuration " + name + ": " + e.getMessage(), e);
		}
	}

	/** @return the integer attribute, or the default if the element has none */
	static int attribute(final Element e, final String name, final int def) {
		return e.getAttribute(name).isEmpty() ? def : Integer.parseInt(e.getAttribute(name).trim());
	}
}
