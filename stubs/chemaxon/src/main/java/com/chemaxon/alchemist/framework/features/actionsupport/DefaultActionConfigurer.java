package com.chemaxon.alchemist.framework.features.actionsupport;

import com.chemaxon.alchemist.framework.application.Application;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the library's application actions: "exit" closes the window it is used in.
 */
public class DefaultActionConfigurer implements ActionConfigurer {

	/** @param app the application */
	public DefaultActionConfigurer(final Application app) {
	}

	@Override
	public Action create(final String name) {
		if (!"exit".equals(name)) {
			return null;
		}
		return new AbstractAction("Exit") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				final Window w = e.getSource() instanceof Component
						? SwingUtilities.getWindowAncestor((Component) e.getSource()) : null;
				if (w != null) {
					w.dispose();
				}
			}
		};
	}
}
