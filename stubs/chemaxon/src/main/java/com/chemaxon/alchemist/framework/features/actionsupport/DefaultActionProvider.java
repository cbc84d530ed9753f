package com.chemaxon.alchemist.framework.features.actionsupport;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * Stand-in for the library's action provider that reads action definitions from a resource. The
 * stand-in's configurers name and label their actions themselves, so the resource is not read;
 * each action is made once.
 */
public class DefaultActionProvider implements ActionProvider {

	private final ActionConfigurer m_configurer;

	private final Map<String, Action> m_actions = new HashMap<>();

	/**
	 * @param resource the definitions' resource path
	 * @param configurer makes the actions
	 */
	public DefaultActionProvider(final String resource, final ActionConfigurer configurer) {
		m_configurer = configurer;
	}

	@Override
	public Action getAction(final String name) {
		return m_actions.computeIfAbsent(name, m_configurer::create);
	}
}
