package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbench: the host has no workbench; preference pages only receive this handle. */
public interface IWorkbench {
}
