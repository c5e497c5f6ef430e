package kd.wtc.wtom.business.mob;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtom.business.OTBillHelper;

/**
 * Whether the user may change the bill's attendance file on mobile, and which file version the change uses.
 */
public final class MobOtPerService {
    private static final MobOtPerService INSTANCE = new MobOtPerService();

    private MobOtPerService() {
    }

    public static MobOtPerService getInstance() {
        return INSTANCE;
    }

    /** A bill for oneself may be changed by its employee only. */
    public boolean handleCheckAttFileRight(IFormView view, IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        if (bill.getDynamicObject("attfilebasef7") == null) {
            return false;
        }
        return !BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio"))
                || String.valueOf(WTCDynamicObjectUtils.getBaseDataId(bill, "employee")).equals(String.valueOf(BillUnifyService.<Object>getEmployeeBoId(view)));
    }

    public void showAttFileRightChangeBox(AbstractFormPlugin plugin) {
        plugin.getView().showErrorNotification(ResManager.loadKDString("您无权处理该考勤档案的加班变更。", "MobOtPerService_0", "wtc-wtom-business"));
        plugin.getView().setVisible(Boolean.FALSE, "buttonflex");
    }

    /** When another version of the file is in force on the bill's first day, takes it and asks whether to go on. */
    public void handleCheckAttFileVersion(AbstractFormPlugin plugin, String opKey) {
        IDataModel model = plugin.getModel();
        Date start = (Date) model.getValue("startdate");
        DynamicObject current = (DynamicObject) model.getValue("attfilebasef7");
        DynamicObject version = OTBillHelper.effectiveVersion(WTCDynamicObjectUtils.getBaseDataId(model.getDataEntity(), "attfile"),
                start == null ? LocalDate.now() : OTBillHelper.toLocalDate(start));
        if (version != null && current != null && version.getLong("id") != current.getLong("id")) {
            model.setValue("attfilebasef7", version.getLong("id"));
            plugin.getView().showConfirm(ResManager.loadKDString("考勤档案已变更为新版本，是否按当前版本继续？", "MobOtPerService_1",
                    "wtc-wtom-business"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_TYPE_ATT_VERSION", plugin), opKey);
        }
    }
}
