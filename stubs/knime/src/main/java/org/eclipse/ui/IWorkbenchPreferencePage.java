package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

/** Stand-in for Eclipse's IWorkbenchPreferencePage: a preference page the host initializes with init(). */
public interface IWorkbenchPreferencePage extends IPreferencePage {

	void init(IWorkbench workbench);
}
