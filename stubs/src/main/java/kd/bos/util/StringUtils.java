// Stand-in for the host platform (kd.bos): string helpers, handed on to commons-lang3.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }
}
