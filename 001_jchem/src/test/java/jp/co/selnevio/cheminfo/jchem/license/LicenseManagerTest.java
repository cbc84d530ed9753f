/*
 * Asserts that LicenseManager rejects each of the twelve listed categories with an
 * InvalidSettingsException whose message names that category.
 */
package jp.co.selnevio.cheminfo.jchem.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;

class LicenseManagerTest {

	@Test
	void refusesEveryCategoryTheNodesAskFor() {
		String[] categories = {"Calculator Plugins Category", "Fragmenter Category", "IO Category",
				"JChem Base Category", "JChem Cartridge Category", "JKlustor Category", "Marvin Category",
				"Metabolizer Category", "Name to Structure Category", "Reactor Category", "Screen Category",
				"Structure Checker Category"};
		for (String category : categories) {
			InvalidSettingsException e = assertThrows(InvalidSettingsException.class,
					() -> LicenseManager.getInstance().validate(category));
			// The actual message is passed as the assertion message, so a failure shows it.
			assertTrue(e.getMessage().contains(category), e.getMessage());
		}
	}
}
