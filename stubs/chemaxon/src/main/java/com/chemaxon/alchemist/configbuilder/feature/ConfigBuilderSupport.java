package com.chemaxon.alchemist.configbuilder.feature;

import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * Stand-in for the library's configuration builder feature: the application's builder panels by
 * key, and their file toolbars.
 */
public class ConfigBuilderSupport implements Feature {

	private final Application m_app;

	private final Map<String, ConfigBuilderPanel> m_panels = new HashMap<>();

	/** @param app the application */
	public ConfigBuilderSupport(final Application app) {
		m_app = app;
	}

	/**
	 * @param key the panel's key
	 * @param panel the panel
	 */
	public void put(final String key, final ConfigBuilderPanel panel) {
		m_panels.put(key, panel);
	}

	/**
	 * @param key a panel's key
	 * @return the panel, or null
	 */
	public ConfigBuilderPanel get(final String key) {
		return m_panels.get(key);
	}

	/**
	 * Puts the named actions of the application's action support on the panel's toolbar.
	 *
	 * @param key the panel's key
	 * @param names the action names
	 */
	public void addFileSupportPanel(final String key, final String[] names) {
		final ActionSupport actions = (ActionSupport) m_app.getFeature(ActionSupport.class);
		final List<Action> list = new ArrayList<>();
		for (final String name : names) {
			list.add(actions.getAction(name));
		}
		get(key).addToolBarActions(list);
	}
}
