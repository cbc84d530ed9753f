package jp.co.selnevio.cheminfo.jchem.jchemexternaltool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeModel;
import org.knime.core.node.port.PortType;

/**
 * Base of the nodes that run an external tool. It keeps the standard output and standard
 * error of the last run (and of the last failed run) for the views.
 */
public abstract class JChemExternalToolNodeModel extends NodeModel {

	private static final String OUTPUT_FILE = "execOutput";

	private static final String ERROR_FILE = "execErrout";

	private LinkedList<String> m_externalOutput = new LinkedList<String>();

	private LinkedList<String> m_externalError = new LinkedList<String>();

	private LinkedList<String> m_failedExternalOutput = new LinkedList<String>();

	private LinkedList<String> m_failedExternalError = new LinkedList<String>();

	/**
	 * @param inPortTypes the input ports
	 * @param outPortTypes the output ports
	 */
	protected JChemExternalToolNodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
		super(inPortTypes, outPortTypes);
	}

	protected final void setExternalOutput(final LinkedList<String> lines) {
		m_externalOutput = lines;
	}

	protected final void setExternalError(final LinkedList<String> lines) {
		m_externalError = lines;
	}

	protected final void setFailedExternalOutput(final LinkedList<String> lines) {
		m_failedExternalOutput = lines;
	}

	protected final void setFailedExternalError(final LinkedList<String> lines) {
		m_failedExternalError = lines;
	}

	/** @return the standard output of the last successful run */
	public LinkedList<String> getExternalOutput() {
		return m_externalOutput;
	}

	/** @return the standard error of the last successful run */
	public LinkedList<String> getExternalErrorOutput() {
		return m_externalError;
	}

	/** @return the standard output of the last failed run */
	public LinkedList<String> getFailedExternalOutput() {
		return m_failedExternalOutput;
	}

	/** @return the standard error of the last failed run */
	public LinkedList<String> getFailedExternalErrorOutput() {
		return m_failedExternalError;
	}

	@Override
	protected void reset() {
		m_externalOutput = new LinkedList<String>();
		m_externalError = new LinkedList<String>();
	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		m_externalOutput = read(new File(internDir, OUTPUT_FILE));
		m_externalError = read(new File(internDir, ERROR_FILE));
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		Files.write(new File(internDir, OUTPUT_FILE).toPath(), m_externalOutput, StandardCharsets.UTF_8);
		Files.write(new File(internDir, ERROR_FILE).toPath(), m_externalError, StandardCharsets.UTF_8);
	}

	private static LinkedList<String> read(final File file) throws IOException {
		if (!file.exists()) {
			return new LinkedList<String>();
		}
		return new LinkedList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}
}
