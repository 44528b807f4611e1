/*
 * Serves this client's localized strings by handing keys and arguments, with one shared bundle
 * loaded from the "messages" base name, to the lookup helpers inherited from MessagesCore.
 */
package org.talend.remote.jobserver.client.i18n;

import java.util.ResourceBundle;

import org.talend.remote.jobserver.commons.i18n.MessagesCore;

/*
 * Looks up translated messages from the "messages" resource bundle.
 */
public class Messages extends MessagesCore {
	
    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
	/**
	 * Loaded once when the class initializes, so if no "messages" bundle can be found, getBundle
	 * throws and the class fails to load.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle(BUNDLE_NAME);
	
	public static String getString(String key) {
        return getString(key, resourceBundle);
    }
	
	public static String getString(String key, Object... args){
	    return getString(key, resourceBundle, args);
	}
}
