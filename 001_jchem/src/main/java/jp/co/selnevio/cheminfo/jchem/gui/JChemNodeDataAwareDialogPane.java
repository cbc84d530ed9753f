/*
 * Places Swing components in a container laid out with a GridBagLayout, so dialog panes that
 * receive the input tables can lay out labels and controls with one shared constraints object.
 */
package jp.co.selnevio.cheminfo.jchem.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

import org.knime.core.node.DataAwareNodeDialogPane;

/**
 * Base for node dialogs that are handed the input tables: GridBag helpers.
 */
public abstract class JChemNodeDataAwareDialogPane extends DataAwareNodeDialogPane {

	protected void addLabel(final Container cont, final String text,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		addComponent(cont, new JLabel(text), gridbag, c);
	}

	protected void addComponent(final Container cont, final Component comp,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		// GridBagLayout stores a copy of the constraints, so callers can change and reuse the same
		// object for the next component.
		gridbag.setConstraints(comp, c);
		cont.add(comp);
	}
}
