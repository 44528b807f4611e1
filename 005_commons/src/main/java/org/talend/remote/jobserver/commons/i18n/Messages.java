/*
 * Serves text for keys from the "messages" resource bundle by passing that bundle, and any
 * arguments, to the inherited getString overloads.
 */
package org.talend.remote.jobserver.commons.i18n;

import java.util.ResourceBundle;

public class Messages extends MessagesCore {
    
    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    /**
     * Loaded once at class initialization; a missing bundle makes getBundle throw, so the class
     * fails to initialize.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return getString(key, resourceBundle);
    }

    public static String getString(String key, Object... args) {
        return getString(key, resourceBundle, args);
    }
    
}
