// Stand-in for the maker's utils library class MigrationTokenUtil, written from its callers in this project.
// The real class reads the maker's signed token that lets unsigned jobs run for a while. No key here can
// verify such a token (none is made), so every token is treated as unreadable: the answer is always an
// empty map, and the signature check of MigrationSignatureUtil stays in force.
package org.talend.utils.migration;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public final class MigrationTokenUtil {

    private MigrationTokenUtil() {
    }

    /**
     * @return the token's service names mapped to their expiry dates; always empty here, since no token
     * can be verified
     */
    public static Map<String, Date> getMigrationTokenTime(String migrationToken) {
        return Collections.emptyMap();
    }
}
