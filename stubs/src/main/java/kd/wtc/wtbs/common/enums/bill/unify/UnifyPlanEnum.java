// Replacement of a plan enum (kd.wtc.wtbs): a bill kind's plan.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyPlanEnum {
    OT(UnifyRuleEnum.OT);

    private final UnifyRuleEnum rule;

    UnifyPlanEnum(UnifyRuleEnum rule) {
        this.rule = rule;
    }

    public UnifyRuleEnum getRuleEnum() {
        return rule;
    }
}
