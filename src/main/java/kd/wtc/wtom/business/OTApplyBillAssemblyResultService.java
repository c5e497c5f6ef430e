package kd.wtc.wtom.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * The field names of a bill's current entry, and the rule-matching requests of its rows.
 */
public class OTApplyBillAssemblyResultService {
    OTApplyBillAssemblyResultService() {
    }

    public static Map<String, String> getEntryInfo(DynamicObject bill) {
        return getEntryInfoByType(bill.getString("otapplytype"));
    }

    /** By time span for "1", by duration otherwise. */
    public static Map<String, String> getEntryInfoByType(String otApplyType) {
        boolean sd = OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType);
        Map<String, String> info = new HashMap<>(8);
        info.put("ENTRY_NAME", sd ? "sdentry" : "scentry");
        info.put("COMPENSATE_NAME", sd ? "compentyped" : "compentype");
        info.put("OT_TYPE_NAME", sd ? "sdottype" : "scottype");
        return info;
    }

    /** Adds the request of a row that has a date and an overtime type; mode 2 asks for the compensation rule. */
    public void collectMatchData(DynamicObject bill, int rowIndex, int mode, List<RuleConditionBillDateRangeDto> out) {
        Map<String, String> info = getEntryInfo(bill);
        DynamicObject row = OTBillHelper.getEntryDyByBillDy(bill, rowIndex);
        if (row == null || row.getDynamicObject(info.get("OT_TYPE_NAME")) == null || OTBillHelper.rowDate(bill, row) == null) {
            return;
        }
        out.add(new RuleConditionBillDateRangeDto(rowIndex, WTCDynamicObjectUtils.getBaseDataId(bill, "attfile"), OTBillHelper.rowDate(bill, row)));
    }
}
