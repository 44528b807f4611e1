package org.talend.remote.jobserver.commons.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup shared by the modules' Messages classes; a missing key gives "!key!".
 */
public class MessagesCore {

    public static String getString(String key, ResourceBundle resourceBundle) {
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String getString(String key, ResourceBundle resourceBundle, Object... args) {
        return MessageFormat.format(getString(key, resourceBundle), args);
    }
}
