package org.knime.core.node;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.workflow.FlowVariable;

/**
 * The host's engine (not a KNIME class): drives one node as KNIME does (factory to model, settings, configure,
 * execute, dialog, views), from this package so that the protected hooks of model, dialog and views are
 * reachable. The command line front end is org.knime.host.Main.
 */
public final class NodeEngine {

	private final NodeFactory<NodeModel> m_factory;

	private final NodeModel m_model;

	/** Creates the model through the factory and gives each input port its own hilite handler. */
	@SuppressWarnings("unchecked")
	public NodeEngine(final NodeFactory<? extends NodeModel> factory, final String name) {
		m_factory = (NodeFactory<NodeModel>) factory;
		m_model = m_factory.createNodeModel();
		m_model.m_warningListener = w -> System.err.println("WARN  " + name + " 0:1 " + w);
		for (int i = 0; i < m_model.getNrInPorts(); i++) {
			m_model.setNewInHiLiteHandler(i, new HiLiteHandler());
		}
	}

	/** Puts a flow variable on the node's stack, where model and dialog see it. */
	public void pushFlowVariable(final FlowVariable v) {
		m_model.m_flowVariables.put(v.getName(), v);
	}

	public NodeModel getModel() {
		return m_model;
	}

	public int getNrInPorts() {
		return m_model.getNrInPorts();
	}

	public int getNrOutPorts() {
		return m_model.getNrOutPorts();
	}

	public PortType getInPortType(final int i) {
		return m_model.getInPortType(i);
	}

	/** The model's current settings, as saveSettingsTo writes them. */
	public NodeSettings getSettings() {
		NodeSettings s = new NodeSettings("model");
		m_model.saveSettingsTo(s);
		return s;
	}

	public void loadSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_model.validateSettings(settings);
		m_model.loadValidatedSettingsFrom(settings);
	}

	/** Resets the model and configures it; null output specs are allowed, as in KNIME. */
	public PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		m_model.reset();
		PortObjectSpec[] out = m_model.configure(inSpecs);
		return out == null ? new PortObjectSpec[getNrOutPorts()] : out;
	}

	public PortObject[] execute(final PortObject[] in) throws Exception {
		PortObject[] out = m_model.execute(in, new ExecutionContext());
		if (out == null || out.length != getNrOutPorts()) {
			throw new IllegalStateException("Execute returned " + (out == null ? "null" : out.length + " outputs")
					+ " for " + getNrOutPorts() + " output ports");
		}
		return out;
	}

	/** The node's dialog, null if it has none. */
	public NodeDialogPane createDialog() {
		NodeDialogPane d = m_factory.hasDialog() ? m_factory.createNodeDialogPane() : null;
		if (d != null) {
			d.m_credentials = m_model.m_credentials;
		}
		return d;
	}

	/** Adds a workflow credential that the node and its dialog can read. */
	public void addCredentials(final String name, final String login, final String password) {
		m_model.m_credentials.add(new org.knime.core.node.workflow.Credentials(name, login, password));
	}

	/** Loads a dialog with the input data (data-aware dialog, all inputs given) or the input specs. */
	public void loadDialog(final NodeDialogPane dialog, final NodeSettingsRO settings, final PortObjectSpec[] specs,
			final PortObject[] data) throws NotConfigurableException {
		dialog.m_flowVariables.putAll(m_model.m_flowVariables);
		if (dialog instanceof DataAwareNodeDialogPane && data != null && java.util.Arrays.stream(data).allMatch(
				java.util.Objects::nonNull)) {
			((DataAwareNodeDialogPane) dialog).loadSettingsFrom(settings, data);
		} else {
			dialog.loadSettingsFrom(settings, specs);
		}
	}

	/** The dialog's settings, checked by the model's validateSettings. */
	public NodeSettings saveDialog(final NodeDialogPane dialog) throws InvalidSettingsException {
		NodeSettings s = new NodeSettings("model");
		dialog.saveSettingsTo(s);
		m_model.validateSettings(s);
		return s;
	}

	public int getNrViews() {
		return m_factory.getNrNodeViews();
	}

	public AbstractNodeView<?> createView(final int index) {
		return m_factory.createAbstractNodeView(index, m_model);
	}

	/** Opens a view; onClosed runs when the view is closed. */
	public static void openView(final AbstractNodeView<?> view, final String title, final Runnable onClosed) {
		view.m_onClosed = onClosed;
		view.openView(title);
	}
}
