/*
 * Checks that starting the project's bundles copies the Marvin preference defaults into the static
 * defaults of the sketch node model and the view. It also checks that later changes to the
 * preference store, and resets to default, reach those statics.
 */
package jp.co.selnevio.cheminfo.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.selnevio.cheminfo.marvin.marvinsketch.MarvinSketchNodeModel;
import jp.co.selnevio.cheminfo.marvin.marvinview.MarvinViewNodeView;
import jp.co.selnevio.cheminfo.marvin.preference.MarvinPreferenceInitializer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.host.Parts;

class MarvinNodePluginTest {

	@Test
	void startWiresThePreferenceDefaultsIntoTheNodesAndKeepsThemInStep(@TempDir final Path home) throws Exception {
		// The home directory is pointed at the temporary folder, so anything the start writes
		// under it stays there.
		System.setProperty("user.home", home.toString());
		// The statics are set to values no default has, so the asserts after start prove that
		// start wrote them.
		MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE = "";
		MarvinViewNodeView.DEFAULT_LAYOUT = -1;

		// the host starts the bundles of the project as OSGi would
		Parts.start(Paths.get("..").toAbsolutePath().normalize());

		// After start, the statics hold the preference defaults.
		assertEquals("MrvCell", MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE);
		assertEquals(0, MarvinViewNodeView.DEFAULT_LAYOUT);
		IPreferenceStore store = MarvinNodePlugin.getDefault().getPreferenceStore();
		store.setValue(MarvinPreferenceInitializer.MARVINSKETCH_DEFAULT_TYPE, "SdfCell");
		store.setValue(MarvinPreferenceInitializer.MARVINVIEW_LAYOUT, 2);
		// Store changes reach the statics without restarting anything.
		assertEquals("SdfCell", MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE);
		assertEquals(2, MarvinViewNodeView.DEFAULT_LAYOUT);
		store.setToDefault(MarvinPreferenceInitializer.MARVINSKETCH_DEFAULT_TYPE);
		store.setToDefault(MarvinPreferenceInitializer.MARVINVIEW_LAYOUT);
		// Resetting the key to its default restores the default type.
		assertEquals("MrvCell", MarvinSketchNodeModel.DEFAULT_STRUCTURE_TYPE);
	}
}
