// Replacement of a rule enum (kd.wtc.wtbs): the properties of a rule-calculation record.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyRuleCalEntryEnum {
    OT("ottype", "attpolicy");

    private final String type;
    private final String attPolicy;

    UnifyRuleCalEntryEnum(String type, String attPolicy) {
        this.type = type;
        this.attPolicy = attPolicy;
    }

    public String getType() {
        return type;
    }

    public String getAttPolicy() {
        return attPolicy;
    }
}
