package jp.co.selnevio.cheminfo.marvin.common;

import chemaxon.marvin.common.UserSettings;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;

/**
 * A user settings manager class and calls Marvin user settings class 
 * for saving preference.
 */
public final class UserSettingsManager {
    private static final NodeLogger LOGGER 
                        = NodeLogger.getLogger(
                                UserSettingsManager.class);
    private static final UserSettingsManager userSettingsManager =
        new UserSettingsManager();
    
    private UserSettingsManager() {
        //Do nothing
    }

    /**
     * Get user settings manager in singleton.
     * @return user settings manager
     */
    public static UserSettingsManager getInstance() {
        return userSettingsManager;
    }
    
    /**
     * Copies the properties of the given configuration file into the
     * default Marvin user settings and saves them.
     * 
     * @param pathname file name
     */    
    public void loadConfigFileName(final String pathname) {        
        // A null or empty path does nothing.
        if (pathname != null && pathname.length() > 0) {
            try {
                UserSettings defaultSettings = new UserSettings();
                
                // Values from the file overwrite matching keys in the defaults. Keys that are
                // absent from the file keep their current values.
                UserSettings settings;
                try (InputStream in = FileUtil.toURL(pathname).openStream()) {
                    settings = new UserSettings(in);
                }

                @SuppressWarnings("unchecked")
                Set<Map.Entry<String, String>> st = settings.getPropertyMap().entrySet();
                for (Map.Entry<String, String> p : st) {
                    defaultSettings.setProperty(p.getKey(), p.getValue());
                }
                
                // Any failure, including an unreadable file, is logged without the exception and
                // otherwise ignored.
                defaultSettings.save("Created by Marvin Extensions");
            } catch (Exception e) {
                LOGGER.error("Unable to save the configuration file.");
            }
        }
    }
}
