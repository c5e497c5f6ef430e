/*
 * Maps one entry of a batch overtime bill onto a new, unsaved overtime apply bill so that the
 * single bill's checks can run against it. The header gets the batch bill's org and change flag,
 * plus the entry's file version with that version's file and employee. The apply type is fixed to
 * the time-span kind. One sdentry row receives the entry's first overtime type, its start and end,
 * the first sub-row's duty date and the compensation type. That row's duration is recomputed from
 * start and end rather than copied.
 */
package kd.wtc.wtom.business.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * Turns one person row of a batch bill into the overtime bill it stands for, so the overtime bill's rules apply.
 */
public final class BatchOtModelTransferUtil {
    /**
     * Static use only.
     */
    private BatchOtModelTransferUtil() {
    }

    /** An unsaved one-row overtime bill by time span for the row's person; null without a file, start or end. */
    public static DynamicObject transferSingleEntryToOtApply(DynamicObject entry, DynamicObject batchBill) {
        DynamicObject version = entry.getDynamicObject("attfilebasef7");
        // Without a file version, start or end, no bill is built and the caller receives null.
        if (version == null || entry.getDate("startdate") == null || entry.getDate("enddate") == null) {
            return null;
        }
        DynamicObject bill = new HRBaseServiceHelper("wtom_overtimeapplybill").generateEmptyDynamicObject();
        bill.set("org", batchBill.getDynamicObject("org"));
        bill.set("attfilebasef7", version);
        bill.set("attfile", version.getDynamicObject("attfile"));
        bill.set("employee", version.getDynamicObject("employee"));
        bill.set("otapplytype", OtApplyTypeEnum.OT_SD.getNum());
        bill.set("applytyperadio", "1");
        bill.set("isnewbill", true);
        bill.set("ischange", batchBill.getBoolean("ischangebill"));
        DynamicObject row = bill.getDynamicObjectCollection("sdentry").addNew();
        DynamicObjectCollection types = entry.getDynamicObjectCollection("overworktypes");
        // Only the first selected overtime type is carried over; an empty collection leaves
        // sdottype null.
        row.set("sdottype", types.isEmpty() ? null : types.get(0).getDynamicObject("fbasedataid"));
        row.set("otstartdate", entry.getDate("startdate"));
        row.set("otenddate", entry.getDate("enddate"));
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection("subentryentity");
        // The duty date comes from the first sub-row only; with no sub-rows it stays null.
        row.set("otdutydate", subRows.isEmpty() ? null : subRows.get(0).getDate("otdutydate"));
        row.set("compentyped", entry.getDynamicObject("entrycompentype"));
        // intottime is derived from the two dates via getIntSdTime, so any duration stored on the
        // batch entry is ignored.
        row.set("intottime", OTBillHelper.getIntSdTime(entry.getDate("startdate"), entry.getDate("enddate")));
        return bill;
    }
}
