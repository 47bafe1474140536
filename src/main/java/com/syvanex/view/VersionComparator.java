package com.syvanex.view;

import java.util.Comparator;
import java.util.regex.Pattern;

public class VersionComparator implements Comparator<Object> {
    /**
     * LITERAL makes "." match a dot, not any character.
     */
    public static final Pattern DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);

    // compare two version strings
    @Override
    public int compare(Object object1, Object object2) {
        // split the version string on first dot
        String version1 = (String)object1;
        String version2 = (String)object2;
        // Limit 2 keeps only the text before the first dot; a string with no dot is used whole.
        String v1Prefix = DOT_PATTERN.split(version1, 2)[0];
        String v2Prefix = DOT_PATTERN.split(version2, 2)[0];

        // compare prefix first
        int v1 = Integer.parseInt(v1Prefix, 10);
        int v2 = Integer.parseInt(v2Prefix, 10);

        if(v1 == v2) {
            // same prefix, compare the following parts one by one as numbers; a missing part
            // counts as 0
            String[] parts1 = DOT_PATTERN.split(version1);
            String[] parts2 = DOT_PATTERN.split(version2);
            for (int i = 1; v1 == v2 && i < Math.max(parts1.length, parts2.length); i++) {
                v1 = i < parts1.length ? Integer.parseInt(parts1[i], 10) : 0;
                v2 = i < parts2.length ? Integer.parseInt(parts2[i], 10) : 0;
            }
        }

        return v1 - v2;
    }
}
