package chemaxon.descriptors;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the library's pharmacophore fingerprint parameters: the range of topological distances (in
 * bonds) counted between feature atoms. An XML configuration holds them as attributes of its
 * {@code Parameters} element: {@code <PharmacophoreFingerprint><Parameters MinDistance="1" MaxDistance="10"/>
 * </PharmacophoreFingerprint>}; a missing attribute keeps its default (1, 10).
 */
public class PFParameters {

	int m_minDistance = 1;

	int m_maxDistance = 10;

	/** Distances 1 to 10. */
	public PFParameters() {
	}

	/**
	 * @param xml the XML configuration
	 * @throws IllegalArgumentException if it can't be read or holds no valid parameters
	 */
	public PFParameters(final String xml) {
		try {
			final Element p = ECFPParameters.parameters(new InputSource(new StringReader(xml)), "of the pharmacophore fingerprint");
			m_minDistance = ECFPParameters.attribute(p, "MinDistance", m_minDistance);
			m_maxDistance = ECFPParameters.attribute(p, "MaxDistance", m_maxDistance);
		} catch (final IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (m_minDistance < 0 || m_maxDistance < m_minDistance) {
			throw new IllegalArgumentException("MinDistance must be at least 0 and at most MaxDistance");
		}
	}
}
