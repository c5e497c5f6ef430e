// Replacement of a rule-matching result (kd.wtc.wtbs): the overtime rule a request matched.
package kd.wtc.wtbs.business.rulecondition;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;

public class RuleConditionRetrieval {
    private final RuleConditionBillDateRangeDto request;
    private final DynamicObject rule;

    public RuleConditionRetrieval(RuleConditionBillDateRangeDto request, DynamicObject rule) {
        this.request = request;
        this.rule = rule;
    }

    public RuleConditionBillDateRangeDto getRequest() {
        return request;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
