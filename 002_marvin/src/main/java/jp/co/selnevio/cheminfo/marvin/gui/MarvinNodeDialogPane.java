/*
 * Supplies KNIME node dialogs with Swing helpers. Two methods place a label or a component in a
 * GridBagLayout container, and two convert between a ButtonGroup selection and the action command
 * string of the chosen button.
 */
package jp.co.selnevio.cheminfo.marvin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;

import org.knime.core.node.NodeDialogPane;

public abstract class MarvinNodeDialogPane extends NodeDialogPane {

	protected void addLabel(final Container cont, final String text,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		final JLabel label = new JLabel(text);
		gridbag.setConstraints(label, c);
		cont.add(label);
	}

	protected void addComponent(final Container cont, final Component comp,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		// GridBagLayout.setConstraints stores a copy, so callers can reuse one constraints object
		// and change it between adds.
		gridbag.setConstraints(comp, c);
		cont.add(comp);
	}

	protected void setSelectedCommand(final ButtonGroup group,
			final String command) {
		final Enumeration<AbstractButton> buttons = group.getElements();
		while (buttons.hasMoreElements()) {
			final AbstractButton b = buttons.nextElement();
			// Only the first button with a matching command is selected; if none matches, the
			// group's selection is left as it was.
			if (b.getActionCommand().equals(command)) {
				group.setSelected(b.getModel(), true);
				break;
			}
		}
	}

	protected String getSelectionCommand(final ButtonGroup group) {
		final ButtonModel b = group.getSelection();
		return b.getActionCommand();
	}
}
