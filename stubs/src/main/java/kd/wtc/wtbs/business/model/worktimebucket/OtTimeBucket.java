// Replacement of a time-bucket model (kd.wtc.wtbs): the interval a duration overtime row takes.
package kd.wtc.wtbs.business.model.worktimebucket;

import java.time.LocalDateTime;

public class OtTimeBucket {
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;

    public OtTimeBucket(LocalDateTime startTime, LocalDateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }
}
