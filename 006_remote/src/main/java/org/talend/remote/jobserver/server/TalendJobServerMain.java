/*
 * Command-line entry point: builds TalendJobServer from the loaded properties, logs a boxed banner
 * with the branding version when info logging is on, then calls start, which blocks until a stop
 * is requested.
 */
package org.talend.remote.jobserver.server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.jobserver.commons.constants.ConstantsUtils;
import org.talend.utils.format.PresentableBox;

public final class TalendJobServerMain {

    private final static Class<TalendJobServerMain> THAT = TalendJobServerMain.class;

    private static final Logger LOG = LoggerFactory.getLogger(TalendJobServerMain.THAT);

    final static String DESCRIPTION = "Talend Job server agent";

    private static final String VERSION = "Version: ";

    private static final String COMPATIBILITY_VERSIONS = "Compatible with versions: "
            + ConstantsUtils.getCompatibilityVersionsLabel();

    public static void main(String[] args) throws IOException {
        TalendJobServer talendAgent = new TalendJobServer(PropertiesLoader.getProperties());
        String versionInBranding = talendAgent.getVersionFromBranding();
        String versionInConsole = "";
        // A null or empty branding version leaves the banner's version line empty instead of
        // printing "Version: null".
        if( versionInBranding != null && ! "".equals(versionInBranding) ) {
        	versionInConsole = VERSION + versionInBranding;
        }
        if(LOG.isInfoEnabled()) {
	        LOG.info("Starting the {}", DESCRIPTION); //$NON-NLS-1$
	        PresentableBox box = new PresentableBox(DESCRIPTION, versionInConsole, 100);
	        LOG.info(box.getFullBox());
        }
        LOG.info("job server version while starting alone: {}" , versionInBranding);
        // Returns only after the server's wait loop ends or startup fails.
        talendAgent.start();

    }
    
}
