// Replacement of the common bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.WTCBillChangeEnum;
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

    /** When every message of a failed result is a warning: asks whether to go on ("warning_confirm"); else false. */
    public boolean showWarningConfirm(OperationResult result, BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        if (result == null || result.isSuccess() || result.getAllErrorOrValidateInfo().isEmpty()
                || result.getAllErrorOrValidateInfo().stream().anyMatch(info -> !"warning".equals(info.getLevel()))) {
            return false;
        }
        plugin.getView().getPageCache().put("warning_op", ((FormOperate) args.getSource()).getOperateKey());
        plugin.getView().showConfirm(result.getAllErrorOrValidateInfo().get(0).getMessage(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("warning_confirm", plugin));
        return true;
    }

    /** On Yes to the warning confirm: runs the operation again. */
    public void confirmWarningCallBackAndDoOp(MessageBoxClosedEvent event, IFormView view) {
        if ("warning_confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            view.invokeOperation(view.getPageCache().get("warning_op"));
        }
    }

    /** Of the versions of one chain, the bill and those it changes, up to the original, in the given order. */
    public List<DynamicObject> leafFilter(Long leafId, List<DynamicObject> versions, WTCBillChangeEnum type) {
        List<Object> chain = new ArrayList<>();
        Object id = leafId;
        while (id != null && !chain.contains(id)) {
            chain.add(id);
            DynamicObject bill = Store.load(type.getEntityNumber(), id);
            id = bill == null || bill.getLong(type.getParentField()) == 0 ? null : bill.getLong(type.getParentField());
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject version : versions) {
            if (chain.contains(version.getPkValue())) {
                found.add(version);
            }
        }
        return found;
    }

    /** The app whose permissions govern the form: this module's. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        return "wtom";
    }
}
