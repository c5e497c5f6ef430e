// Replacement of the time-and-attendance language symbols (kd.wtc.wtbs).
package kd.wtc.wtbs.common.util;

public final class WTCSymbolMultiLanguageUtil {
    private WTCSymbolMultiLanguageUtil() {
    }

    /** The list separator of the language the host runs in (Chinese). */
    public static String getCommonSymbol() {
        return "、";
    }
}
