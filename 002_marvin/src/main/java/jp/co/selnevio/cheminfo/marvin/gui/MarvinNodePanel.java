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
import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Abstract Node panel class
 * 
 */
public abstract class MarvinNodePanel extends JPanel {

	private static final long serialVersionUID = 9025411843227554349L;

	/**
	 * GridBagLayout.setConstraints stores a copy of c, so callers may reuse and mutate one
	 * constraints object between calls.
	 */
	protected void addLabel(final Container cont, final String text,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		final JLabel label = new JLabel(text);
		gridbag.setConstraints(label, c);
		cont.add(label);
	}

	protected void addComponent(final Container cont, final Component comp,
			final GridBagLayout gridbag, final GridBagConstraints c) {
		gridbag.setConstraints(comp, c);
		cont.add(comp);
	}

	protected void setSelectedCommand(final ButtonGroup group,
			final String command) {
		final Enumeration<AbstractButton> buttons = group.getElements();
		while (buttons.hasMoreElements()) {
			final AbstractButton b = buttons.nextElement();
			// Only the first match is selected. If nothing matches, the selection stays as it was
			// and no exception is raised.
			if (b.getActionCommand().equals(command)) {
				group.setSelected(b.getModel(), true);
				break;
			}
		}
	}

	protected String getSelectionCommand(final ButtonGroup group) {
		final ButtonModel b = group.getSelection();
		// Throws NullPointerException when the group has no selection. Callers need a selected
		// button first.
		return b.getActionCommand();
	}

	/**
	 * Initializes the components of this panel with the settings passed as
	 * argument. Subclasses must override this method if they require
	 * configuration; this default implementation always throws.
	 * 
	 * @param settings
	 *            the node settings
	 * @param specs
	 *            the specs of the models data inports
	 * @throws NotConfigurableException
	 *             if the node can currently not be configured
	 */
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final PortObjectSpec[] specs) throws NotConfigurableException {
		// Thrown unconditionally, so a subclass that needs configuration must override this
		// method.
		throw new NotConfigurableException(
				"NodeDialogPane.loadSettingsFrom() implementation missing!");
	}

	/**
	 * Called to extract the user defined settings from the components and store
	 * them in <code>settings</code>.
	 * 
	 * @param settings
	 *            to store the settings to
	 * @throws InvalidSettingsException
	 *             if the settings cannot be transferred from the GUI components
	 *             to <code>settings</code>
	 */
	protected abstract void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException;
}
