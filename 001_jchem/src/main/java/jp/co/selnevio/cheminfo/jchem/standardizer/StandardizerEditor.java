/*
 * Assembles a standardizer configuration editor application from framework features and exposes
 * its configuration builder panel. The constructor registers a customizer read from a properties
 * stream, action support fed by two XML action definitions, about and file support, and a
 * configuration builder feature that holds one standardizer panel under the key DEFAULT. It then
 * attaches open, save, URL-open and copy file actions and a reset button to that panel, and sets
 * the exit action. getPanel looks the panel up again under the same key, and the node dialog
 * embeds the editor through it.
 */
package jp.co.selnevio.cheminfo.jchem.standardizer;

import com.chemaxon.alchemist.configbuilder.actions.ConfigBuilderActionConfigurer;
import com.chemaxon.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.chemaxon.alchemist.framework.application.Application;
import com.chemaxon.alchemist.framework.application.Feature;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionProvider;
import com.chemaxon.alchemist.framework.features.actionsupport.ActionSupport;
import com.chemaxon.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.chemaxon.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.chemaxon.alchemist.framework.features.appabout.AppAbout;
import com.chemaxon.alchemist.framework.features.customizer.Customizer;
import com.chemaxon.alchemist.framework.features.filesupport.FileSupport;
import com.chemaxon.alchemist.framework.features.workflow.Stage;
import com.chemaxon.alchemist.standardizer.ConfigurationBuilderPanelFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This is the main class of the standalone StandardizerEditor app, which
 * allows building standardizer action objects and
 * can save configuration to file. Closing the application can be done with the
 * exit action.
 * 
 * 
 */
class StandardizerEditor extends Application {

    /**
     * Key under which the standardizer panel is stored and fetched; the same string goes to
     * ConfigBuilderActionConfigurer and addFileSupportPanel, so all of these must stay equal.
     */
    private static final String DEFAULT = Stage.class.getName();

    public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH = "/com/chemaxon/alchemist/standardizer/resources/standardizereditor.properties";

    public StandardizerEditor() {
        // getResourceAsStream returns null when the properties resource is not on the classpath,
        // and that null is passed on to Customizer unchanged.
        this(StandardizerEditor.class.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
    }

    public StandardizerEditor(InputStream customizerInputStream) {
        Feature customizer = new Customizer(this,
                                            customizerInputStream);
        final ActionSupport actionSupport = new ActionSupport(this,
                new ActionProvider[]{
                    new DefaultActionProvider("/com/chemaxon/alchemist/standardizer/resources/standardizereditor-actions.xml",
                    new DefaultActionConfigurer(this)),
                    new DefaultActionProvider("/com/chemaxon/alchemist/wizard/configbuilder-actions.xml",
                    new ConfigBuilderActionConfigurer(this, DEFAULT))});
        final ConfigBuilderSupport configBuilderSupport = new ConfigBuilderSupport(this);

        // The panel must be stored here before the get call below and before getPanel, since both
        // look it up by this key.
        configBuilderSupport.put(DEFAULT, ConfigurationBuilderPanelFactory.createStandardizerPanel());

        addFeature(customizer);
        addFeature(actionSupport);
        addFeature(new AppAbout(this));
        addFeature(new FileSupport(this));
        addFeature(configBuilderSupport);

        configBuilderSupport.addFileSupportPanel(DEFAULT,
                new String[]{"openconfiguration", "saveconfiguration", "openurlconfiguration", "copyconfiguration"});

        // One growing column and three rows: the reset button sits in the first, a 2dlu gap
        // follows, and the third row takes the remaining height.
        final JPanel accPanel = new JPanel(new FormLayout("fill:pref:grow", "pref,2dlu,fill:min:grow"));
        final CellConstraints cc = new CellConstraints();

        accPanel.add(new JButton(actionSupport.getAction("resetconfiguration")), cc.xy(1, 1));
        configBuilderSupport.get(DEFAULT).setCenterAccessory(accPanel);

        setExitAction(actionSupport.getAction("exit"));
    }

    public ConfigBuilderPanel getPanel() {
        return ((ConfigBuilderSupport) getFeature(ConfigBuilderSupport.class)).get(DEFAULT);
    }

}
