/*
 * Checks the settings checks on file paths, which report bad input as InvalidSettingsException
 * with a fixed wording. The helper `refused` asserts the exception type and that the message
 * contains a given phrase. The tests cover structure source files, Office and Excel formats, an
 * Excel destination, an external tool with its working folder, and a local database folder. The
 * database folder check turns the path into an absolute connection string.
 */
package jp.co.selnevio.cheminfo.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;
import org.knime.core.node.InvalidSettingsException;

class CheckUtilsTest {

	@TempDir
	File dir;

	/**
	 * The actual message is the assertion's failure text, so a wrong wording shows what was
	 * received.
	 */
	private static void refused(final String expected, final Executable check) {
		InvalidSettingsException e = assertThrows(InvalidSettingsException.class, check);
		assertTrue(e.getMessage().contains(expected), e.getMessage());
	}

	@Test
	void sourceFilesMustExistWithAKnownFormat() throws Exception {
		File sdf = new File(dir, "a.sdf");
		Files.writeString(sdf.toPath(), "x");
		// The file holds only "x", yet it passes, so the format is judged from the ".sdf"
		// extension, not from the content.
		CheckUtils.checkStructureSourceFile(sdf.getPath());
		refused("does not exist", () -> CheckUtils.checkStructureSourceFile(new File(dir, "b.sdf").getPath()));
		// "a.qqq" does not exist either, but the unknown extension is what gets reported.
		refused("Unknown structure file format", () -> CheckUtils.checkStructureSourceFile(new File(dir, "a.qqq").getPath()));
		refused("No structure file", () -> CheckUtils.checkStructureFileFormat(""));
		refused("Unsupported Office file format", () -> CheckUtils.checkOfficeFileFormat("report.doc"));
		// The upper-case "XLSM" is accepted, so the extension check ignores case.
		CheckUtils.checkExcelFileFormat("book.XLSM");
		// The parent folders "no/such" don't exist, so the destination can't be written.
		refused("not writable", () -> CheckUtils.checkExcelDestinationFile(new File(dir, "no/such/book.xlsx").getPath()));
	}

	@Test
	void externalToolMustBeExecutableWithAWorkFolder() throws Exception {
		File tool = new File(dir, "tool.sh");
		Files.writeString(tool.toPath(), "#!/bin/sh\n");
		// A newly written file has no execute permission, so it is refused until the permission is
		// set.
		refused("not executable", () -> CheckUtils.checkExternalToolSourceFile(tool.getPath(), dir.getPath()));
		tool.setExecutable(true);
		CheckUtils.checkExternalToolSourceFile(tool.getPath(), dir.getPath());
		refused("No external tool", () -> CheckUtils.checkExternalToolSourceFile("", dir.getPath()));
		// The temp folder exists but is a directory, and a directory does not count as a tool
		// file.
		refused("does not exist", () -> CheckUtils.checkExternalToolSourceFile(dir.getPath(), dir.getPath()));
		refused("Working directory does not exist",
				() -> CheckUtils.checkExternalToolSourceFile(tool.getPath(), new File(dir, "none").getPath()));
	}

	@Test
	void localDatabaseFolderIsReturnedAsAnAbsolutePath() throws Exception {
		File db = new File(dir, "db");
		// The folder "db" does not exist yet but its parent does; the result is its absolute path
		// with ";create=true" appended.
		assertEquals(db.getAbsolutePath() + ";create=true", CheckUtils.checkLocalDBDestinationDirectory(db.getPath()));
		// The parent "x" is missing, so "x/y" can't be created and is refused.
		refused("invalid", () -> CheckUtils.checkLocalDBDestinationDirectory(new File(dir, "x/y").getPath()));
	}
}
