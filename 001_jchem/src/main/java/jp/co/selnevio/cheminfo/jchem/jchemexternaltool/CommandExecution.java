package jp.co.selnevio.cheminfo.jchem.jchemexternaltool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import org.knime.base.node.util.exttool.ViewUpdateNotice;
import org.knime.base.node.util.exttool.ViewUpdateNotice.ViewType;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Runs one external command. Each line the command writes to its standard output or
 * standard error is kept (the last {@link #MAX_LINES} of each) and sent to the observers
 * as a {@link ViewUpdateNotice}.
 */
@SuppressWarnings("deprecation")
public class CommandExecution extends Observable {

	/** The number of lines kept of each stream. */
	private static final int MAX_LINES = 1000;

	private final String[] m_cmds;

	private File m_execDir;

	private final LinkedList<String> m_stdOutput = new LinkedList<String>();

	private final LinkedList<String> m_stdError = new LinkedList<String>();

	/**
	 * @param cmds the executable followed by its arguments
	 */
	public CommandExecution(final String... cmds) {
		m_cmds = cmds;
	}

	/**
	 * @param dir the working directory of the command
	 */
	public void setExecutionDir(final File dir) {
		m_execDir = dir;
	}

	/**
	 * Runs the command and waits for it; a cancel of the execution destroys the process.
	 *
	 * @param exec the execution context checked for cancel
	 * @return the exit code of the command
	 * @throws Exception if the command can't be started or the execution is canceled
	 */
	public int execute(final ExecutionContext exec) throws Exception {
		final Process proc = new ProcessBuilder(m_cmds).directory(m_execDir).start();
		proc.getOutputStream().close();
		final Thread out = read(proc.getInputStream(), m_stdOutput, ViewType.stdout);
		final Thread err = read(proc.getErrorStream(), m_stdError, ViewType.stderr);
		try {
			while (!proc.waitFor(100, TimeUnit.MILLISECONDS)) {
				exec.checkCanceled();
			}
		} catch (final CanceledExecutionException e) {
			proc.destroyForcibly();
			throw e;
		}
		out.join();
		err.join();
		return proc.exitValue();
	}

	private Thread read(final InputStream in, final LinkedList<String> lines, final ViewType type) {
		final Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = reader.readLine()) != null) {
					synchronized (lines) {
						lines.add(line);
						if (lines.size() > MAX_LINES) {
							lines.removeFirst();
						}
					}
					final ViewUpdateNotice notice = new ViewUpdateNotice(type);
					notice.setNewLine(line);
					synchronized (this) {
						setChanged();
						notifyObservers(notice);
					}
				}
			} catch (final IOException e) {
				// the process ended
			}
		}, "CommandExecution-" + type);
		thread.start();
		return thread;
	}

	/**
	 * @return the last lines of the standard output
	 */
	public Collection<String> getStdOutput() {
		synchronized (m_stdOutput) {
			return new ArrayList<String>(m_stdOutput);
		}
	}

	/**
	 * @return the last lines of the standard error
	 */
	public Collection<String> getStdError() {
		synchronized (m_stdError) {
			return new ArrayList<String>(m_stdError);
		}
	}
}
