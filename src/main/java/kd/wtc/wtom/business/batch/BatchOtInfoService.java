/*
 * Checks a batch overtime page in two ways. checkOtRule looks only at the page's own fields.
 * execute tests each selected person against the single-person overtime bill rules. To do that,
 * execute builds one unsaved batch bill holding a single entry with the page's start, end,
 * overtime type and compensation type. It then reuses that entry for every person, swapping in the
 * person's attendance file version before converting it with BatchOtModelTransferUtil and passing
 * the result to BatchOtApplyService.checkRow. Each person row's checksuccess flag records the
 * outcome, and all failures come back together in one OperationResult.
 */
package kd.wtc.wtom.business.batch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperateServicePlugIn;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtom.business.OTBillHelper;

/**
 * The overtime information page of a batch bill: the persons picked, and one overtime for them all. As the server
 * side of its "ensure", it checks each person as the one-row overtime bill they would get and marks "checksuccess".
 */
public class BatchOtInfoService implements OperateServicePlugIn {
    /**
     * Resource project key shared by every ResManager string in this class.
     */
    private static final String PROJECT = "wtc-wtom-business";

    /** What the page must hold before its persons are checked. */
    public BillResponse checkOtRule(IDataModel model) {
        Date start = (Date) model.getValue("starttime");
        Date end = (Date) model.getValue("endtime");
        // The checks run in a fixed order and return the first failure: no persons, then a bad
        // time span, then a missing type, then a span over 24 hours.
        if (model.getEntryEntity("entryentity").isEmpty()) {
            return BillResponse.fail(ResManager.loadKDString("请选择考勤档案。", "BatchOtInfoService_0", PROJECT));
        }
        // after() is strict, so an end equal to the start is rejected as well as an end before it.
        if (start == null || end == null || !end.after(start)) {
            return BillResponse.fail(ResManager.loadKDString("加班结束时间须晚于开始时间。", "BatchOtInfoService_1", PROJECT));
        }
        if (model.getValue("ottype") == null) {
            return BillResponse.fail(ResManager.loadKDString("请选择加班类型。", "BatchOtInfoService_2", PROJECT));
        }
        // The limit is 24 * 3600 = 86400, so the span from getIntSdTime is treated here as
        // seconds.
        if (OTBillHelper.getIntSdTime(start, end) > 24 * 3600) {
            return BillResponse.fail(ResManager.loadKDString("加班时长不能超过24小时。", "BatchOtInfoService_3", PROJECT));
        }
        return BillResponse.success();
    }

    @Override
    public OperationResult execute(IFormView view, AbstractOperate operate) {
        IDataModel model = view.getModel();
        // This batch bill is generated empty and never saved; it exists only to carry org, the
        // change flag and the shared entry into the transfer.
        DynamicObject batch = new HRBaseServiceHelper("wtom_batchotapply").generateEmptyDynamicObject();
        batch.set("org", model.getValue("org"));
        batch.set("ischangebill", model.getValue("ischangebill"));
        // A single entry serves all persons: only attfilebasef7 changes between iterations, while
        // times, type and compensation type stay the page's.
        DynamicObject entry = batch.getDynamicObjectCollection("entryentity").addNew();
        entry.set("startdate", model.getValue("starttime"));
        entry.set("enddate", model.getValue("endtime"));
        // The type goes into a multi-value collection, but the transfer reads only its first
        // element.
        entry.getDynamicObjectCollection("overworktypes").addNew().set("fbasedataid", model.getValue("ottype"));
        entry.set("entrycompentype", model.getValue("compentype"));
        List<OperateErrorInfo> failures = new ArrayList<>();
        DynamicObjectCollection persons = model.getEntryEntity("entryentity");
        for (int i = 0; i < persons.size(); i++) {
            // Overwrites the previous person's file version, so after the loop the entry holds the
            // last person's.
            entry.set("attfilebasef7", persons.get(i).getDynamicObject("attfilebasef7"));
            String failure = BatchOtApplyService.checkRow(BatchOtModelTransferUtil.transferSingleEntryToOtApply(entry, batch));
            // checksuccess is true only when checkRow returns null, so every person row is
            // rewritten on each run.
            persons.get(i).set("checksuccess", failure == null);
            if (failure != null) {
                // The error's row index is the person row index i, which ties each message to its
                // row on the page.
                failures.add(new OperateErrorInfo(i, BatchOtApplyService.personName(persons.get(i)) + "：" + failure, "error"));
            }
        }
        // Succeeds only when no person failed; otherwise every collected error is returned at
        // once.
        return failures.isEmpty() ? new OperationResult(true, null) : OperationResult.failed(null, failures);
    }
}
