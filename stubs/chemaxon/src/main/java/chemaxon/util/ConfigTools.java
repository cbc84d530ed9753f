package chemaxon.util;

import java.io.InputStream;
import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the library's configuration reader. A Chemical Terms filter list is an XML
 * document whose {@code filter} elements each carry the filter's {@code name} as an attribute and
 * its expression as text, read with dom4j.
 */
public final class ConfigTools {

	private ConfigTools() {
	}

	/**
	 * @param in the filter list
	 * @return the filters, each {name, expression}, in document order
	 * @throws DocumentException if the document can't be read
	 */
	public static ArrayList<String[]> readChemicalTermFilters(final InputStream in) throws DocumentException {
		final ArrayList<String[]> filters = new ArrayList<>();
		for (final Element e : new SAXReader().read(in).getRootElement().elements("filter")) {
			filters.add(new String[] {e.attributeValue("name"), e.getTextTrim()});
		}
		return filters;
	}
}
