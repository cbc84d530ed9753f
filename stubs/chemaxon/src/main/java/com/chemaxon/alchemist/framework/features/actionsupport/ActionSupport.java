package com.chemaxon.alchemist.framework.features.actionsupport;

import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;

import javax.swing.Action;

/**
 * Stand-in for the library's action support: the application's actions by name, from its
 * providers in order.
 */
public class ActionSupport implements Feature {

	private final ActionProvider[] m_providers;

	/**
	 * @param app the application
	 * @param providers the action providers
	 */
	public ActionSupport(final Application app, final ActionProvider[] providers) {
		m_providers = providers;
	}

	/**
	 * @param name an action name
	 * @return the action
	 * @throws IllegalArgumentException if no provider has it
	 */
	public Action getAction(final String name) {
		for (final ActionProvider p : m_providers) {
			final Action a = p.getAction(name);
			if (a != null) {
				return a;
			}
		}
		throw new IllegalArgumentException("No action " + name);
	}
}
