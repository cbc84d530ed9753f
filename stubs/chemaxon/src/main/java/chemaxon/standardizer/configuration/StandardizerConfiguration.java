package chemaxon.standardizer.configuration;

import chemaxon.standardizer.StandardizerAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's standardizer configuration: the actions, in the order they are done.
 */
public class StandardizerConfiguration {

	private final List<StandardizerAction> m_actions = new ArrayList<>();

	/** @param action the next action */
	public void addAction(final StandardizerAction action) {
		m_actions.add(action);
	}

	/** @return the actions (live) */
	public List<StandardizerAction> getActions() {
		return m_actions;
	}
}
