package chemaxon.formats;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.util.Locale;
import java.util.regex.Pattern;

import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

/**
 * Stand-in for the library's format lookup helpers: formats by name, flags or file name, a
 * format guess from the text itself, and a linear text form of a molecule.
 */
public final class MFileFormatUtil {

	private static final Pattern PDB = Pattern.compile("(?m)^(HEADER|COMPND|ATOM  |HETATM|CRYST1)");

	private static final Pattern SD_FIELD = Pattern.compile("(?m)^>.*<.*>|^\\$\\$\\$\\$");

	private MFileFormatUtil() {
	}

	/**
	 * @param ext lower-case extension the formats must have, or null for any
	 * @param flags flag bits that must be set (see {@link MFileFormat})
	 * @param mask flag bits to compare
	 * @return the formats whose flags, masked, equal the given flags
	 */
	public static MFileFormat[] findFormats(final String ext, final long flags, final long mask) {
		return MFileFormat.ALL.stream()
				.filter(f -> (f.m_flags & mask) == flags && (ext == null || f.hasExtension(ext)))
				.toArray(MFileFormat[]::new);
	}

	/**
	 * @param fmt format name, optionally followed by ":options"
	 * @return the format, or null if unknown
	 */
	public static MFileFormat getFormat(final String fmt) {
		if (fmt == null) {
			return null;
		}
		final int colon = fmt.indexOf(':');
		final String name = (colon < 0 ? fmt : fmt.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
		return MFileFormat.ALL.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * @param file a file name
	 * @return its extension in lower case, or null if it has none
	 */
	public static String getFileExtensionLC(final String file) {
		final int dot = file.lastIndexOf('.');
		return dot < 0 || dot < Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) ? null
				: file.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * @param s a file name or URL
	 * @return the name of the format its extension names, or null
	 */
	public static String getMostLikelyMolFormat(final String s) {
		final String ext = getFileExtensionLC(s);
		if (ext != null) {
			for (final MFileFormat f : MFileFormat.ALL) {
				if (f.hasExtension(ext)) {
					return f.getName();
				}
			}
		}
		return null;
	}

	/**
	 * @param text structure text
	 * @return the format name the text looks like, or null
	 */
	static String guess(final String text) {
		final String s = text.trim();
		if (s.startsWith("<")) {
			return s.contains("MDocument") ? "mrv" : s.contains("molecule") || s.contains("reaction") ? "cml" : null;
		} else if (s.startsWith("$RXN")) {
			return "rxn";
		} else if (s.startsWith("InChI=")) {
			return "inchi";
		} else if (s.contains("@<TRIPOS>")) {
			return "mol2";
		} else if (s.contains("M  END")) {
			return SD_FIELD.matcher(s).find() ? "sdf" : "mol";
		} else if (PDB.matcher(s).find()) {
			return "pdb";
		}
		return !s.isEmpty() && s.lines().allMatch(l -> l.isBlank() || l.trim().split("\\s+").length <= 2)
				? "smiles" : null;
	}

	/**
	 * @param mol a molecule
	 * @return {text, format name}: its SMILES, or its SMARTS for a query that SMILES can't
	 *         express
	 * @throws MolExportException if neither can be written
	 */
	public static String[] convertToSmilingFormat(final Molecule mol) throws MolExportException {
		final String fmt = mol.cdk() instanceof QueryAtomContainer ? "smarts" : "smiles";
		return new String[] {(String) MolExporter.export(mol, fmt, ""), fmt};
	}
}
