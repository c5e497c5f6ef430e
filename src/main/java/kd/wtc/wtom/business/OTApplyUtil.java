/*
 * Narrows the overtime-type and compensation pickers of a change bill's row, and walks a set of
 * overtime bills up to the bills they change. setF7Filter takes the row's old values from the
 * parent bill when they exist. It asks OTApplyBillCommonService for the rules of the row's day and
 * turns them into query filters. For compensation it asks OTBillHelper whether the matched rule
 * lets the employee choose. getCurrentAndParentBills loads parents one at a time from
 * wtom_overtimeapplybill and shares one set of seen ids across all inputs.
 */
package kd.wtc.wtom.business;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtom.business.common.OtRuleResp;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;

/**
 * Helpers over overtime bills and their change chains.
 */
public final class OTApplyUtil {
    private OTApplyUtil() {
    }

    /**
     * The selection of a change row's overtime type (the types the rule of the changed row's day allows, and
     * its old type) or compensation (the rule's types when the employee chooses, else none).
     */
    public static void setF7Filter(BeforeF7SelectEvent evt, IFormView view, IDataModel model, HRBaseServiceHelper changeHelper) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        int row = evt.getRow();
        DynamicObject bill = model.getDataEntity(true);
        long attFileId = WTCDynamicObjectUtils.getBaseDataId(bill, "attfile");
        OTApplyBillCommonService service = OTApplyBillCommonService.getInstance();
        // The plain key and the "1"-suffixed key of each field are handled alike.
        if ("sdottype".equals(key) || "sdottype1".equals(key)) {
            DynamicObject parent = changeHelper.loadSingle(bill.getLong("parent"));
            DynamicObjectCollection parentRows = parent == null ? null : parent.getDynamicObjectCollection("sdentry");
            // The old row is used only when the parent has a row at the same index with a duty
            // date. The bounds also guard a negative row index from the event. Otherwise the rules
            // come from the date now entered in the view.
            if (parentRows != null && row >= 0 && row < parentRows.size() && parentRows.get(row).getDate("otdutydate") != null) {
                DynamicObject old = parentRows.get(row);
                List<OtRuleResp> rules = service.getOtMatchRule(bill, row,
                        Collections.singleton(WTCDateUtils.toLocalDate(old.getDate("otdutydate"))), attFileId);
                evt.setCustomQFilters(Collections.singletonList(service.selectOtChangeTypeByDate(rules, old.getDate("otstartdate"),
                        old.getDate("otenddate"), old.getLong("sdottype_id"))));
            } else {
                LocalDate date = service.selectedEntryTime(view, row);
                // With no entered date no rules are fetched, so the filter is built from an empty
                // rule list and the bill's org.
                List<OtRuleResp> rules = date == null ? Collections.emptyList() : service.getOtMatchRule(bill, row, Collections.singleton(date), attFileId);
                evt.setCustomQFilters(Collections.singletonList(service.selectOtTypeByDate(rules, WTCDynamicObjectUtils.getBaseDataId(bill, "org"))));
            }
        } else if ("compentyped".equals(key) || "compentyped1".equals(key)) {
            OTBillHelper helper = new OTBillHelper(new DynamicObject[]{bill}, new UnifyBillApplyAttr());
            Tuple<Boolean, List<RuleConditionRetrieval>> match = helper.matchCompensateIsEmpChose(bill, row);
            // Boolean.TRUE.equals treats a null result (no rule matched) like false, so such rows
            // get the id = 0 filter, the empty selection.
            evt.addCustomQFilter(Boolean.TRUE.equals(match.item1)
                    ? new QFilter("id", "in", helper.getCompensateTypeDefIdNew(bill, row, match.item2)) : new QFilter("id", "=", 0L));
        }
    }

    /** The bills followed by the bills they change, up their chains; each once. */
    public static DynamicObject[] getCurrentAndParentBills(DynamicObject[] bills) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        List<DynamicObject> chain = new ArrayList<>(List.of(bills));
        // The inputs' ids are seeded first, so a parent that is itself one of the inputs is not
        // loaded again.
        Set<Long> seen = new HashSet<>();
        for (DynamicObject bill : bills) {
            seen.add(bill.getLong("id"));
        }
        for (DynamicObject bill : bills) {
            DynamicObject current = bill;
            // seen.add returns false for an id already met, which ends the walk, and this also
            // stops a chain that loops back. Example: inputs A (parent B) and B (parent C) seed
            // {A, B}. A's walk stops at once because B is seen. B's walk loads C, so the result is
            // [A, B, C].
            while (current != null && current.getBoolean("ischange") && current.getLong("parent") != 0
                    && seen.add(current.getLong("parent"))) {
                current = helper.loadSingle(current.getLong("parent"));
                // A parent id that loads nothing ends that bill's walk without adding an entry.
                if (current != null) {
                    chain.add(current);
                }
            }
        }
        return chain.toArray(new DynamicObject[0]);
    }
}
