package com.chemaxon.alchemist.framework.features.actionsupport;

import javax.swing.Action;

/**
 * Stand-in for the library's action configurer: makes the actions it knows by name.
 */
public interface ActionConfigurer {

	/**
	 * @param name an action name
	 * @return the action, or null if this configurer has none of that name
	 */
	Action create(String name);
}
