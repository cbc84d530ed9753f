/*
 * Converts between the item list of a configuration builder panel and a serialized standardizer
 * configuration. writeConfiguration collects the StandardizerAction held by each wrapped item into
 * one StandardizerConfiguration and hands it to the shared writer. readConfiguration parses a
 * whole stream through StandardizerUtil and wraps each resulting action back into an item, keeping
 * the order. The writer and the file filter are created once per handler and reused by every call.
 */
package jp.co.selnevio.cheminfo.jchem.standardizer;

import chemaxon.standardizer.StandardizerAction;
import chemaxon.standardizer.StandardizerUtil;
import chemaxon.standardizer.configuration.StandardizerConfiguration;
import chemaxon.standardizer.configuration.reader.StandardizerConfigurationReader;
import chemaxon.standardizer.configuration.writer.StandardizerActionStringWriter;
import chemaxon.standardizer.configuration.writer.StandardizerConfigurationWriter;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.standardizer.StandardizerActionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.IOUtils;

/**
 * Reads a standardizer configuration: Supports the reading and writing of
 * standardizer action string configurations. Supported configuration types are
 * "xml" and "txt".
 * 
 */
class StandardizerConfigurationHandler implements ConfigurationHandler {

	/**
	 * Used when choosing configuration files by extension; only names ending in txt match this
	 * filter.
	 */
	private final FileFilter fileFilter = new FileNameExtensionFilter("Standardizer configuration file (*.txt)", "txt");

	private final StandardizerConfigurationWriter writer = new StandardizerActionStringWriter();

	@Override
	public void writeConfiguration(List<Item> items, OutputStream outputStream) {
		StandardizerConfiguration configuration = new StandardizerConfiguration();
		for (Item item : items) {
			// Items that are not StandardizerActionWrapper instances are logged as warnings and
			// left out, so the written configuration can hold fewer actions than the list has
			// items; an empty list writes an empty configuration.
			if (item instanceof StandardizerActionWrapper) {
				StandardizerAction action = ((StandardizerActionWrapper) item).getStandardizerAction();
				configuration.addAction(action);
			}
			else {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                                                    "Can not write item, it is not a wrapped standardizer action: " + item);
			}
		}
		writer.writeConfiguration(configuration, outputStream);
	}

	@Override
	public List<Item> readConfiguration(InputStream input) {
		try {
			// The entire stream is read into one string before parsing, so the stream is consumed
			// to its end; it is not closed here.
			StandardizerConfigurationReader reader =
                                                    StandardizerUtil.initializeReader(IOUtils.toString(input));
			List<StandardizerAction> actionList = reader.getConfiguration().getActions();
			List<Item> wrapperList = new ArrayList<Item>(actionList.size());
			for (StandardizerAction action : actionList) {
				wrapperList.add(new StandardizerActionWrapper(action));
			}
			return wrapperList;
		}
		catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                                            "Standardizer XML or action string parser input error: ", e);
			throw new IllegalArgumentException(
                            "The provided XML or action string configuration is not valid! Cause:\n" + e.getMessage());
		}
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

}
