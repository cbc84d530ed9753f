package org.knime.core.node.port.inactive;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObject;

/** Stand-in for KNIME's InactiveBranchPortObject: what a port of an inactive branch carries. */
public final class InactiveBranchPortObject implements PortObject {

	public static final InactiveBranchPortObject INSTANCE = new InactiveBranchPortObject();

	private InactiveBranchPortObject() {
	}

	@Override
	public String getSummary() {
		return "Inactive branch";
	}

	@Override
	public InactiveBranchPortObjectSpec getSpec() {
		return InactiveBranchPortObjectSpec.INSTANCE;
	}

	@Override
	public JComponent[] getViews() {
		return new JComponent[0];
	}
}
