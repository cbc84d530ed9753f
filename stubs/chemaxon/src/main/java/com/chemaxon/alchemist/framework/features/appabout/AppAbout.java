package com.chemaxon.alchemist.framework.features.appabout;

import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;

/**
 * Stand-in for the library's about box feature. The stand-in shows no about box.
 */
public class AppAbout implements Feature {

	/** @param app the application */
	public AppAbout(final Application app) {
	}
}
