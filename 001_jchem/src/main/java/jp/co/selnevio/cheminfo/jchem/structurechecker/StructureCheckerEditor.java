/*
 * Assembles a configuration-editor application around one config builder panel, stored in
 * ConfigBuilderSupport under the key DEFAULT. The constructor adds the features in a fixed order:
 * a customizer read from the given stream, actions from two XML action files, an about box, file
 * support and the config builder support. It then attaches file buttons and a reset button to that
 * panel and sets the exit action. getPanel looks the panel up again through the registered
 * feature, so it only works after the constructor has run.
 */
package jp.co.selnevio.cheminfo.jchem.structurechecker;

import com.chemaxon.alchemist.configbuilder.actions.ConfigBuilderActionConfigurer;
import com.chemaxon.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionProvider;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionSupport;
import com.chemaxon.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.chemaxon.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.chemaxon.alchemist.framework.features.appabout.AppAbout;
import com.chemaxon.alchemist.framework.features.customizer.Customizer;
import com.chemaxon.alchemist.framework.features.filesupport.FileSupport;
import com.chemaxon.alchemist.framework.features.workflow.Stage;
import com.chemaxon.alchemist.structurechecker.ConfigurationBuilderPanelFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

class StructureCheckerEditor extends Application {

	/**
	 * Key for the single config builder panel; the action configurer, put, addFileSupportPanel,
	 * get and getPanel must all use this same value.
	 */
	private final static String DEFAULT = Stage.class.getName();

	/**
	 * Default customizer resource path.
	 */
	public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH =
			"/com/chemaxon/alchemist/structurechecker/resources/structurecheckereditor.properties";

	public StructureCheckerEditor() {
		this(StructureCheckerEditor.class
				.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
	}

	/**
	 * Features look up actions by name ("resetconfiguration", "exit"), so ActionSupport must be
	 * built before those lookups at the end of the constructor.
	 */
	public StructureCheckerEditor(InputStream customizerInputStream) {
		CellConstraints cc = new CellConstraints();
		// create features
		Customizer customizer = new Customizer(this, customizerInputStream);

		ActionSupport actionSupport = new ActionSupport(
				this,
				new ActionProvider[] {
						new DefaultActionProvider(
								"/com/chemaxon/alchemist/structurechecker/resources/structurecheckereditor-actions.xml",
								new DefaultActionConfigurer(this)),
						new DefaultActionProvider(
								"/com/chemaxon/alchemist/wizard/configbuilder-actions.xml",
								new ConfigBuilderActionConfigurer(this, DEFAULT)) });

		ConfigBuilderSupport configBuilderSupport = new ConfigBuilderSupport(
				this);

		// Registers the panel under DEFAULT; the later addFileSupportPanel and get(DEFAULT) calls
		// depend on this entry.
		configBuilderSupport.put(DEFAULT, ConfigurationBuilderPanelFactory
				.createConfigBuilderPanel());

		// add every feature to the application
		addFeature(customizer);
		addFeature(actionSupport);
		addFeature(new AppAbout(this));
		addFeature(new FileSupport(this));
		addFeature(configBuilderSupport);

		// Runs after every feature is added; attaches buttons for these four named actions to the
		// DEFAULT panel.
		configBuilderSupport
				.addFileSupportPanel(
						DEFAULT,
						new String[] { "openconfiguration", "saveconfiguration",
								"openurlconfiguration", "copyconfiguration" });
		
		// One column that fills and grows; rows are a preferred-height row, a 2 dialog-unit gap
		// and a growing row, with the reset button in cell (1,1), the top row.
		JPanel accPanel = new JPanel(new FormLayout("fill:pref:grow",
		   		"pref,2dlu,fill:min:grow"));
		accPanel.add(new JButton(actionSupport.getAction("resetconfiguration")),
		   		cc.xy(1,1));
		configBuilderSupport.get(DEFAULT).setCenterAccessory(accPanel);

		setExitAction(actionSupport.getAction("exit"));
	}
	
	/**
	 * Returns the same panel put under DEFAULT; the node dialog embeds it and reads its
	 * configuration handler.
	 */
	public ConfigBuilderPanel getPanel() {
		return ((ConfigBuilderSupport) getFeature(ConfigBuilderSupport.class))
		.get(DEFAULT);	}
}
