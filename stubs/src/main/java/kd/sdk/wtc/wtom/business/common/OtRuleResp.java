// Replacement of an SDK model (kd.sdk): the overtime rule matched for one date, and that date's day type.
package kd.sdk.wtc.wtom.business.common;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;

public class OtRuleResp {
    private final LocalDate date;
    private final DynamicObject rule;
    private final String dayType;

    public OtRuleResp(LocalDate date, DynamicObject rule, String dayType) {
        this.date = date;
        this.rule = rule;
        this.dayType = dayType;
    }

    public LocalDate getDate() {
        return date;
    }

    public DynamicObject getRule() {
        return rule;
    }

    /** "1" working day, "2" rest day, "3" holiday; empty without a schedule. */
    public String getDayType() {
        return dayType;
    }
}
