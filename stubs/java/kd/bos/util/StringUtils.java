/* Stand-in for the form platform's string helpers. */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
