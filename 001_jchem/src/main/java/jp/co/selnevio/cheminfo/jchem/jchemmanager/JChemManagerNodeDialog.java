/*
 * Builds and manages the settings for a JChem database connection: either a local database
 * directory, or a remote driver and URL, plus a property table name and either workflow
 * credentials or a login name and password. The constructor builds two grid-bag sub-panels and
 * wires listeners that switch which controls are enabled. loadSettingsFrom refills the combo boxes
 * from the node model's history lists and driver tables before it selects the stored values, and
 * saveSettingsTo writes the same keys back. The password field and m_passwordChanged share state:
 * only a password edited after loading is encrypted on save, and an untouched one is written back
 * as it was loaded.
 */
package jp.co.selnevio.cheminfo.jchem.jchemmanager;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.database.DatabaseDriverLoader;
import org.knime.core.node.util.ConvenientComboBoxRenderer;
import org.knime.core.node.util.FileSystemBrowser;
import org.knime.core.node.util.FileSystemBrowserExtension;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.util.FileUtil;
import org.knime.core.util.KnimeEncryption;

/**
 * <code>NodeDialog</code> for the "JChem Manager" node. Lets the user specifiy
 * a JChem database and its properties.
 */
final class JChemManagerNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Holds the "local" and "remote" radio buttons; their action commands are the values stored
	 * under "databaseType".
	 */
	private final ButtonGroup m_databaseType;

	/**
	 * Editable, and saved from its editor text, so a typed path that is not in the history list is
	 * still saved.
	 */
	private final JComboBox m_dirName;

	private final JButton m_browse;

	/**
	 * Driver names; choosing one overwrites the URL editor text with that driver's entry in
	 * JChemManagerNodeModel.URLS.
	 */
	private final JComboBox m_driver;

	private final JComboBox m_url;

	private final JTextField m_propertyTable;

	private final JTextField m_loginName;

	private final JPasswordField m_password;

	/**
	 * Becomes true on any edit of the password document, including setText calls. saveSettingsTo
	 * reads it to choose between encrypting the field or writing its text unchanged.
	 */
	private boolean m_passwordChanged;

	/**
	 * When selected, only the credential name is saved, and login name and password are omitted.
	 */
	private final JCheckBox m_useCred;

	private final JComboBox m_credName;

	/**
	 * Creates the dialog for the "JChem Database Manager" node.
	 */
	JChemManagerNodeDialog() {
		super();
		m_databaseType = new ButtonGroup();
		m_dirName = new JComboBox();
		m_browse = new JButton("Browse...");
		m_driver = new JComboBox();
		m_url = new JComboBox();
		m_propertyTable = new JTextField();
		m_loginName = new JTextField();
		m_password = new JPasswordField();
		m_passwordChanged = false;
		m_useCred = new JCheckBox();
		m_credName = new JComboBox();
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		final JRadioButton local = new JRadioButton("Local database");
		local.setActionCommand("local");
		m_databaseType.add(local);
		local.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				// 1 is ItemEvent.SELECTED, so the deselection event that the other button fires is
				// ignored and only the newly selected mode sets the enabled states.
				if (e.getStateChange() != 1) {
					return;
				}
				m_dirName.setEnabled(true);
				m_browse.setEnabled(true);
				// Local mode uses only the directory controls; the remote listener below applies
				// the opposite states.
				m_driver.setEnabled(false);
				m_url.setEnabled(false);
			}
		});
		final JRadioButton remote = new JRadioButton("Remote database");
		remote.setActionCommand("remote");
		m_databaseType.add(remote);
		remote.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() != 1) {
					return;
				}
				// Remote mode disables the directory controls and enables driver and URL.
				m_dirName.setEnabled(false);
				m_browse.setEnabled(false);
				m_driver.setEnabled(true);
				m_url.setEnabled(true);
			}
		});
		m_browse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Takes the editor text instead of the selected item, so a path typed but not yet
				// committed still seeds the dialog.
				final String selectedDir = m_dirName.getEditor().getItem()
						.toString();

				// With a node container in the current context, a plain Swing chooser is used.
				// Otherwise the compatible file system browser with the highest priority value is
				// used, and an IllegalStateException is thrown if there is none.
				if (NodeContext.getContext().getNodeContainer() != null) {
					final JFileChooser chooser = new JFileChooser();
					// The chooser starts in the parent folder of the current path. If the text
					// cannot be turned into a URL or local path, it keeps its default folder.
					if ((selectedDir != null) && (selectedDir.length() > 0)) {
						try {
							final URL url = FileUtil.toURL(selectedDir);
							final Path localPath = FileUtil
									.resolveToPath(url);
							if (localPath != null) {
								chooser.setCurrentDirectory(localPath.toFile()
										.getParentFile());
							}
						} catch (final InvalidPathException ipe) {
						} catch (final MalformedURLException murl) {
						} catch (final IOException ioe) {
						} catch (final URISyntaxException urise) {
						}
					}
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					// Only directories can be chosen, because a local database is given as a
					// folder.
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					final int returnVal = chooser
							.showOpenDialog(panel.getParent());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						final String newDir = chooser.getSelectedFile()
								.getAbsolutePath();
						// Removing first keeps each directory in the list once and moves a
						// repeated choice to the end before it is selected.
						m_dirName.removeItem(newDir);
						m_dirName.addItem(newDir);
						m_dirName.setSelectedItem(newDir);
					}
				} else {
					FileSystemBrowser browser = null;
					// The comparator subtracts b1's priority from b2's, so browsers sort by
					// descending priority and findFirst picks the highest.
					browser = (FileSystemBrowser) FileSystemBrowserExtension
							.collectFileSystemBrowsers()
							.stream()
							.filter(b -> b.isCompatible())
							.sorted((b1, b2) -> b2.getPriority()
									- b1.getPriority()).findFirst()
							.orElseThrow(() -> new IllegalStateException(
									"No applicable file system browser available"));
					final String[] suffixes = { "" };
					final String newDir = browser
							.openDialogAndGetSelectedFileName(
									FileSystemBrowser.FileSelectionMode
											.fromJFileChooserCode(JFileChooser.DIRECTORIES_ONLY),
									FileSystemBrowser.DialogType
											.fromJFileChooserCode(JFileChooser.OPEN_DIALOG),
									panel.getParent(), null, selectedDir,
									suffixes);
					// null when the dialog was cancelled
					if (newDir != null) {
						// Same de-duplicating update of the list as in the chooser branch.
						m_dirName.removeItem(newDir);
						m_dirName.addItem(newDir);
						m_dirName.setSelectedItem(newDir);
					}
				}
			}
		});
		m_driver.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final JComboBox cb = (JComboBox) e.getSource();
				final String driver = (String) cb.getSelectedItem();
				// Runs on every selection change, including those caused by loadSettingsFrom, so
				// any URL typed before is replaced.
				m_url.getEditor().setItem(JChemManagerNodeModel.URLS.get(driver));
			}
		});
		// All three callbacks only set the flag, so typing, deleting or a programmatic setText all
		// count as a change.
		final DocumentListener passwordListener = new DocumentListener() {

			/**
			 * {@inheritDoc}
			 *
			 * @see javax.swing.event.DocumentListener
			 *      #changedUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void changedUpdate(final DocumentEvent e) {
				m_passwordChanged = true;
			}

			/**
			 * {@inheritDoc}
			 *
			 * @see javax.swing.event.DocumentListener
			 *      #insertUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void insertUpdate(final DocumentEvent e) {
				m_passwordChanged = true;
			}

			/**
			 * {@inheritDoc}
			 *
			 * @see javax.swing.event.DocumentListener
			 *      #removeUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void removeUpdate(final DocumentEvent e) {
				m_passwordChanged = true;
			}
		};
		m_password.getDocument().addDocumentListener(passwordListener);
		final FocusListener focusListener = new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent e) {
				// On focus, a password that has not been edited since loading is cleared so the
				// user enters a new one. Clearing fires removeUpdate, which sets the flag, so the
				// field's later content is encrypted on save.
				if (!m_passwordChanged) {
					m_password.setText("");
				}
			}
		};
		m_password.addFocusListener(focusListener);
		m_useCred.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Re-applied on every toggle, so the credential combo and the login fields are
				// never enabled together.
				enableCredentials(m_useCred.isSelected());
			}
		});
		// The first sub-panel is a grid with the local radio button on row 0, the directory row on
		// row 1, the remote radio button on row 2, and driver and URL on rows 3 and 4.
		final JPanel dbPanel = SwingUtil
				.createSubPanel("Connecting to a Database");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		dbPanel.setLayout(gridbag);
		// One-pixel insets, applied to every cell of both grids.
		final int space = 1;
		c.insets = new Insets(space, space, space, space);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER lets the radio button span the whole row above its fields.
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(dbPanel, local, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(dbPanel, "Database location: ", gridbag, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		// The directory combo stretches horizontally in column 1, and the Browse button sits in
		// column 2 at a fixed width.
		m_dirName.setRenderer(new ConvenientComboBoxRenderer());
		m_dirName.setEditable(true);
		m_dirName.setPreferredSize(new Dimension(300, 20));
		m_dirName.setMinimumSize(new Dimension(300, 20));
		addComponent(dbPanel, m_dirName, gridbag, c);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		// Width is fixed at 80 while the button keeps its own preferred height.
		m_browse.setPreferredSize(new Dimension(80, m_browse
				.getPreferredSize().height));
		m_browse.setMinimumSize(new Dimension(80, m_browse.getPreferredSize().height));
		addComponent(dbPanel, m_browse, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(dbPanel, remote, gridbag, c);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(dbPanel, "Database: ", gridbag, c);
		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_driver.setEditable(false);
		// Starts disabled; the remote radio listener enables it.
		m_driver.setEnabled(false);
		m_driver.setPreferredSize(new Dimension(300, 20));
		m_driver.setMinimumSize(new Dimension(300, 20));
		addComponent(dbPanel, m_driver, gridbag, c);
		c.gridx = 0;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(dbPanel, "URL of database: ", gridbag, c);
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_url.setEditable(true);
		// Starts disabled like the driver combo, and is editable so a custom JDBC URL can be
		// typed.
		m_url.setEnabled(false);
		m_url.setPreferredSize(new Dimension(300, 20));
		m_url.setMinimumSize(new Dimension(300, 20));
		addComponent(dbPanel, m_url, gridbag, c);
		panel.add(dbPanel);
		// The second sub-panel puts labels in columns 0–1, the credential checkbox in column 1,
		// and the fields in column 2.
		final JPanel infoPanel = SwingUtil
				.createSubPanel("Connection properties");
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		infoPanel.setLayout(gridbag);
		c.insets = new Insets(space, space, space, space);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Spans two columns so the label covers the checkbox column of the credentials row and its
		// field lines up in column 2.
		c.gridwidth = 2;
		addLabel(infoPanel, "Property table: ", gridbag, c);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_propertyTable.setPreferredSize(new Dimension(300, 20));
		m_propertyTable.setMinimumSize(new Dimension(300, 20));
		// c is reused, so the field inherits gridwidth 2 from the label constraint above.
		addComponent(infoPanel, m_propertyTable, gridbag, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(infoPanel, "Workflow Credentials: ", gridbag, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(infoPanel, m_useCred, gridbag, c);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		m_credName.setEditable(false);
		// Starts disabled; loadSettingsFrom and enableCredentials set its state.
		m_credName.setEnabled(false);
		m_credName.setPreferredSize(new Dimension(300, 20));
		m_credName.setMinimumSize(new Dimension(300, 20));
		addComponent(infoPanel, m_credName, gridbag, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		addLabel(infoPanel, "Login name: ", gridbag, c);
		c.gridx = 2;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_loginName.setPreferredSize(new Dimension(300, 20));
		m_loginName.setMinimumSize(new Dimension(300, 20));
		addComponent(infoPanel, m_loginName, gridbag, c);
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		addLabel(infoPanel, "Password: ", gridbag, c);
		c.gridx = 2;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		m_password.setPreferredSize(new Dimension(300, 20));
		m_password.setMinimumSize(new Dimension(300, 20));
		addComponent(infoPanel, m_password, gridbag, c);
		panel.add(infoPanel);
		// Both sub-panels are stacked vertically on the single "Options" tab.
		addTab("Options", panel);
	}

	/**
	 * Enables/Disables the credentials related components in the
	 * dialog.
	 *
	 * @param useCred
	 *            The flag.
	 */
	private void enableCredentials(final boolean useCred) {
		// Credentials and login fields exclude each other: one side is enabled, the other
		// disabled.
		m_credName.setEnabled(useCred);
		m_loginName.setEnabled(!useCred);
		m_password.setEnabled(!useCred);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.knime.core.node.NodeDialogPane #loadSettingsFrom(
	 *      org.knime.core.node.NodeSettingsRO,
	 *      org.knime.core.data.DataTableSpec[])
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// A missing key falls back to "local".
		final String databaseType = settings.getString("databaseType", null);
		setSelectedCommand(m_databaseType, (databaseType == null) ? "local"
				: databaseType);
		// Lists are cleared before refilling, so repeated loads do not add duplicate entries.
		m_dirName.removeAllItems();
		for (final String databaseDir : JChemManagerNodeModel.DATABASE_DIRS.getHistory()) {
			m_dirName.addItem(databaseDir);
		}
		final String dirName = settings.getString("dir_name", null);
		m_dirName.setSelectedItem((dirName == null) ? "" : dirName);
		m_driver.removeAllItems();
		for (final String validDriver : JChemManagerNodeModel.VALID_DATABASE) {
			m_driver.addItem(validDriver);
		}
		// Extra drivers appear only if their DRIVERS value is among the loaded drivers and their
		// name is not already listed from VALID_DATABASE.
		final Set<String> loadedDriver = DatabaseDriverLoader
				.getLoadedDriver();
		for (final Map.Entry<String, String> driverEntry : JChemManagerNodeModel.DRIVERS
				.entrySet()) {
			if (loadedDriver.contains(driverEntry.getValue())
					&& !JChemManagerNodeModel.VALID_DATABASE.contains(driverEntry
							.getKey())) {
				m_driver.addItem(driverEntry.getKey());
			}
		}
		final String driver = settings.getString("driver", null);
		// Selecting the driver fires the driver listener, which rewrites the URL editor. That is
		// why the URL is set only after this step, or the template would replace the stored URL.
		m_driver.setSelectedItem((driver == null) ? "MS Access via ODBC"
				: driver);
		m_url.removeAllItems();
		for (final String databaseURL : JChemManagerNodeModel.DATABASE_URLS.getHistory()) {
			m_url.addItem(databaseURL);
		}
		final String url = settings.getString("url", null);
		// Default when no URL is stored.
		m_url.setSelectedItem((url == null) ? "jdbc:odbc[:odbc data source][;options]"
				: url);
		final String propertyTable = settings.getString("property_table", null);
		m_propertyTable
				.setText((propertyTable == null) ? "JChemProperties" : propertyTable);
		final Collection<String> creds = getCredentialsNames();
		m_credName.removeAllItems();
		// Without workflow credentials, the checkbox and the credential combo are disabled.
		if (!creds.isEmpty()) {
			m_useCred.setEnabled(true);
			m_credName.setEnabled(true);
			for (final String c : creds) {
				m_credName.addItem(c);
			}
		} else {
			m_useCred.setEnabled(false);
			m_credName.setEnabled(false);
		}
		// The presence of the key decides the mode, not its value, as long as the workflow has
		// credentials. saveSettingsTo writes it only when the checkbox is selected.
		final boolean useCredential = settings.containsKey("credential_name")
				&& !creds.isEmpty();
		enableCredentials(useCredential);
		if (useCredential) {
			final String credName = settings.getString("credential_name",
					null);
			// The combo is not editable, so a stored name that is not in the list leaves the
			// selection unchanged. The login and password fields keep what they held before.
			m_credName.setSelectedItem(credName);
			m_useCred.setSelected(true);
		} else {
			final String loginName = settings.getString("login_name", null);
			m_loginName.setText((loginName == null) ? ""
					: loginName);
			final String password = settings.getString("password", null);
			// setText fires document events that set the flag. The reset on the next line must
			// follow it so the loaded password counts as unchanged.
			m_password.setText((password == null) ? "" : password);
			m_passwordChanged = false;
			m_useCred.setSelected(false);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.knime.core.node.NodeDialogPane #saveSettingsTo(org.knime.core.node.NodeSettingsWO)
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// The mode, directory, driver, URL and property table are always written, whichever mode
		// is active.
		settings.addString("databaseType",
				getSelectionCommand(m_databaseType));
		// Editor text is saved so a directory typed but not picked from the list is kept.
		settings.addString("dir_name", m_dirName.getEditor()
				.getItem().toString());
		settings.addString("driver", m_driver.getSelectedItem().toString());
		settings.addString("url", m_url.getEditor().getItem()
				.toString());
		// Trimmed, so surrounding spaces are not stored in the table name.
		settings.addString("property_table", m_propertyTable.getText()
				.trim());
		final boolean useCredential = m_useCred.isSelected();
		// Only one branch's keys are written. loadSettingsFrom depends on this, because it tests
		// whether "credential_name" is present.
		if (useCredential) {
			settings.addString("credential_name",
					m_credName.getSelectedItem().toString());
		} else {
			settings.addString("login_name", m_loginName.getText().trim());
			if (m_passwordChanged) {
				try {
					// Only a password edited since loading is encrypted here; the else branch
					// stores the field text as it is.
					settings.addString("password", KnimeEncryption.encrypt(m_password.getPassword()));
				} catch (final Exception e) {
					// Any failure to encrypt becomes an InvalidSettingsException, so the settings
					// are not saved.
					throw new InvalidSettingsException(
							"Could not encrypt password.");
				}
			} else {
				// password unchanged since loading, i.e. still encrypted
				settings.addString("password", new String(m_password
						.getPassword()));
			}
		}
	}

}
