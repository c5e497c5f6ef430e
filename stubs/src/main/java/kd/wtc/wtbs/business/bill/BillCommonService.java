// Replacement of the common bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * On a new change bill: when the attendance file has another version effective today than the one
     * copied, takes that version and says so.
     */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr attr) {
        DynamicObject attFile = (DynamicObject) model.getValue("attfile");
        DynamicObject current = (DynamicObject) model.getValue("attfilebasef7");
        if (attFile == null || current == null) {
            return;
        }
        LocalDate today = LocalDate.now();
        for (DynamicObject version : Store.query("wtp_attfilebase", new QFilter("attfile.id", "=", attFile.getPkValue()))) {
            LocalDate from = version.getDate("startdate") == null ? null : toLocalDate(version.getDate("startdate"));
            LocalDate to = version.getDate("enddate") == null ? null : toLocalDate(version.getDate("enddate"));
            boolean effective = (from == null || !today.isBefore(from)) && (to == null || !today.isAfter(to));
            if (effective && version.getLong("id") != current.getLong("id")) {
                model.setValue("attfilebasef7", version.getPkValue());
                view.showTipNotification(ResManager.loadKDString("考勤档案已变更为当前生效的版本{0}。", "BillCommonService_0",
                        "wtc-wtbs-business", version.getString("number")));
                return;
            }
        }
    }

    private static LocalDate toLocalDate(java.util.Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Gives the entry's rows without an id one; nothing when the bill has no such entry. */
    public void setModelId(DynamicObject bill, boolean fromDatabase, String entryKey) {
        if (!bill.containsProperty(entryKey)) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("id") == 0) {
                row.set("id", Store.newId());
            }
        }
    }

    /** The extension fields of the entry that count in a change; this product adds none. */
    public List<String> getExtFields(IFormView view) {
        return new ArrayList<>();
    }

    /** The app whose permissions govern the form: this module's. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        return "wtom";
    }
}
