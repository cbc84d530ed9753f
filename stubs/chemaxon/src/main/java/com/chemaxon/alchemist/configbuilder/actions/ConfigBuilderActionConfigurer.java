package com.chemaxon.alchemist.configbuilder.actions;

import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionConfigurer;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Stand-in for the library's configuration builder actions on one panel: reset (clear), open from
 * a file or a URL, save to a file, and copy to the clipboard, each through the panel's
 * configuration handler. A failure is shown in a message box.
 */
public class ConfigBuilderActionConfigurer implements ActionConfigurer {

	private static final Map<String, String> LABELS = Map.of("resetconfiguration", "Reset", "openconfiguration",
			"Open...", "saveconfiguration", "Save...", "openurlconfiguration", "Open URL...", "copyconfiguration", "Copy");

	private final Application m_app;

	private final String m_key;

	/**
	 * @param app the application
	 * @param key the key of the panel the actions work on
	 */
	public ConfigBuilderActionConfigurer(final Application app, final String key) {
		m_app = app;
		m_key = key;
	}

	@Override
	public Action create(final String name) {
		if (!LABELS.containsKey(name)) {
			return null;
		}
		return new AbstractAction(LABELS.get(name)) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				final Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
				try {
					run(name, parent);
				} catch (final Exception x) {
					JOptionPane.showMessageDialog(parent, x.getMessage(), LABELS.get(name), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
	}

	private void run(final String name, final Component parent) throws Exception {
		final ConfigBuilderPanel panel = ((ConfigBuilderSupport) m_app.getFeature(ConfigBuilderSupport.class)).get(m_key);
		final JFileChooser chooser = new JFileChooser();
		if (name.equals("resetconfiguration")) {
			panel.clear();
		} else if (name.equals("openconfiguration") && chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			try (InputStream in = new FileInputStream(chooser.getSelectedFile())) {
				read(panel, in);
			}
		} else if (name.equals("openurlconfiguration")) {
			final String url = JOptionPane.showInputDialog(parent, "URL of the configuration");
			if (url != null && !url.trim().isEmpty()) {
				try (InputStream in = new URL(url.trim()).openStream()) {
					read(panel, in);
				}
			}
		} else if (name.equals("saveconfiguration") && chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			try (OutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
				panel.getConfigurationHandler().writeConfiguration(panel.getItemList(), out);
			}
		} else if (name.equals("copyconfiguration")) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			panel.getConfigurationHandler().writeConfiguration(panel.getItemList(), out);
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new StringSelection(out.toString(StandardCharsets.UTF_8)), null);
		}
	}

	private static void read(final ConfigBuilderPanel panel, final InputStream in) {
		final List<Item> items = panel.getConfigurationHandler().readConfiguration(in);
		panel.clear();
		panel.addItems(items);
	}
}
