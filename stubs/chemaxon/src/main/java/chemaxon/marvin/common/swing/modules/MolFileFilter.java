package chemaxon.marvin.common.swing.modules;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.filechooser.FileFilter;

/**
 * Stand-in for the library's structure file filter: a Swing file filter that accepts folders and
 * the files whose extension is one of a format's extensions, or of any readable structure
 * format ("ALL_STRUCTURE_FILES").
 */
public class MolFileFilter extends FileFilter {

	private final MFileFormat m_format;

	private final List<String> m_ext;

	/**
	 * @param kind "ALL_STRUCTURE_FILES": all formats read here
	 */
	public MolFileFilter(final String kind) {
		m_format = null;
		m_ext = Stream.of(MFileFormatUtil.findFormats(null, 2L, 258L)).flatMap(f -> Arrays.stream(f.getExtensions()))
				.toList();
	}

	/** @param format the format whose files are accepted */
	public MolFileFilter(final MFileFormat format) {
		m_format = format;
		m_ext = List.of(format.getExtensions());
	}

	/** @return the format's name, null for all structure files */
	public String getFormat() {
		return m_format == null ? null : m_format.getName();
	}

	@Override
	public boolean accept(final File f) {
		final String ext = MFileFormatUtil.getFileExtensionLC(f.getName());
		return f.isDirectory() || ext != null && m_ext.contains(ext.toLowerCase(Locale.ROOT));
	}

	@Override
	public String getDescription() {
		return (m_format == null ? "All structure files" : m_format.getDescription()) + " (*."
				+ String.join(", *.", m_ext) + ")";
	}
}
