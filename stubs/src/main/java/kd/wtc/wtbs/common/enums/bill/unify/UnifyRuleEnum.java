// Replacement of a rule enum (kd.wtc.wtbs): a bill kind's rule.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyRuleEnum {
    OT(UnifyRuleCalEntryEnum.OT);

    private final UnifyRuleCalEntryEnum calEntry;

    UnifyRuleEnum(UnifyRuleCalEntryEnum calEntry) {
        this.calEntry = calEntry;
    }

    public UnifyRuleCalEntryEnum getUnifyRuleCalEntryEnum() {
        return calEntry;
    }
}
