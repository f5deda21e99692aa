/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): its string helper.
 */
package io.dcloud.common.util;

public class PdrUtil {
    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
