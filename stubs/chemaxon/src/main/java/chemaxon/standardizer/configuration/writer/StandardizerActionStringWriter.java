package chemaxon.standardizer.configuration.writer;

import chemaxon.standardizer.StandardizerAction;
import chemaxon.standardizer.configuration.StandardizerConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Stand-in for the library's action string writer: the action names joined by "..".
 */
public class StandardizerActionStringWriter implements StandardizerConfigurationWriter {

	@Override
	public void writeConfiguration(final StandardizerConfiguration conf, final OutputStream out) {
		try {
			out.write(conf.getActions().stream().map(StandardizerAction::getName).collect(Collectors.joining(".."))
					.getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
