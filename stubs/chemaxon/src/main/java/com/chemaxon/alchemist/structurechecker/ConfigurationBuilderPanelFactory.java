package com.chemaxon.alchemist.structurechecker;

import chemaxon.checkers.StructureChecker;
import chemaxon.checkers.runner.configuration.reader.XMLBasedConfigurationReader;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the library's structure checker editor panel: the checkers on offer, and a handler
 * that reads and writes the XML configuration of {@link XMLBasedConfigurationReader}.
 */
public final class ConfigurationBuilderPanelFactory {

	private ConfigurationBuilderPanelFactory() {
	}

	/** @return a new panel */
	public static ConfigBuilderPanel createConfigBuilderPanel() {
		return new ConfigBuilderPanel(new ConfigurationHandler() {
			@Override
			public void writeConfiguration(final List<Item> items, final OutputStream out) {
				final StringBuilder sb = new StringBuilder("<checkers>\n");
				for (final Item i : items) {
					final StructureChecker c = (StructureChecker) i;
					sb.append("  <checker name=\"").append(c.getName()).append("\" fix=\"")
							.append(c.getDescriptor().getFixMode().name().toLowerCase(Locale.ROOT)).append("\"/>\n");
				}
				try {
					out.write(sb.append("</checkers>\n").toString().getBytes(StandardCharsets.UTF_8));
				} catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public List<Item> readConfiguration(final InputStream in) {
				try {
					return new ArrayList<>(new XMLBasedConfigurationReader(in).getCheckers());
				} catch (final IOException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}, StructureChecker.NAMES, StructureChecker::new);
	}
}
