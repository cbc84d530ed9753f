package com.chemaxon.alchemist.standardizer;

import chemaxon.standardizer.StandardizerAction;

import com.chemaxon.alchemist.configbuilder.Item;

/**
 * Stand-in for the library's standardizer editor item: one action, shown by its name.
 */
public class StandardizerActionWrapper implements Item {

	private final StandardizerAction m_action;

	/** @param action the action */
	public StandardizerActionWrapper(final StandardizerAction action) {
		m_action = action;
	}

	/** @return the action */
	public StandardizerAction getStandardizerAction() {
		return m_action;
	}

	@Override
	public String toString() {
		return m_action.getName();
	}
}
