package org.knime.core.node.util;

import java.awt.Component;

import javax.swing.JFileChooser;

/** Stand-in for KNIME's FileSystemBrowser: a dialog to pick a file or folder. */
public interface FileSystemBrowser {

	/** What may be picked. */
	enum FileSelectionMode {
		FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES;

		public static FileSelectionMode fromJFileChooserCode(final int code) {
			return values()[code];
		}

		public int getJFileChooserCode() {
			return ordinal();
		}
	}

	/** Whether the dialog opens or saves. */
	enum DialogType {
		OPEN_DIALOG, SAVE_DIALOG;

		public static DialogType fromJFileChooserCode(final int code) {
			return code == JFileChooser.SAVE_DIALOG ? SAVE_DIALOG : OPEN_DIALOG;
		}
	}

	boolean isCompatible();

	int getPriority();

	/** The picked path, null if the dialog was cancelled. */
	String openDialogAndGetSelectedFileName(FileSelectionMode fileSelectionMode, DialogType dialogType,
			Component parent, String forcedFileExtensionOnSave, String selectedFile, String[] suffixes);
}
