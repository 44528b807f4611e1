/*
 * Decides whether a migration token's signature must be checked: not within 90 days of the
 * installation date, otherwise yes unless the token's date is in the future.
 */
package org.talend.remote.jobserver.commons.migration;

import java.util.Date;
import java.util.Map;

import org.talend.utils.migration.MigrationTokenUtil;

public final class MigrationSignatureUtil {
    
    // 90 days
    final private static long MAX_GRACE_PERIOD_TIME = 90 * 24 * 3600 * 1000L;
    
    public static boolean isNeedCheckSignature(Date installedDate, String migrationToken) {

        if (installedDate != null && System.currentTimeMillis() - installedDate.getTime() < MAX_GRACE_PERIOD_TIME) {
            return false;
        }
        Map<String, Date> migrationTokenTime = MigrationTokenUtil.getMigrationTokenTime(migrationToken);
        if (!migrationTokenTime.isEmpty()) {
            // Only the first entry the iterator yields counts; an empty map or a null date
            // requires the check.
            Map.Entry<String, Date> next = migrationTokenTime.entrySet().iterator().next();
            Date date = next.getValue();
            if (date != null) {
                return System.currentTimeMillis() - date.getTime() >= 0;
            }
        }
        return true;
    }
}
