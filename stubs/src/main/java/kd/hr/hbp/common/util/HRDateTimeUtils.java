// Replacement of an HR date utility (kd.hr).
package kd.hr.hbp.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static Date localDateTime2Date(LocalDateTime time) {
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
