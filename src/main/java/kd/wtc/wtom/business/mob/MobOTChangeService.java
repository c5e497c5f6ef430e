package kd.wtc.wtom.business.mob;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.mutex.DataMutex;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * The mobile change bill's pages: their titles and overtime panel, which edit and detail form a change
 * of oneself ("wtom_otselfbillchange") or of someone else uses, the edit lock and the submit info.
 */
public final class MobOTChangeService {
    private static final MobOTChangeService INSTANCE = new MobOTChangeService();

    private MobOTChangeService() {
    }

    public static MobOTChangeService getInstance() {
        return INSTANCE;
    }

    private static boolean isSelf(IFormView view) {
        return "wtom_otselfbillchange".equals(view.getEntityId());
    }

    public void setChangeTitleInfo(IFormView view) {
        DynamicObject version = view.getModel().getDataEntity().getDynamicObject("attfilebasef7");
        Label header = view.getControl("billheader");
        if (header != null) {
            header.setText(ResManager.loadKDString("{0}的加班变更申请", "MobOTChangeService_0", "wtc-wtom-business",
                    version == null ? "" : version.getString("textname")));
        }
    }

    public void setChangeDetailTitleInfo(IFormView view) {
        setChangeTitleInfo(view);
    }

    /** Shows the bill's own apply type (otapplytype) and its cards, whatever mode the page passes; locked rows cannot be edited. */
    public void setOtBillInfo(IFormView view, String mode, boolean lockEntry) {
        boolean sd = OtApplyTypeEnum.OT_SD.getNum().equals(view.getModel().getDataEntity().getString("otapplytype"));
        Label applyType = view.getControl("otapplytype");
        if (applyType != null) {
            applyType.setText(sd ? ResManager.loadKDString("按时段", "MobOTApplyDetailPlugin_4", "wtc-wtom-formplugin")
                    : ResManager.loadKDString("按时长", "MobOTApplyDetailPlugin_5", "wtc-wtom-formplugin"));
        }
        view.setVisible(Boolean.FALSE, sd ? "scentry" : "sdentry");
        for (int i = 0; lockEntry && i < view.getModel().getEntryRowCount("sdentry"); i++) {
            view.setEnable(Boolean.FALSE, i, "sdottype", "otstartdate", "otenddate", "otdutydate", "compentyped", "intottime", "ottime");
        }
    }

    /** Releases the edit lock on the change bill when the current user holds it. */
    public void releaseMutexIfIsCurrentUser(Long billId, String formId) {
        if (billId == null) {
            return;
        }
        String entity = formId.endsWith("_m") ? formId.substring(0, formId.length() - 2) : formId;
        DataMutex mutex = DataMutex.create();
        Long holder = mutex.getHolder(String.valueOf(billId), entity, "modify");
        if (holder != null && holder == RequestContext.get().getCurrUserId()) {
            mutex.release(String.valueOf(billId), entity, "modify");
        }
    }

    public String changeToDetail(IFormView view) {
        return isSelf(view) ? "wtom_otselfchangedetail_m" : "wtom_otchangedetail_m";
    }

    public String detailToChange(IFormView view) {
        return isSelf(view) ? "wtom_otselfbillchange_m" : "wtom_otbillchange_m";
    }

    public void setSubmitInfo(IDataModel model) {
        model.setValue("submitter", RequestContext.get().getCurrUserId());
        model.setValue("submitdate", new Date());
    }
}
