/*
 * Drives the mobile detail page of an overtime change bill. Before opening, it resolves the bill
 * from a "businessKey" custom parameter when no pk id was given. Before binding, it fills the
 * title and bill info, folds every card but the first of the "scentry" and "sdentry" entries, and
 * sets button and attachment state from the bill status, the cancel flag and whether the current
 * user created the bill. Clicks on "panelup" and "paneldown" unfold and refold those same cards,
 * and "historyflex" opens the history form. Operations are screened in beforeDoOperation and
 * followed by page navigation in afterDoOperation.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.mob.MobOTChangeService;
import kd.wtc.wtom.business.mob.MobOverworkBusiness;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;

/**
 * <p>
 * 加班变更单-移动详情
 * </p>
 */
public final class MobOTChangeDetailPlugin extends AbstractMobFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // The businessKey is used only when no pk id was passed, and the bill is then forced into
        // view status; the cast needs the parameter to hold a Long.
        if (formShowParameter.getPkId() == null && formShowParameter.getCustomParam("businessKey") != null) {
            Long id = (Long) formShowParameter.getCustomParam("businessKey");
            formShowParameter.setPkId(id);
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        formShowParameter.setCaption(OTKdStringHelper.changeApply());
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
    }

    /**
     * 1、页面元素显示判断
     * 2、设置卡片头部信息
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.getView().setVisible(Boolean.TRUE, "flexpanelap");
        MobOTChangeService service = MobOTChangeService.getInstance();
        service.setChangeDetailTitleInfo(getView());
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
        // The compensation types are written between beginInit and endInit, and the changed flag
        // is cleared afterwards, so the page opens showing unmodified data.
        service.setOtBillInfo(this.getView(), "1", true);
        model.beginInit();
        OTApplyBillCommonService commonInstance = OTApplyBillCommonService.getInstance();
        // 设置补休类型显示
        commonInstance.setComType(model, "scentry", "compentype");
        commonInstance.setComType(model, "sdentry", "compentyped");
        model.endInit();
        this.getModel().setDataChanged(false);
        // 设置卡片样式
        DynamicObjectCollection scEntryRows = dataEntity.getDynamicObjectCollection("scentry");
        DynamicObjectCollection sdEntryRows = dataEntity.getDynamicObjectCollection("sdentry");
        // 设置加班变更单变更行状态
        BillUnifyService.setBillEntryStatus(this.getView(), "sdentry", "iscancel", -1);
        // With at most one card in total there is nothing to fold, so both toggles hide. Otherwise
        // each entry keeps its own row 0 open. For example, with 2 scentry rows and 1 sdentry row,
        // only scentry row 1 is folded, and paneldown is shown so the user can unfold it.
        if (scEntryRows.size() + sdEntryRows.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE, "panelup");
            this.getView().setVisible(Boolean.FALSE, "paneldown");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"paneldown"});
            // 默认只展开第一行卡片
            CardEntry scCardEntry = this.getView().getControl("scentry");
            CardEntry sdCardEntry = this.getView().getControl("sdentry");
            for (int i = 1; i < scEntryRows.size(); i++) {
                scCardEntry.setChildVisible(false, i, new String[]{"sccardentryflex"});
            }
            for (int i = 1; i < sdEntryRows.size(); i++) {
                sdCardEntry.setChildVisible(false, i, new String[]{"sdcardentryflex"});
            }
        }
        // By status: "C" hides both button flexes and locks attachments; "D" locks attachments and
        // hides buttonflex but keeps unsubmitbuttonflex; "A" and "G" show only buttonflex; any
        // other status hides both.
        String status = dataEntity.getString("billstatus");
        boolean showButton = true;
        boolean showUnSubmit = true;
        if (HRStringUtils.equals("C", status)) {
            showButton = false;
            showUnSubmit = false;
            this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
        } else if (HRStringUtils.equals("D", status)) {
            this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
            showButton = false;
        } else if (HRStringUtils.equals("A", status)) {
            showUnSubmit = false;
        } else if (HRStringUtils.equals("G", status)) {
            showUnSubmit = false;
        } else {
            showButton = false;
            showUnSubmit = false;
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        // Attachments are also locked for anyone other than the creator, whatever the status, so
        // this check can only narrow what the status branch allowed.
        if (userId != creator.getLong("id")) {
            this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
        }
        // The "adjust" and "cancel" elements are always shown one at a time, chosen by the bill's
        // iscancel flag.
        this.getView().setVisible(!isCancel, "adjust");
        this.getView().setVisible(isCancel, "cancel");
        this.getView().setVisible(showButton, "buttonflex");
        this.getView().setVisible(showUnSubmit, "unsubmitbuttonflex");
        BillCommonService.getInstance().setMobWfsVisible(getView(), "approvalflex");
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"panelup", "paneldown", "historyflex"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // Row counts are read again on each click, so the loops below cover the entries as they
        // are now rather than as they were at binding.
        final DynamicObjectCollection scEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("scentry");
        final DynamicObjectCollection sdEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
        CardEntry scCardEntry = this.getView().getControl("scentry");
        CardEntry sdCardEntry = this.getView().getControl("sdentry");
        // Folding repeats the binding-time rule: rows from index 1 onward are hidden in each
        // entry, and only paneldown stays visible.
        if ("panelup".equals(key)) {
            for (int i = 1; i < scEntryRows.size(); i++) {
                scCardEntry.setChildVisible(false, i, new String[]{"sccardentryflex"});
            }
            for (int i = 1; i < sdEntryRows.size(); i++) {
                sdCardEntry.setChildVisible(false, i, new String[]{"sdcardentryflex"});
            }
            this.getView().setVisible(Boolean.FALSE, "flexdownup");
            this.getView().setVisible(Boolean.TRUE, "paneldown");
            this.getView().setVisible(Boolean.FALSE, "panelup");
        } else if ("paneldown".equals(key)) {
            for (int i = 1; i < scEntryRows.size(); i++) {
                scCardEntry.setChildVisible(true, i, new String[]{"sccardentryflex"});
            }
            for (int i = 1; i < sdEntryRows.size(); i++) {
                sdCardEntry.setChildVisible(true, i, new String[]{"sdcardentryflex"});
            }
            this.getView().setVisible(Boolean.TRUE, "flexdownup");
            this.getView().setVisible(Boolean.TRUE, "panelup");
            this.getView().setVisible(Boolean.FALSE, "paneldown");
        } else if ("historyflex".equals(key)) {
            // The history form reads "pkId" and "parentid" in MobOTHisPlugin.beforeBindData and
            // falls back to the parent when this bill no longer exists.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("wtom_otmobhis");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            //历史id
            showParameter.setCustomParam("pkId", this.getModel().getDataEntity().getLong("id"));
            //父id
            showParameter.setCustomParam("parentid", this.getModel().getDataEntity().getLong("parent"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            String operateKey = formOperate.getOperateKey();
            // Submit info is written into the model here, before the submit operation itself runs.
            if ("submit".equals(operateKey)) {
                // 设置提交信息
                MobOTChangeService.getInstance().setSubmitInfo(this.getModel());
            } else if (HRStringUtils.equals("modify", operateKey)) {
                // The platform's own modify is always cancelled. When the attachment check passes,
                // the bill's mutex is released for the current user and an edit page is opened
                // instead. When it fails, nothing opens, and the early return also skips
                // setOptionUserId.
                args.setCancel(true);
                //这里点击编辑时判断附件必填项
                if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.OVERTIMEBILL.getBillName())) {
                    return;
                }
                MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
                MobOTChangeService.getInstance().releaseMutexIfIsCurrentUser((Long) formShowParameter.getPkId(), formShowParameter.getFormId());
                modify();
            } else if ("change".equals(operateKey)) {
                //这里点击变更时判断附件必填项
                if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.OVERTIMEBILL.getBillName())) {
                    args.setCancel(true);
                    return;
                }
                //判断是否最新一条加班变更单
                Boolean newbill = (Boolean) this.getModel().getValue("isnewbill");
                // A null isnewbill counts as latest; only an explicit false blocks the change.
                if (newbill != null && !newbill) {
                    this.getView().showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.OVERTIMEBILL.getBillName()));
                    args.setCancel(true);
                    return;
                }
                if ((Boolean) this.getModel().getValue("iscancel")) {
                    this.getView().showTipNotification(WTCBaseKDString.invalidNotChange());
                    args.setCancel(true);
                    return;
                }
            }
            // Reached for every form operation except those that returned early above, so the
            // option carries the user id into the operation.
            BillUnifyService.setOptionUserId(this.getView(), formOperate.getOption());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Delete, submit and unsubmit react only on success; the change branch below runs whatever
        // the result.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            delete();
        } else if ("submit".equals(operateKey) && operationResult.isSuccess()) {
            String formId = this.getView().getFormShowParameter().getFormId();
            long billId = this.getModel().getDataEntity().getLong("id");
            // Submit opens a success page for this form and bill id, labelled with the
            // overtime-change name.
            BillContainerService.getInstance().openSuccessPage(this.getView(), OTKdStringHelper.otChangeName(), formId, billId);
        } else if ("unsubmit".equals(operateKey) && operationResult.isSuccess()) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // Unsubmit reopens this bill's detail page with an empty parameter map.
            BillContainerService.getInstance().openDetailPage(this.getView(), formId, (Long) this.getModel().getDataEntity().getPkValue(), new HashMap<>());
        } else if ("change".equals(operateKey)) {
            // 变更后打开相应表单
            BillCommonService billCommonService = new BillCommonService();
            // 移动端变更-申请方式
            BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(this.getView().getModel().getDataEntity(true), this.getView());
            // The change view opens in self mode only when billChangeOpenType returns SELF; any
            // other apply type passes false.
            MobOverworkBusiness.getInstance().openChangeView(this.getView(), billApplyTypeEnum == BillApplyTypeEnum.SELF);
        }
    }

    /**
     * After a successful delete, the page returns to its source, since the bill it showed is gone.
     */
    private void delete() {
        BillContainerService.getInstance().returnSource(this.getView());
    }

    private void modify() {
        // The edit page is chosen by detailToChange for this view and gets this bill's id, along
        // with isAbnormal set to false and the employee id under "employee_cache".
        Map<String, Object> param = new HashMap<>(16);
        param.put("isAbnormal", Boolean.FALSE);
        param.put("employee_cache", BillUnifyService.getEmployeeBoId(getView()));
        BillContainerService.getInstance().openEditPage(this.getView(), MobOTChangeService.getInstance().detailToChange(this.getView()), this.getModel().getDataEntity().getLong("id"), param);
    }

}
