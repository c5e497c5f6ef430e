// Replacement of the rule-matching service (kd.wtc.wtbs): for each request, the overtime rule of the
// attendance-file version (wtp_attfilebase) effective on its date.
package kd.wtc.wtbs.business.rulecondition.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;

public final class RuleConditionBillMatchService {
    private RuleConditionBillMatchService() {
    }

    public static List<RuleConditionRetrieval> billDateRangeMatch(List<RuleConditionBillDateRangeDto> requests) {
        List<RuleConditionRetrieval> found = new ArrayList<>();
        for (RuleConditionBillDateRangeDto request : requests) {
            for (DynamicObject version : Store.query("wtp_attfilebase", new QFilter("attfile.id", "=", request.getAttFileId()))) {
                Date from = version.getDate("startdate");
                Date to = version.getDate("enddate");
                boolean effective = (from == null || !request.getDate().before(from)) && (to == null || !request.getDate().after(to));
                if (effective && version.getDynamicObject("otrule") != null) {
                    found.add(new RuleConditionRetrieval(request, version.getDynamicObject("otrule")));
                    break;
                }
            }
        }
        return found;
    }
}
