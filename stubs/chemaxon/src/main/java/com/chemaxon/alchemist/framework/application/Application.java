package com.chemaxon.alchemist.framework.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Stand-in for the library's editor application: the features it is made of, found by class, and
 * its exit action. The stand-in has no window of its own; the panels of its features are shown
 * where the caller puts them.
 */
public class Application {

	private final List<Feature> m_features = new ArrayList<>();

	private Action m_exit;

	/** @param f a feature */
	public void addFeature(final Feature f) {
		m_features.add(f);
	}

	/**
	 * @param c a feature class
	 * @return the first feature of that class, or null
	 */
	public Feature getFeature(final Class<?> c) {
		for (final Feature f : m_features) {
			if (c.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/** @param exit the action that ends the application */
	public void setExitAction(final Action exit) {
		m_exit = exit;
	}
}
