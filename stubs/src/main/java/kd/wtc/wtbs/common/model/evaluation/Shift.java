// Replacement of a shift model (kd.wtc.wtbs): the working period of a scheduled day, null bounds on a
// day without a working shift, and its flexible allowance in minutes.
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDateTime;

public class Shift {
    private final LocalDateTime onDuty;
    private final LocalDateTime offDuty;
    private final int flexMinutes;

    public Shift(LocalDateTime onDuty, LocalDateTime offDuty, int flexMinutes) {
        this.onDuty = onDuty;
        this.offDuty = offDuty;
        this.flexMinutes = flexMinutes;
    }

    public LocalDateTime getOnDuty() {
        return onDuty;
    }

    public LocalDateTime getOffDuty() {
        return offDuty;
    }

    public int getFlexMinutes() {
        return flexMinutes;
    }
}
