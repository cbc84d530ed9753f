package org.knime.core.node;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.knime.core.node.workflow.FlowVariable;

/**
 * Stand-in for KNIME's FlowVariableModelButton: a button that lets the user choose the flow variable (of the
 * setting's type) that controls a setting, or none.
 */
public class FlowVariableModelButton extends JButton {

	private static final long serialVersionUID = 1L;

	private static final String NONE = "(none)";

	public FlowVariableModelButton(final FlowVariableModel model) {
		super("v=?");
		setToolTipText("Control \"" + model.getKeys()[0] + "\" by a flow variable");
		addActionListener(e -> {
			String[] names = java.util.stream.Stream.concat(java.util.stream.Stream.of(NONE), model.getPane()
					.getAvailableFlowVariables().values().stream().filter(v -> v.getType() == model.getType()).map(
							FlowVariable::getName)).toArray(String[]::new);
			Object c = JOptionPane.showInputDialog(this, "Flow variable for \"" + model.getKeys()[0] + "\":",
					"Flow variable", JOptionPane.PLAIN_MESSAGE, null, names, model.isVariableReplacementEnabled()
							? model.getInputVariableName() : NONE);
			if (c != null) {
				model.setInputVariableName(c.equals(NONE) ? null : c.toString());
			}
		});
	}
}
