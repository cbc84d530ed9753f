package org.knime.core.node.util;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Stand-in for KNIME's FileSystemBrowserExtension: the stand-in knows one browser, a local JFileChooser. */
public final class FileSystemBrowserExtension {

	private static final FileSystemBrowser LOCAL = new FileSystemBrowser() {
		@Override
		public boolean isCompatible() {
			return true;
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public String openDialogAndGetSelectedFileName(final FileSelectionMode mode, final DialogType type,
				final Component parent, final String forcedExtension, final String selectedFile,
				final String[] suffixes) {
			JFileChooser c = new JFileChooser(selectedFile == null ? null : new File(selectedFile));
			c.setFileSelectionMode(mode.getJFileChooserCode());
			String[] ext = Arrays.stream(suffixes == null ? new String[0] : suffixes).filter(s -> !s.isEmpty())
					.map(s -> s.replaceFirst("^\\.", "")).toArray(String[]::new);
			if (ext.length > 0) {
				c.setFileFilter(new FileNameExtensionFilter(String.join(", ", ext), ext));
			}
			int r = type == DialogType.SAVE_DIALOG ? c.showSaveDialog(parent) : c.showOpenDialog(parent);
			if (r != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			String path = c.getSelectedFile().getAbsolutePath();
			return forcedExtension != null && !path.endsWith(forcedExtension) ? path + forcedExtension : path;
		}
	};

	private FileSystemBrowserExtension() {
	}

	/**
	 * Gives only this one local file chooser, whereas KNIME gathers the browsers that plug-ins
	 * register through an extension point.
	 */
	public static List<FileSystemBrowser> collectFileSystemBrowsers() {
		return List.of(LOCAL);
	}
}
