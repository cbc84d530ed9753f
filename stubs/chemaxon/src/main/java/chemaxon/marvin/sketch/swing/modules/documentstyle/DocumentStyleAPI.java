package chemaxon.marvin.sketch.swing.modules.documentstyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the library's document styles (named drawing styles of the sketcher): a few named
 * styles, each giving the picture options it stands for (options that the picture writer of
 * {@code MolExporter} honours), as an option string that starts with ":".
 */
public class DocumentStyleAPI {

	private static final Map<String, String> STYLES = new LinkedHashMap<>();

	static {
		STYLES.put("Colour", ":cpk");
		STYLES.put("Black and white", ":mono");
	}

	/** @return the style names */
	public List<String> getAvailableStyles() {
		return List.copyOf(STYLES.keySet());
	}

	/**
	 * @param style a style name
	 * @return its picture options, e.g. ":mono"; empty for an unknown style
	 */
	public String getImageExportParameterStringForStyle(final String style) {
		return STYLES.getOrDefault(style, "");
	}
}
