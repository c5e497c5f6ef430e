// Replacement of a bill enum (kd.wtc.wtbs): the bill kinds of the unified rules.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyBillEnum {
    OT(UnifyPlanEnum.OT);

    private final UnifyPlanEnum plan;

    UnifyBillEnum(UnifyPlanEnum plan) {
        this.plan = plan;
    }

    public UnifyPlanEnum getUnifyPlanEnum() {
        return plan;
    }
}
