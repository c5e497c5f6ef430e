// Replacement of the rule-matching service (kd.wtc.wtbs): for each request, the overtime rule of the
// attendance-file version (wtp_attfilebase) effective on its date.
package kd.wtc.wtbs.business.rulecondition.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class RuleConditionBillMatchService {
    private RuleConditionBillMatchService() {
    }

    public static List<RuleConditionRetrieval> billDateRangeMatch(List<RuleConditionBillDateRangeDto> requests) {
        List<RuleConditionRetrieval> found = new ArrayList<>();
        for (RuleConditionBillDateRangeDto request : requests) {
            DynamicObject version = AbstractMatchAttFileService.effectiveVersion(new QFilter("attfile.id", "=", request.getAttFileId()),
                    WTCDateUtils.toLocalDate(request.getDate()));
            if (version != null && version.getDynamicObject("otrule") != null) {
                found.add(new RuleConditionRetrieval(request, version.getDynamicObject("otrule")));
            }
        }
        return found;
    }
}
