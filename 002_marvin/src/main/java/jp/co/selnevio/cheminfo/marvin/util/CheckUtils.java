/*
 * Checks the file and folder locations named in node settings, each failure raising an
 * InvalidSettingsException with a readable message. The file checks first test the name and its
 * format, by extension or by a recognised structure format. They then turn the name into a local
 * File through KNIME's FileUtil. A source must then be an existing readable file, and a
 * destination either a writable file or a new file in a writable folder. Separate checks cover an
 * external tool with its working folder, and the folder of a local database.
 */
package jp.co.selnevio.cheminfo.marvin.util;

import chemaxon.formats.MFileFormatUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.InvalidPathException;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.util.FileUtil;

/**
 * The checks of the file locations given in the node settings.
 * Each check throws an {@link InvalidSettingsException} with a readable message.
 *
 * @final
 */
public final class CheckUtils {

	/**
	 * Extensions are kept lower case because checkExtension lowercases the file's extension before
	 * comparing.
	 */
	private static final List<String> CONFIGURATION_EXTENSIONS = Arrays.asList("xml");

	private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "html", "htm", "txt",
			"xml", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt");

	private static final List<String> OFFICE_EXTENSIONS = Arrays.asList("docx", "pptx");

	private static final List<String> EXCEL_EXTENSIONS = Arrays.asList("xlsx", "xlsm");

	/**
	 * private constructor.
	 */
	private CheckUtils() {
	}

	/**
	 * The format is checked before the file system, so a blank or unsupported name is reported
	 * first.
	 */
	public static void checkStructureSourceFile(final String fileName) throws InvalidSettingsException {
		checkStructureFileFormat(fileName);
		checkReadable(toFile(fileName, "structure"), fileName);
	}

	public static void checkStructureFileFormat(final String fileName) throws InvalidSettingsException {
		checkName(fileName, "structure");
		// The format is guessed from the file name alone; null means no structure format matches
		// it.
		if (MFileFormatUtil.getMostLikelyMolFormat(fileName) == null) {
			throw new InvalidSettingsException("Unknown structure file format: " + fileName);
		}
	}

	/**
	 * A destination need not exist yet; checkWritable accepts a new file in a writable folder.
	 */
	public static void checkStructureDestinationFile(final String fileName) throws InvalidSettingsException {
		checkStructureFileFormat(fileName);
		checkWritable(toFile(fileName, "structure"), fileName);
	}

	public static void checkConfigurationSourceFile(final String fileName) throws InvalidSettingsException {
		checkConfigurationFileFormat(fileName);
		checkReadable(toFile(fileName, "configuration"), fileName);
	}

	public static void checkConfigurationFileFormat(final String fileName) throws InvalidSettingsException {
		checkExtension(fileName, "configuration", CONFIGURATION_EXTENSIONS);
	}

	public static void checkDocumentSourceFile(final String fileName) throws InvalidSettingsException {
		checkDocumentFileFormat(fileName);
		checkReadable(toFile(fileName, "document"), fileName);
	}

	public static void checkDocumentFileFormat(final String fileName) throws InvalidSettingsException {
		checkExtension(fileName, "document", DOCUMENT_EXTENSIONS);
	}

	public static void checkOfficeSourceFile(final String fileName) throws InvalidSettingsException {
		checkOfficeFileFormat(fileName);
		checkReadable(toFile(fileName, "Office"), fileName);
	}

	public static void checkOfficeFileFormat(final String fileName) throws InvalidSettingsException {
		checkExtension(fileName, "Office", OFFICE_EXTENSIONS);
	}

	public static void checkOfficeDestinationFile(final String fileName) throws InvalidSettingsException {
		checkOfficeFileFormat(fileName);
		checkWritable(toFile(fileName, "Office"), fileName);
	}

	public static void checkExcelDestinationFile(final String fileName) throws InvalidSettingsException {
		checkExcelFileFormat(fileName);
		checkWritable(toFile(fileName, "Excel"), fileName);
	}

	public static void checkExcelFileFormat(final String fileName) throws InvalidSettingsException {
		checkExtension(fileName, "Excel", EXCEL_EXTENSIONS);
	}

	/**
	 * Checks that the external tool is an executable file and the work folder a directory.
	 */
	public static void checkExternalToolSourceFile(final String cmdName, final String workDirName)
			throws InvalidSettingsException {
		// The tool must be a regular file that can be executed, and the working folder must
		// already exist.
		if (cmdName == null || cmdName.length() == 0) {
			throw new InvalidSettingsException("No external tool specified.");
		}
		File cmd = toFile(cmdName, "external tool");
		if (!cmd.isFile()) {
			throw new InvalidSettingsException("External tool does not exist: " + cmdName);
		}
		if (!cmd.canExecute()) {
			throw new InvalidSettingsException("External tool is not executable: " + cmdName);
		}
		if (workDirName == null || workDirName.length() == 0) {
			throw new InvalidSettingsException("No working directory specified.");
		}
		if (!toFile(workDirName, "working directory").isDirectory()) {
			throw new InvalidSettingsException("Working directory does not exist: " + workDirName);
		}
	}

	/**
	 * Checks the folder of the local database and returns it as the embedded database names it
	 * in a URL: the absolute path, with ";create=true", so that a new folder becomes a new
	 * database and an existing one is opened.
	 */
	public static String checkLocalDBDestinationDirectory(final String dirName) throws InvalidSettingsException {
		checkName(dirName, "local database");
		File dir = toFile(dirName, "local database");
		// An existing path must be a folder; a new path needs an existing parent folder. For
		// example, "/data/newdb" with "/data" present is accepted and returned as
		// "/data/newdb;create=true".
		if (dir.exists() ? !dir.isDirectory() : !dir.getAbsoluteFile().getParentFile().isDirectory()) {
			throw new InvalidSettingsException("Local database directory is invalid: " + dirName);
		}
		return dir.getAbsolutePath() + ";create=true";
	}

	private static void checkName(final String fileName, final String kind) throws InvalidSettingsException {
		// A name made only of spaces counts as empty.
		if (fileName == null || fileName.trim().length() == 0) {
			throw new InvalidSettingsException("No " + kind + " file specified.");
		}
	}

	private static void checkExtension(final String fileName, final String kind, final List<String> extensions)
			throws InvalidSettingsException {
		checkName(fileName, kind);
		// Only the text after the last dot is compared, case-insensitively: "a.tar.xml" gives
		// "xml", "REPORT.DOCX" gives "docx", and a name without a dot is rejected.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || !extensions.contains(fileName.substring(dot + 1).toLowerCase())) {
			throw new InvalidSettingsException("Unsupported " + kind + " file format: " + fileName
					+ " (expected " + extensions + ")");
		}
	}

	private static File toFile(final String fileName, final String kind) throws InvalidSettingsException {
		File file;
		try {
			// Passing through a URL accepts both plain paths and file URLs. A location that
			// resolves to no local file yields null, which the next check reports.
			file = FileUtil.getFileFromURL(FileUtil.toURL(fileName));
		} catch (MalformedURLException | InvalidPathException e) {
			throw new InvalidSettingsException("Invalid " + kind + " location: " + fileName);
		}
		if (file == null) {
			throw new InvalidSettingsException("Not a local " + kind + " file: " + fileName);
		}
		return file;
	}

	private static void checkReadable(final File file, final String fileName) throws InvalidSettingsException {
		// A folder fails here, since only regular files count.
		if (!file.isFile()) {
			throw new InvalidSettingsException("File does not exist: " + fileName);
		}
		if (!file.canRead()) {
			throw new InvalidSettingsException("File is not readable: " + fileName);
		}
	}

	private static void checkWritable(final File file, final String fileName) throws InvalidSettingsException {
		// The absolute form gives a relative name a parent folder to test.
		File parent = file.getAbsoluteFile().getParentFile();
		// An existing path must be a writable regular file; otherwise, the parent must be an
		// existing, writable folder.
		if (file.exists() ? !file.isFile() || !file.canWrite() : parent == null || !parent.isDirectory()
				|| !parent.canWrite()) {
			throw new InvalidSettingsException("File is not writable: " + fileName);
		}
	}
}
