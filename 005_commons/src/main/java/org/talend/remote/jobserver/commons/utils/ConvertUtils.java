/*
 * Parses human-readable sizes such as "1,5 KB" into byte counts, using a regex built from the unit
 * names and the factor of the matched enum constant.
 */
package org.talend.remote.jobserver.commons.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConvertUtils {

    /**
     * Binary factors; the K and KB, M and MB, G and GB, and T and TB pairs are equal, and T/TB
     * cast to long before multiplying because 1024^4 overflows int.
     */
    enum Unit {

        B(1),
        K(1024),
        KB(1024),
        M(1024 * 1024),
        MB(1024 * 1024),
        G(1024 * 1024 * 1024),
        GB(1024 * 1024 * 1024),
        T((long) 1024 * 1024 * 1024 * 1024),
        TB((long) 1024 * 1024 * 1024 * 1024);

        private final long factor;

        Unit(long factor) {
            this.factor = factor;
        }

        public long getFactor() {
            return factor;
        }

    }

    public static final String ALL = Arrays.asList(Unit.values()).stream().map(Enum::name)
            .collect(Collectors.joining("|"));

    /**
     * The second group is a character class built from the unit names' letters, so any run of
     * those letters matches and Unit.valueOf later rejects names not in the enum with
     * IllegalArgumentException.
     */
    private static final Pattern P_SIZE_WITH_UNIT = Pattern.compile("([0-9\\\\. ]+)([" + ALL + "]*)");

    /**
     * Convert a human readable memory to a number of bytes.
     * <ul>
     * <li>10 - 10 bytes</li>
     * <li>10K - 10 Kbytes</li>
     * <li>10M - 10 Mbytes</li>
     * <li>10MB - 10 Mbytes</li>
     * <li>10G - 10 Gbytes</li>
     * <li>10GB - 10 Gbytes</li>
     * <li>10T - 10 Tbytes</li>
     * <li>10TB - 10 Tbytes</li>
     * </ul>
     * 
     * @param size
     *            the human readable memory value
     * @return the number of bytes
     */
    public static long humanReadableToBytes(String size) {
        // Upper-casing makes "kb" match, and commas become dots for parseDouble: "1,5 kb" becomes
        // "1.5 KB", group 1 "1.5 " and group 2 "KB".
        Matcher matcher = P_SIZE_WITH_UNIT.matcher(size.toUpperCase().replace(",", ".").trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Improper value for a size :" + size);
        }

        // Spaces are allowed inside the number and stripped here, so "1 024" parses as 1024.0.
        double value = Double.parseDouble(matcher.group(1).replaceAll(" ", ""));
        String unit = null;
        if (matcher.groupCount() > 2) {
            throw new IllegalArgumentException("Improper value for a size :" + size);
        } else if (matcher.groupCount() == 2) {
            unit = matcher.group(2);
        }

        if (StringUtils.isBlank(unit)) {
            return Math.round(value);
        }
        Unit sizeUnit = Unit.valueOf(unit);

        // Rounded to the nearest byte: 1.5 * 1024 = 1536, and "0.3K" gives 307.2, returned as 307.
        return Math.round(value * sizeUnit.getFactor());
    }

}
