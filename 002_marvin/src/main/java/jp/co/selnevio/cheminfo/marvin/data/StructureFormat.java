package jp.co.selnevio.cheminfo.marvin.data;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Molecule Format.
 *
 * @final
 */
public final class StructureFormat {

	/**
	 * The map of Molecule format.
	 * The map has been prepared at the static block.
	 */
	private static final Map<String, String> structureFormats = new LinkedHashMap<>();

	/**
	 * The static block.
	 * Prepared the map of Molecule format.
	 */
	static {
		// structure formats
		MFileFormat[] formats;

		// capability and type flags as raw bit masks
		formats = MFileFormatUtil.findFormats(null, 1L, 385L);
		// Formats are listed in the order findFormats returns them. Option variants are inserted
		// right after their base format so they list together.
		for (int i = 0; i < formats.length; i++) {
			structureFormats.put(formats[i].getName(), formats[i].getDescription());

			// CML:A
			if (formats[i].equals(MFileFormat.CML)) {
				// Keys such as a name plus ":A" are full format-and-options strings.
				// StructureCellFactory.create splits them at the first colon, so they yield the
				// same cell type as the base format.
				structureFormats.put(formats[i].getName() + ":A",
						formats[i].getDescription()
								+ " (Store atom attributes in arrays.)");
			}

			// SMILES:u, SMILES:0
			if (formats[i].equals(MFileFormat.SMILES)) {
				structureFormats.put(formats[i].getName() + ":u",
						formats[i].getDescription() + " (Unique SMILES)");
				structureFormats.put(formats[i].getName() + ":0",
						formats[i].getDescription() + " (Non-stereo)");
			}
		}

		// image formats
		formats = MFileFormatUtil.findFormats(null, 512L, 528L);
		for (int i = 0; i < formats.length; i++) {
			// skip OSRA
			if (formats[i].equals(MFileFormat.OSRA)) {
				// OSRA is never offered, even when the image format query returns it.
				continue;
			}

			// If an image format name already came from the structure list, put replaces its
			// description but keeps its original position.
			structureFormats.put(formats[i].getName(), formats[i].getDescription());
		}
	}

	/**
	 * private constructor.
	 */
	private StructureFormat() {
	}

	/**
	 * Returns the set of the Molecule format name.
	 *
	 * @return
	 *     the set of the Molecule format name.
	 */
	public static Set<String> getFormats() {
		return structureFormats.keySet();
	}

	/**
	 * Returns the collection of the Molecule format descriptions.
	 *
	 * @return
	 *     the collection of the Molecule format descriptions.
	 */
	public static Collection<String> getDescriptions() {
		return structureFormats.values();
	}

	/**
	 * Returns the description of the specified Molecule format name.
	 *
	 * @param format
	 *     the format name.
	 * @return
	 *     the description of the format name.
	 */
	public static String getDescription(final String format) {
		// Returns null for any name not registered here.
		return structureFormats.get(format);
	}
}
