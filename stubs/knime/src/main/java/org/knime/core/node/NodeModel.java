package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * Stand-in for KNIME's NodeModel: what a node computes. The host ({@link NodeEngine}) drives its protected hooks;
 * the table forms of configure and execute are reached through the port object forms, as in KNIME.
 */
public abstract class NodeModel {

	private final PortType[] m_in;

	private final PortType[] m_out;

	private final HiLiteHandler[] m_inHiLite;

	private final HiLiteHandler m_outHiLite = new HiLiteHandler();

	final List<AbstractNodeView<?>> m_views = new CopyOnWriteArrayList<>();

	Consumer<String> m_warningListener;

	private String m_warning;

	/** The flow variables on the node's stack, by name; the host fills it. */
	final Map<String, FlowVariable> m_flowVariables = new LinkedHashMap<>();
	CredentialsProvider m_credentials = new CredentialsProvider();

	protected NodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
		this(tablePorts(nrInDataPorts), tablePorts(nrOutDataPorts));
	}

	protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
		m_in = inPortTypes.clone();
		m_out = outPortTypes.clone();
		m_inHiLite = new HiLiteHandler[m_in.length];
	}

	private static PortType[] tablePorts(final int n) {
		PortType[] p = new PortType[n];
		Arrays.fill(p, BufferedDataTable.TYPE);
		return p;
	}

	protected final int getNrInPorts() {
		return m_in.length;
	}

	protected final int getNrOutPorts() {
		return m_out.length;
	}

	final PortType getInPortType(final int i) {
		return m_in[i];
	}

	final PortType getOutPortType(final int i) {
		return m_out[i];
	}

	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
		BufferedDataTable[] in = new BufferedDataTable[inObjects.length];
		for (int i = 0; i < in.length; i++) {
			in[i] = (BufferedDataTable) inObjects[i];
		}
		return execute(in, exec);
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		throw new IOException("NodeModel.execute() implementation missing!");
	}

	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		DataTableSpec[] in = new DataTableSpec[inSpecs.length];
		for (int i = 0; i < in.length; i++) {
			in[i] = inSpecs[i] instanceof DataTableSpec ? (DataTableSpec) inSpecs[i] : null;
		}
		return configure(in);
	}

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		throw new InvalidSettingsException("NodeModel.configure() implementation missing!");
	}

	protected abstract void saveSettingsTo(NodeSettingsWO settings);

	protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

	protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

	protected abstract void reset();

	protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException;

	protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException;

	/** Sets the node's warning; the host shows it on stderr. */
	protected final void setWarningMessage(final String warning) {
		m_warning = warning;
		if (warning != null && m_warningListener != null) {
			m_warningListener.accept(warning);
		}
	}

	final String getWarningMessage() {
		return m_warning;
	}

	/** The flow variables the node sees, by name. */
	protected final Map<String, FlowVariable> getAvailableFlowVariables() {
		return Collections.unmodifiableMap(m_flowVariables);
	}

	/** The value of the string variable name; NoSuchElementException if there is none. */
	protected final String peekFlowVariableString(final String name) {
		FlowVariable v = m_flowVariables.get(name);
		if (v == null || v.getType() != FlowVariable.Type.STRING) {
			throw new NoSuchElementException("No flow variable of type String with name \"" + name + "\"");
		}
		return v.getStringValue();
	}

	/** The value of the int variable name; NoSuchElementException if there is none. */
	protected final int peekFlowVariableInt(final String name) {
		FlowVariable v = m_flowVariables.get(name);
		if (v == null || v.getType() != FlowVariable.Type.INTEGER) {
			throw new NoSuchElementException("No flow variable of type Integer with name \"" + name + "\"");
		}
		return Integer.parseInt(v.getStringValue());
	}

	/** The value of the double variable name; NoSuchElementException if there is none. */
	protected final double peekFlowVariableDouble(final String name) {
		FlowVariable v = m_flowVariables.get(name);
		if (v == null || v.getType() != FlowVariable.Type.DOUBLE) {
			throw new NoSuchElementException("No flow variable of type Double with name \"" + name + "\"");
		}
		return Double.parseDouble(v.getStringValue());
	}

	/** The workflow credentials (given to the host as cred:NAME=LOGIN:PASSWORD). */
	protected final CredentialsProvider getCredentialsProvider() {
		return m_credentials;
	}

	/** Passes the argument to {@code updateModel} of each open view. */
	protected final void notifyViews(final Object arg) {
		for (AbstractNodeView<?> v : m_views) {
			v.updateModel(arg);
		}
	}

	public final HiLiteHandler getInHiLiteHandler(final int inIndex) {
		return m_inHiLite[inIndex];
	}

	final void setNewInHiLiteHandler(final int inIndex, final HiLiteHandler hdl) {
		m_inHiLite[inIndex] = hdl;
		setInHiLiteHandler(inIndex, hdl);
	}

	protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
	}

	/** The first input's handler, or the node's own one if it has no input. */
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		return m_inHiLite.length > 0 ? m_inHiLite[0] : m_outHiLite;
	}

	public InputPortRole[] getInputPortRoles() {
		InputPortRole[] r = new InputPortRole[m_in.length];
		Arrays.fill(r, InputPortRole.NONDISTRIBUTED_NONSTREAMABLE);
		return r;
	}

	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole[] r = new OutputPortRole[m_out.length];
		Arrays.fill(r, OutputPortRole.NONDISTRIBUTED);
		return r;
	}

	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo,
			final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		return new StreamableOperator() {
			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec) {
				throw new UnsupportedOperationException(getClass().getSimpleName() + " is not streamable");
			}
		};
	}
}
