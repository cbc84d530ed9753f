package com.chemaxon.alchemist.framework.features.filesupport;

import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;

/**
 * Stand-in for the library's file support feature. Opening and saving configurations are the
 * configuration builder's actions here, so this feature adds nothing.
 */
public class FileSupport implements Feature {

	/** @param app the application */
	public FileSupport(final Application app) {
	}
}
