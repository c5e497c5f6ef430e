// Stand-in for the host platform (kd.bos): null-safe text comparison.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
