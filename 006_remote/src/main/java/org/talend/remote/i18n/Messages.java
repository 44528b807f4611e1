/*
 * Looks up strings by key in the "messages" resource bundle, passing the key, the bundle and any
 * parameters to MessagesCore.
 */
package org.talend.remote.i18n;

import java.util.ResourceBundle;

import org.talend.remote.jobserver.commons.i18n.MessagesCore;

public class Messages extends MessagesCore {
	
	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialization; if the bundle is missing, getBundle throws
	 * MissingResourceException and the class fails to load.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	public static String getString(String key) {
		return MessagesCore.getString(key, resourceBundle);
	}
	
	public static String getString(String key, Object... params) {
		return MessagesCore.getString(key, resourceBundle, params);
	}
}
