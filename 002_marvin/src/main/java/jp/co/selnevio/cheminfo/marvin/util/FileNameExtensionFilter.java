package jp.co.selnevio.cheminfo.marvin.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter of a file chooser that accepts directories and the files with
 * one of the given extensions (case-insensitive).
 */
public class FileNameExtensionFilter extends FileFilter {

	/** The extensions, lower case and without the dot, in the order added. */
	private final List<String> m_extensions = new ArrayList<String>();

	private String m_description = "";

	/**
	 * Creates a filter with no extension.
	 */
	public FileNameExtensionFilter() {
	}

	/**
	 * Creates a filter for one extension.
	 *
	 * @param extension the extension without the dot, e.g. "xml"
	 * @param description the description shown by the file chooser
	 */
	public FileNameExtensionFilter(final String extension, final String description) {
		addExtension(extension);
		setDescription(description);
	}

	/**
	 * Adds an extension without the dot.
	 *
	 * @param extension the extension
	 */
	public void addExtension(final String extension) {
		m_extensions.add(extension.toLowerCase());
	}

	/**
	 * @param description the description shown by the file chooser
	 */
	public void setDescription(final String description) {
		m_description = description;
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	@Override
	public boolean accept(final File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && m_extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * @return the first extension with its dot, e.g. ".docx"
	 */
	public String getExtension() {
		return "." + m_extensions.get(0);
	}
}
