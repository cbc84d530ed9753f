package com.chemaxon.alchemist.standardizer;

import chemaxon.standardizer.StandardizerAction;
import chemaxon.standardizer.StandardizerUtil;
import chemaxon.standardizer.configuration.StandardizerConfiguration;
import chemaxon.standardizer.configuration.writer.StandardizerActionStringWriter;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's standardizer editor panel: the standardizer actions on offer, and a
 * handler that reads a configuration (XML or action string) and writes it as an action string.
 */
public final class ConfigurationBuilderPanelFactory {

	private ConfigurationBuilderPanelFactory() {
	}

	/** @return a new panel */
	public static ConfigBuilderPanel createStandardizerPanel() {
		return new ConfigBuilderPanel(new ConfigurationHandler() {
			@Override
			public void writeConfiguration(final List<Item> items, final OutputStream out) {
				final StandardizerConfiguration conf = new StandardizerConfiguration();
				for (final Item i : items) {
					conf.addAction(((StandardizerActionWrapper) i).getStandardizerAction());
				}
				new StandardizerActionStringWriter().writeConfiguration(conf, out);
			}

			@Override
			public List<Item> readConfiguration(final InputStream in) {
				try {
					final List<Item> items = new ArrayList<>();
					for (final StandardizerAction a : StandardizerUtil
							.initializeReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getConfiguration()
							.getActions()) {
						items.add(new StandardizerActionWrapper(a));
					}
					return items;
				} catch (final IOException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}, StandardizerAction.NAMES, name -> new StandardizerActionWrapper(new StandardizerAction(name)));
	}
}
