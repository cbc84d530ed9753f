package com.chemaxon.alchemist.configbuilder.ui;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Stand-in for the library's configuration builder panel, in plain Swing: the configured items in
 * a list, which the user adds to (from the items on offer), removes from and orders; a toolbar of
 * file actions; and its configuration handler. A configuration is valid when it has an item.
 */
public class ConfigBuilderPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ConfigurationHandler m_handler;

	private final DefaultListModel<Item> m_items = new DefaultListModel<>();

	private final JList<Item> m_list = new JList<>(m_items);

	private final JPanel m_side = new JPanel();

	private final JToolBar m_tools = new JToolBar();

	/**
	 * Stand-in plumbing: the panel of an editor.
	 *
	 * @param handler reads and writes the items
	 * @param names the names of the items on offer
	 * @param make makes a new item of a name
	 */
	public ConfigBuilderPanel(final ConfigurationHandler handler, final List<String> names,
			final Function<String, Item> make) {
		super(new BorderLayout());
		m_handler = handler;
		final JComboBox<String> offer = new JComboBox<>(names.toArray(new String[0]));
		final JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
		buttons.add(offer);
		buttons.add(button("Add", () -> {
			m_items.addElement(make.apply((String) offer.getSelectedItem()));
			m_list.setSelectedIndex(m_items.size() - 1);
		}));
		buttons.add(button("Remove", () -> {
			final int i = m_list.getSelectedIndex();
			if (i >= 0) {
				m_items.remove(i);
			}
		}));
		buttons.add(button("Up", () -> move(-1)));
		buttons.add(button("Down", () -> move(1)));
		m_side.setLayout(new BoxLayout(m_side, BoxLayout.Y_AXIS));
		m_side.add(buttons);
		m_tools.setFloatable(false);
		add(m_tools, BorderLayout.NORTH);
		add(new JScrollPane(m_list), BorderLayout.CENTER);
		add(m_side, BorderLayout.EAST);
	}

	private static JButton button(final String text, final Runnable r) {
		final JButton b = new JButton(text);
		b.addActionListener(e -> r.run());
		return b;
	}

	private void move(final int by) {
		final int i = m_list.getSelectedIndex(), j = i + by;
		if (i >= 0 && j >= 0 && j < m_items.size()) {
			m_items.add(j, m_items.remove(i));
			m_list.setSelectedIndex(j);
		}
	}

	/** Removes all items. */
	public void clear() {
		m_items.clear();
	}

	/** @param items items to add at the end, in order */
	public void addItems(final List<Item> items) {
		items.forEach(m_items::addElement);
	}

	/** @return the items, in order */
	public List<Item> getItemList() {
		return Collections.list(m_items.elements());
	}

	/** @return whether the configuration has an item */
	public boolean isValidConfiguration() {
		return !m_items.isEmpty();
	}

	/** @return the handler that reads and writes the items */
	public ConfigurationHandler getConfigurationHandler() {
		return m_handler;
	}

	/** @param c a component shown below the buttons */
	public void setCenterAccessory(final JComponent c) {
		m_side.add(c);
	}

	/**
	 * Stand-in plumbing: puts actions on the toolbar.
	 *
	 * @param actions the actions
	 */
	public void addToolBarActions(final List<Action> actions) {
		for (final Action a : actions) {
			final Component c = m_tools.add(a);
			c.setFocusable(false);
		}
	}
}
