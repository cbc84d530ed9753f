package com.chemaxon.alchemist.framework.features.actionsupport;

import javax.swing.Action;

/**
 * Stand-in for the library's action provider: gives actions by name.
 */
public interface ActionProvider {

	/**
	 * @param name an action name
	 * @return the action, or null if this provider has none of that name
	 */
	Action getAction(String name);
}
