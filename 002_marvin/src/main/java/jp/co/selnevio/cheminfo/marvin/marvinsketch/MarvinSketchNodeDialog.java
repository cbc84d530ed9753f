package jp.co.selnevio.cheminfo.marvin.marvinsketch;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.common.UserSettings;
import chemaxon.struc.Molecule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Node dialog of the "MarvinSketch" node.
 */
final class MarvinSketchNodeDialog extends MarvinNodeDialogPane {

	private final MSketchPane m_sketchPane;

	/**
	 * The same UserSettings instance is handed to the sketch pane. onClose saves the pane's
	 * settings.
	 */
	private final UserSettings m_settings = new UserSettings();

	private final OutputOptionsPanel m_outputOptionsPanel;

	/**
	 * New dialog pane for configuring the node. The dialog created here will
	 * show up when double clicking on a node in the editor.
	 */
	MarvinSketchNodeDialog() {
		// Create main collumn panel
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Create layout manager and constraint objects
		final JPanel sketchPanel = new JPanel();
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		sketchPanel.setLayout(gridbag);

		// Set the constraints
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;

		// Add Marvin Sketch pane
		m_sketchPane = new MSketchPane(m_settings);
		// no inner close button
		m_sketchPane.setCloseEnabled(false);
		addComponent(sketchPanel, m_sketchPane, gridbag, c);
		panel.add(sketchPanel);

		// add options tab
		addTab("Options", panel);

		// add second panel for output options
		m_outputOptionsPanel = new OutputOptionsPanel();
		addTab("Output options", m_outputOptionsPanel);
	}

	/**
	 * Called when the panel is about to be closed.
	 * This implementation saves the user settings.
	 */
	@Override
	public void onClose() {
		// Failures while saving the sketcher's user settings are swallowed, so closing the dialog
		// never fails because of them.
		try {
			final UserSettings settings = m_sketchPane.getUserSettings();
			settings.save("Created by Marvin Extensions");
		} catch (final Exception e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// populate Molcule property
		try {
			// A missing key opens an empty sketch. Unparsable text is caught below and also yields
			// an empty molecule, so the dialog still opens.
			final String molecule = settings.getString("molecule", null);
			m_sketchPane.setMol(molecule == null ? new Molecule()
					: MolImporter.importMol(molecule));
		} catch (final MolFormatException e) {
			m_sketchPane.setMol(new Molecule());
		}
		// populate option properties
		m_outputOptionsPanel.loadSettingsFrom(settings, specs);

	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// populate Molcule property
		try {
			final Molecule molecule = m_sketchPane.getMol();
			// Stored as an MRV string ("mrv:S"), the text that loadSettingsFrom later passes to
			// MolImporter.importMol.
			settings.addString("molecule",
					MolExporter.exportToFormat(molecule, "mrv:S"));
		} catch (final IOException e) {
			// On export failure an empty string is stored, so the "molecule" key is always written
			// and saving continues.
			settings.addString("molecule", "");
		}
		// populate option properties
		m_outputOptionsPanel.saveSettingsTo(settings);
	}
}
